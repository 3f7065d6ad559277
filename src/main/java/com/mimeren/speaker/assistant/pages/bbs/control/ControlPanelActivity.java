/*
 * Control screen for a connected device. On creation it shows the device name, sends a stored app
 * identifier to the device half a second later, and starts a repeating 10-second check that
 * returns the user to the pairing screen when the classic Bluetooth link is down. Each of the
 * seven feature tiles opens its own web-based panel activity, named by class string. The check is
 * a loop between ClockRunnable and timeHandler: the runnable only posts message 1, and the
 * handler's callback posts the runnable again and checks the link. onDestroy clears both handlers,
 * which is what stops the loop.
 */
package com.mimeren.speaker.assistant.pages.bbs.control;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSONObject;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ControlPanelActivity extends Activity implements View.OnClickListener {


    public Context mContext;
    public BLEScanner bleScanner;
    public TextView tv_sub_title;
    public BluetoothDevice current_device;
    public BLEManager bleManager;
    public ConstraintLayout cl_device_item;
    public Handler mHandler;
    private ClockRunnable clockRunnable;// 循环定时启动
    /**
     * Owns the 10-second loop; its callback reposts clockRunnable on each message 1.
     */
    private Handler timeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler();
        setContentView(R.layout.activity_bbs_device_control_main_page);

        bleScanner = BLEScanner.getInstance(getApplicationContext());
        bleManager = BLEManager.getInstance(getApplicationContext());

        initLayout();
        // The identifier is sent 500 ms after creation, not right away; any failure is swallowed
        // so the screen still opens.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    sendUserID2BLEDevice();
                }catch (Exception ex){}
            }
        },500L);
        initTimerTask();
    }

    private void initTimerTask() {
        try {
            clockRunnable = new ClockRunnable();
            timeHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.what == 1) {
                            // The next tick is scheduled before the link check, so the 10-second
                            // cycle goes on even if the check or navigation throws; only onDestroy
                            // ends it.
                            timeHandler.postDelayed(clockRunnable, 10000L);
                            // When the manager reports no classic connection, the user is sent
                            // back to the pairing screen; the loop keeps running until this
                            // activity is destroyed.
                            if (!bleManager.getClassicBlueToothConnectStatus()) {
                                startMainActivity();
                            }
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
            // The first check fires 10 s after creation, then every 10 s after that, for example
            // at 10 s, 20 s and 30 s.
            timeHandler.postDelayed(clockRunnable, 10000L);
        }catch (Exception ex){}
    }

    private void sendUserID2BLEDevice() {
        try {
            String appUUID = DataSaveUtil.getAppUUID(mContext);
            // A random UUID is made only when the stored value is empty. It is saved at once, so
            // later launches send the same identifier.
            if(appUUID.equals("")){
                appUUID = String.valueOf(UUID.randomUUID());
                DataSaveUtil.setAppUUID(appUUID,mContext);
            }

            // The payload is {"key":"sender_unicode_set","value":"<uuid>"}, serialised to a UTF-8
            // JSON string before it is sent.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "sender_unicode_set");
            jsonObject.put("value", appUUID);
            bleManager.sendData(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8), true);
        }catch (Exception ex){

        }
    }

    private void initLayout() {
        ImageButton ib_back = findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_sub_title = findViewById(R.id.tv_sub_title);
        // The subtitle is set only when the manager already holds a device; otherwise it keeps the
        // text from the layout.
        if (bleManager.current_device != null) {
            current_device = bleManager.current_device;
            tv_sub_title.setText(getString(R.string.connected_devices, bleManager.current_device.getName()));
        }


        //bind button
        View basic_div = findViewById(R.id.basic_div);
        View theme_div = findViewById(R.id.theme_div);
        View font_div = findViewById(R.id.font_div);
        View clock_div = findViewById(R.id.clock_div);
        View album_div = findViewById(R.id.album_div);
        View time_div = findViewById(R.id.time_div);
        View alarm_clock_div = findViewById(R.id.alarm_clock_div);


        // All seven tiles go through gotoWebActivity, which chooses the target activity by the
        // clicked view's id.
        basic_div.setOnClickListener(this::gotoWebActivity);
        theme_div.setOnClickListener(this::gotoWebActivity);
        font_div.setOnClickListener(this::gotoWebActivity);
        clock_div.setOnClickListener(this::gotoWebActivity);
        album_div.setOnClickListener(this::gotoWebActivity);
        time_div.setOnClickListener(this::gotoWebActivity);
        alarm_clock_div.setOnClickListener(this::gotoWebActivity);


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.basic_div:

                break;
        }
    }

    /**
     * Only the seven tile ids set a component. For any other view cn stays null, and any exception
     * from starting the activity is caught and printed.
     */
    private void gotoWebActivity(View view) {
        try {
            Intent intent = new Intent();
            ComponentName cn = null;
            if (view.getId() == R.id.basic_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.basic.BasicWebControlPanelActivity");
            } else if (view.getId() == R.id.theme_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.bg.BgWebControlPanelActivity");
            } else if (view.getId() == R.id.font_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.font.FontWebControlPanelActivity");
            } else if (view.getId() == R.id.clock_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.clock.ClockWebControlPanelActivity");
            } else if (view.getId() == R.id.album_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.album.AlbumWebControlPanelActivity");
            } else if (view.getId() == R.id.time_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.time.TimeSettingWebControlPaneActivity");
            } else if (view.getId() == R.id.alarm_clock_div) {
                cn = new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.web.alarm.AlarmClockWebControlPaneActivity");
            }

            intent.setComponent(cn);
            mContext.startActivity(intent);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing when no device is held. On a successful GATT connection it opens
     * DevicePairActivity in the pub.pair package; on failure it shows a toast.
     */
    public void connectBluetoothDevice() {
        if (current_device != null) {
            if (bleManager.connectDeviceByBluetoothGatt(current_device)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("flag", "0");
                startDevicePairActivity();
            } else {
                Toast.makeText(this, "异常", Toast.LENGTH_LONG).show();
            }
        }

    }

    private void startDevicePairActivity() {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity");
        intent.setComponent(cn);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removing the pending ClockRunnable and any queued message 1 stops the 10-second
            // loop. Nulling the fields makes a second onDestroy skip this block.
            if (timeHandler != null) {
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler = null;
                clockRunnable = null;
            }

            if (mHandler != null) {
                // Cancels the delayed identifier send if the activity is destroyed within the
                // first 500 ms.
                mHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Back, from the system or from ib_back, goes to the pairing screen instead of simply
     * finishing this activity.
     */
    @Override
    public void onBackPressed() {
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity");
        // With FLAG_ACTIVITY_CLEAR_TOP, if the pairing activity is already in the task, the
        // activities above it are finished and it is brought forward, rather than another copy
        // being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(cn);
        startActivity(intent);
    }

    /**
     * Runs on timeHandler's thread and only sends message 1; the link check and rescheduling
     * happen in the handler callback.
     */
    class ClockRunnable implements Runnable {
        public void run() {
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }
}
