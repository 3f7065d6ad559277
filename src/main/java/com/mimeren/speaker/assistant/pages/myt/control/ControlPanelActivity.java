/*
 * Shows the control screen for the connected speaker: a vertical list filled by
 * ControlPanelAdapter, a subtitle with the device name, and a shutdown button that is shown only
 * when BLEManager already holds a current device. On creation it sends the app's persistent
 * identifier to the device as a JSON message. It then starts a 10-second loop: ClockRunnable posts
 * message 1 to timeHandler, and the handler's callback reschedules the runnable and checks the
 * classic Bluetooth connection. A lost connection, like the back button, opens the device type
 * screen with FLAG_ACTIVITY_CLEAR_TOP, and onDestroy empties timeHandler's queue to end the loop.
 */
package com.mimeren.speaker.assistant.pages.myt.control;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

    public BLEScanner bleScanner;
    public BLEManager bleManager;

/**
 * Set first in onCreate because sendUserID2BLEDevice and the toasts read it.
 */
public Context mContext;
    public Handler mHandler;

    public RecyclerView rv_control_panel;
    public ControlPanelAdapter controlPanelAdapter;

    /**
     * Both are created in initTimerTask and dropped in onDestroy; the runnable posts to the
     * handler and the handler reposts the runnable, so the pair forms the repeating check.
     */
    private Handler timeHandler;
    private ClockRunnable clockRunnable;

    public ConstraintLayout cl_device_item;
    public TextView tv_sub_title;

    /**
     * Filled from bleManager.current_device in initLayout and replaced by the result of
     * getPairBLEAndConnectBLE when shutdown is pressed; connectBluetoothDevice does nothing while
     * it is null.
     */
    public BluetoothDevice current_device;
    public ImageView iv_shut_down;
    public ConstraintLayout cl_device_notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = this;
        mHandler = new Handler();

        setContentView(R.layout.activity_myt_device_control_main_page);

        // Both managers must be fetched before initLayout, which reads bleManager.current_device
        // to decide whether the shutdown controls are shown.
        this.bleScanner = BLEScanner.getInstance(getApplicationContext());
        this.bleManager = BLEManager.getInstance(getApplicationContext());

        initLayout();
        
        //发送UUID给当前连接的设备
        try{
            // Any exception is swallowed, so a failed send does not stop the timer from being
            // started.
            sendUserID2BLEDevice();
        }catch(Exception e){}

        initTimerTask();
    }

    private void initTimerTask() {
        try{
            clockRunnable = new ClockRunnable();
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try{
                        if (msg.what == 1) {
                            // Rescheduling before the status check keeps the loop alive even when
                            // the check throws into the catch below.
                            timeHandler.postDelayed(clockRunnable, 10000);
                            //每10秒检测一次蓝牙连接状态
                            boolean status = bleManager.getClassicBlueToothConnectStatus();
                            if (!status) {
                                startMainActivity();
                            }
                        }
                    }catch(Exception e){}
                    // Returning true marks the message as handled, so the Handler does not call
                    // its own handleMessage.
                    return true;
                }
            });
            timeHandler.postDelayed(clockRunnable, 10000);
        }catch(Exception e){}
    }

    //向当前连接的设备发送UUID信息
    private void sendUserID2BLEDevice(){
        try{
            // An empty stored value means no identifier exists yet, so a random UUID is made once
            // and saved, and later launches send the same value. The message is
            // {"key":"sender_unicode_set","value":"<uuid>"} encoded as UTF-8 bytes.
            String appUUID = DataSaveUtil.getAppUUID(mContext);
            if (appUUID.equals("")){
                //生成随机UUID并保存
                appUUID = String.valueOf(UUID.randomUUID());
                DataSaveUtil.setAppUUID(appUUID,mContext);
            }
            JSONObject json = new JSONObject();
            json.put("key","sender_unicode_set");
            json.put("value", appUUID);
            bleManager.sendData(json.toJSONString().getBytes(StandardCharsets.UTF_8),true);
        }catch (Exception e){
            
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

        this.rv_control_panel = findViewById(R.id.rv_control_panel);

        tv_sub_title = findViewById(R.id.tv_sub_title);
        iv_shut_down = findViewById(R.id.iv_shut_down);

        this.controlPanelAdapter = new ControlPanelAdapter(this);
        this.rv_control_panel.setAdapter(this.controlPanelAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        this.rv_control_panel.setLayoutManager(manager);

        this.rv_control_panel.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // Position 0 gets the px8 top gap. Every other position gets px32, including
                // NO_POSITION (-1) for a view being removed.
                int pos = parent.getChildAdapterPosition(view);
                //判断在第一行
                if (pos == 0) {
                    outRect.top = (int) getResources().getDimension(R.dimen.px8);
                } else {
                    outRect.top = (int) getResources().getDimension(R.dimen.px32);
                }

            }
        });


        // With no current device, the subtitle keeps its layout text and the shutdown button gets
        // no click listener.
        if (this.bleManager.current_device != null) {
            //已连接设备
            this.current_device = this.bleManager.current_device;
            tv_sub_title.setText("已连接设备 " + this.bleManager.current_device.getName());

            iv_shut_down.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_shut_down).setVisibility(View.VISIBLE);
            iv_shut_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendShutDownAction2BLEDevice();
                }
            });

        }


    }

    private void sendShutDownAction2BLEDevice(){
        try{
            // The device is looked up again at click time instead of reusing the one from
            // initLayout; a null result means nothing is sent and no toast is shown.
            this.current_device = this.bleManager.getPairBLEAndConnectBLE();
            if (current_device != null) {
                JSONObject json = new JSONObject();
                json.put("key","device_power_manage");
                json.put("value", "shutdown");
                bleManager.sendData(json.toJSONString().getBytes(StandardCharsets.UTF_8),true);

                // The toast appears once sendData returns; it does not confirm that the device
                // acted on the command.
                Toast.makeText(mContext,"正在发送关闭音响设备指令",Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){}
    }

    //连接蓝牙设备
    public void connectBluetoothDevice() {
        if (this.current_device != null) {
            // A true result opens the pairing screen; false shows an error toast and stays on this
            // screen.
            boolean status = this.bleManager.connectDeviceByBluetoothGatt(this.current_device);
            if (status) {
                JSONObject json = new JSONObject();
                json.put("flag", "0");
                startDevicePairActivity();
            } else {
                Toast.makeText(this,"异常",Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startDevicePairActivity(){
        Intent intent = new Intent();
        // The target is named by a string, so renaming or moving that class fails only at run
        // time, with ActivityNotFoundException.
        ComponentName componentName = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.myt.pair.DevicePairActivity");
        intent.setComponent(componentName);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            if (this.timeHandler != null) {
                // Passing null removes every pending callback and message, so neither a queued
                // ClockRunnable nor a queued message 1 runs after destruction.
                this.timeHandler.removeCallbacksAndMessages(null);
                this.timeHandler = null;
                this.clockRunnable = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Back never simply finishes this activity; it always opens the device type screen instead.
     */
    @Override
    public void onBackPressed() {
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.mw.device.DeviceTypeActivity");
        // With CLEAR_TOP, if the device type screen is already in the task, the activities above
        // it, this one included, are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(componentName);
        startActivity(intent);
    }

    //蓝牙连接状态检测定时器类
    class ClockRunnable implements Runnable {
        /**
         * Runs on the main looper because timeHandler was built in onCreate without an explicit
         * Looper; it only posts message 1, so the check happens in the handler callback.
         */
        @Override
        public void run() {
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }
}
