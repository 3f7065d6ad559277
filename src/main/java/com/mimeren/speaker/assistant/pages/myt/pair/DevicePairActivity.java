package com.mimeren.speaker.assistant.pages.myt.pair;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.mimeren.speaker.assistant.R;

/**
 * The myt pairing page: the pub one, whose tap on the speaker opens the myt control panel.
 */
public class DevicePairActivity extends com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity {

    @Override
    public void connectBluetoothDevice() {
        if (bleManager.connectDeviceByBluetoothGatt(current_device)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.myt.control.ControlPanelActivity"));
            startActivity(intent);
        } else {
            Toast.makeText(mContext, getString(R.string.connection_failure_prompt), Toast.LENGTH_LONG).show();
        }
    }
}
