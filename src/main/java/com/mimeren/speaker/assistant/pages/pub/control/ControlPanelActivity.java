/*
 * Control screen for a device that is already connected. It lists controls through
 * ControlPanelAdapter and shows the name of the device BLEManager currently holds. Half a second
 * after creation it sends the app's identifier to the device as JSON. A polling loop shares
 * timeHandler and clockRunnable: the runnable posts message 1, and the handler reschedules the
 * runnable and checks the classic connection. Losing that connection and pressing back both open
 * DevicePairActivity with FLAG_ACTIVITY_CLEAR_TOP. onDestroy clears both handlers, which ends the
 * polling loop and drops any pending send.
 */
package com.mimeren.speaker.assistant.pages.pub.control;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.font.adapter.ControlPanelAdapter;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ControlPanelActivity extends Activity {

    public RecyclerView rv_control_panel;
    public TextView tv_sub_title; // 副标题

    public BluetoothDevice current_device;
    public ConstraintLayout cl_device_item;
    public Context mContext;
    public Handler mHandler;
    public ControlPanelAdapter controlPanelAdapter;
    public BLEScanner bleScanner;
    public BLEManager bleManager;
    private ClockRunnable clockRunnable;
    private Handler timeHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mHandler = new Handler();
        setContentView(R.layout.activity_pub_device_control_main_page);
        bleScanner = BLEScanner.getInstance(getApplicationContext());
        bleManager = BLEManager.getInstance(getApplicationContext());
        initLayout();
        // Runs after initLayout on the main thread, since mHandler was created here in onCreate;
        // any exception from the send is discarded.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    sendUserID2BLEDevice();
                } catch (Exception e) {
                }
            }
        }, 500);

        initTimerTask();
    }

    /**
     * Checks the classic Bluetooth connection every 10 seconds and returns to pairing when it is lost.
     */
    private void initTimerTask() {
        try {
            clockRunnable = new ClockRunnable();
            // Created on the main thread with no explicit looper, so the callback runs on the UI
            // thread and may start an activity directly.
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    try {
                        if (msg.what == 1) {
                            // The next tick is queued before the status check, so polling
                            // continues every 10 s even after a redirect, until onDestroy removes
                            // it.
                            timeHandler.postDelayed(clockRunnable, 10000);
                            if (!bleManager.getClassicBlueToothConnectStatus()) {
                                startMainActivity();
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Returning true marks every message as handled, including ones whose what is
                    // not 1.
                    return true;
                }
            });
            // First tick fires 10000 ms after creation; there is no immediate check.
            timeHandler.postDelayed(clockRunnable, 10000);
        } catch (Exception e) {

        }
    }

    private void sendUserID2BLEDevice() {
        try {
            String appUUID = DataSaveUtil.getAppUUID(mContext);
            // An empty stored value means no identifier exists yet; a random UUID is generated and
            // persisted so later sends reuse the same value.
            if (appUUID.equals("")) {
                appUUID = String.valueOf(UUID.randomUUID());
                DataSaveUtil.setAppUUID(appUUID, mContext);
            }

            // Produces {"key":"sender_unicode_set","value":"<uuid>"}, encoded as UTF-8 bytes
            // before sending.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "sender_unicode_set");
            jsonObject.put("value", appUUID);
            bleManager.sendData(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8), true);
        } catch (Exception e) {

        }
    }


    private void initLayout() {
        ImageButton ib_back = findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        rv_control_panel = findViewById(R.id.rv_control_panel);
        tv_sub_title = findViewById(R.id.tv_sub_title);

        controlPanelAdapter = new ControlPanelAdapter(this);
        rv_control_panel.setAdapter(controlPanelAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        rv_control_panel.setLayoutManager(layoutManager);
        rv_control_panel.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The first row gets a px8 top gap and every later row gets px32, so spacing above
                // the list is smaller than between rows.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = (int) getResources().getDimension(R.dimen.px8);
                } else {
                    outRect.top = (int) getResources().getDimension(R.dimen.px32);
                }
            }
        });
//        获取设备名称
        if (bleManager.current_device != null) {
            current_device = bleManager.current_device;
            tv_sub_title.setText(getString(R.string.connected_devices, bleManager.current_device.getName()));
        }

    }

    public void connectBluetoothDevice() {
        // Does nothing when no device was picked up in initLayout. On a successful GATT connect it
        // opens DevicePairActivity without flags; otherwise it shows a toast.
        if (current_device != null) {
            if (bleManager.connectDeviceByBluetoothGatt(current_device)) {
                JSONObject object = new JSONObject();
                object.put("flag", "0");
                startDevicePairActivity();

            } else {
                Toast.makeText(this, "异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startDevicePairActivity() {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity");
        intent.setComponent(comp);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks stops both the pending 500 ms send and the 10 s poll, so
        // ClockRunnable never runs against the nulled timeHandler.
        super.onDestroy();
        try {
            if (timeHandler != null) {
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler = null;
                clockRunnable = null;
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

        } catch (Exception e) {

        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never simply finishes this screen; it always routes to
        // DevicePairActivity with CLEAR_TOP.
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(comp);
        startActivity(intent);
    }

    /**
     * Turns each timer tick into message 1 on timeHandler, which is the only value the callback
     * acts on.
     */
    class ClockRunnable implements Runnable {

        @Override
        public void run() {
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }
}
