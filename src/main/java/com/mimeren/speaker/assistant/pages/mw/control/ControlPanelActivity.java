/*
 * Shows the device control screen: a vertical list of control entries from ControlPanelAdapter,
 * the connected device's name, and a notice banner that opens the notice description screen. On
 * creation it sends the app's per-install id to the device as a JSON message through BLEManager,
 * first creating and storing that id if none is saved. A handler-driven timer then checks every
 * ten seconds whether the classic Bluetooth link is still up, and returns to the device type
 * screen when it is not. The back key also goes to that screen instead of finishing this one.
 */
package com.mimeren.speaker.assistant.pages.mw.control;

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

    /**
     * Set to this activity in onCreate before the helpers run, because sendUserID2BLEDevice reads
     * preferences through it.
     */
    public Context mContext;

    public TextView tv_sub_title;
    public RecyclerView rv_control_panel;
    public ConstraintLayout cl_device_item;
    public ControlPanelAdapter controlPanelAdapter;
    public BluetoothDevice current_device;
    public BLEManager bleManager;
    public BLEScanner bleScanner;
    public ConstraintLayout cl_device_notice;
    private Handler timeHandler;
    private ClockRunnable clockRunnable;

    public Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler();
        setContentView(R.layout.activity_device_control_main_page);
        // Both are shared singletons built on the application context, so they are not tied to
        // this activity's lifetime.
        bleScanner = BLEScanner.getInstance(getApplicationContext());
        bleManager = BLEManager.getInstance(getApplicationContext());
        initLayout();
        try{
            // Runs after initLayout and on every creation, so a recreated activity sends the id
            // again.
            sendUserID2BLEDevice();
        }catch (Exception ignored){

        }
        // Started last, so the first connection check comes ten seconds after the screen is
        // created.
        initTimerTask();
    }

    /**
     * Sets up a self-rescheduling loop: ClockRunnable posts message 1 to timeHandler, and its
     * callback posts ClockRunnable again ten seconds later before checking the connection. The
     * loop runs until onDestroy clears the handler.
     */
    private void initTimerTask(){
        try {
            clockRunnable = new ClockRunnable();
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    try {
                        if (msg.what == 1) {
                            // Rescheduling comes before the check, so the loop keeps going even
                            // after startMainActivity is called; with checks at 10 s, 20 s, 30 s
                            // and so on, a dropped link is noticed within ten seconds.
                            timeHandler.postDelayed(clockRunnable, (10*1000));
                            if(!bleManager.getClassicBlueToothConnectStatus()){
                                startMainActivity();
                            }
                        }
                    }catch (Exception ignored){

                    }
                    // Returning true marks the message as handled, so Handler does not also call
                    // its own handleMessage.
                    return true;
                }
            });
            timeHandler.postDelayed(clockRunnable, (10*1000));
        }catch (Exception ignored){

        }
    }

    /**
     * Builds {"key":"sender_unicode_set","value":<id>} and writes it as UTF-8 bytes; the true flag
     * is the one WebBaseControlActivity passes for messages with a non-empty value.
     */
    private void sendUserID2BLEDevice(){
        try{
            String appUUID = DataSaveUtil.getAppUUID(mContext);
            // An empty stored id means none has been saved yet; a random UUID is made and saved so
            // later sends, and the web screen's sender_unicode_get reply, use the same id.
            if(appUUID.equals("")){
                appUUID = String.valueOf(UUID.randomUUID());
                DataSaveUtil.setAppUUID(appUUID, mContext);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "sender_unicode_set");
            jsonObject.put("value", appUUID);
            byte[] writeData = jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8);
            bleManager.sendData(writeData, true);
        }catch (Exception ignored){

        }
    }

    private void initLayout(){

        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rv_control_panel = findViewById(R.id.rv_control_panel);
        tv_sub_title = findViewById(R.id.tv_sub_title);
        controlPanelAdapter = new ControlPanelAdapter(this);
        rv_control_panel.setAdapter(controlPanelAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        rv_control_panel.setLayoutManager(linearLayoutManager);
        // Adds vertical spacing: the px8 dimension above the first row and the px32 dimension
        // above each later row.
        rv_control_panel.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                if (itemPosition==0){
                    outRect.top = (int)getResources().getDimension(R.dimen.px8);
                }else {
                    outRect.top = (int)getResources().getDimension(R.dimen.px32);
                }
            }
        });
        // The subtitle and current_device are filled only when BLEManager already holds a device
        // at creation; otherwise the subtitle keeps the layout's text and current_device stays
        // null.
        if(bleManager.current_device!=null){
            current_device = bleManager.current_device;
            tv_sub_title.setText(getString(R.string.connected_devices, bleManager.current_device.getName()));
        }
        cl_device_notice = findViewById(R.id.cl_device_notice);
        cl_device_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    // The target is named by a class-name string, so a rename is not caught at
                    // compile time; the catch swallows the failure if no such activity is found.
                    intent.setComponent(new ComponentName(mContext.getPackageName(), "com.mimeren.speaker.assistant.pages.mw.notice.NoticeDescActivity"));
                    startActivity(intent);
                }catch (Exception ignored){}
            }
        });
        ((TextView)findViewById(R.id.tv_notice_title)).setText(getString(R.string.notice_title, getString(R.string.dev_name)));
    }

    /**
     * Connects through GATT to the device captured in initLayout; on success it opens the pair
     * screen, and on failure it shows a long toast. If no device was captured it does nothing.
     */
    public void connectBluetoothDevice(){
        if(current_device!=null){
            boolean result = bleManager.connectDeviceByBluetoothGatt(current_device);
            if(result){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("flag", "0");
                startDevicePairActivity();
            }else{
                Toast.makeText(this, "异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startDevicePairActivity(){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.mw.pair.DevicePairActivity"));
        startActivity(intent);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try{
            if(timeHandler!=null){
                // Drops both the pending ClockRunnable posts and any queued messages, which ends
                // the loop; this has to happen before timeHandler is nulled, because ClockRunnable
                // dereferences it.
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler = null;
                clockRunnable = null;
            }
        }catch (Exception ignored){

        }
    }

    /**
     * Turns each delayed run into message 1 on timeHandler, so the connection check and
     * rescheduling happen in the handler callback.
     */
    class ClockRunnable implements Runnable {
        @Override
        public void run() {
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }

    @Override
    public void onBackPressed(){
        startMainActivity();
    }

    private void startMainActivity(){
        Intent intent = new Intent();
        ComponentName cm = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.mw.device.DeviceTypeActivity");
        // With CLEAR_TOP, if DeviceTypeActivity is already in the task, the activities above it,
        // this one included, are finished and it is brought to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(cm);
        startActivity(intent);
    }

}
