package com.mimeren.speaker.assistant.pages.mw.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mimeren.speaker.assistant.R;

/**
 * Home page: one button for each device type whose pages the app holds. Each opens that type's
 * pairing page. The mw and myt pages come back here on back or when the link drops.
 */
public class DeviceTypeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type_page);
        bindDeviceType(R.id.btn_type_pub, "pub");
        bindDeviceType(R.id.btn_type_bbs, "bbs");
        bindDeviceType(R.id.btn_type_mw, "mw");
        bindDeviceType(R.id.btn_type_myt, "myt");
    }

    private void bindDeviceType(int buttonId, String type) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDevicePairActivity(type);
            }
        });
    }

    private void startDevicePairActivity(String type) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages." + type + ".pair.DevicePairActivity");
        intent.setComponent(comp);
        startActivity(intent);
    }
}
