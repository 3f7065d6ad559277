/*
 * Pairing screen. It asks BLEManager for a paired, connected device and shows either a device card
 * or a scan prompt; tapping the card connects over GATT and opens the control panel. The shown
 * device is refreshed on resume, from the refresh button, on a BLEDeviceScanEvent from EventBus,
 * and 2 s after a system ACL-connected broadcast. An ACL-disconnected broadcast for the shown
 * device, or one that arrives while no device is shown, hides the card. EventBus registration
 * happens in onCreate and the receiver is registered in the first onStart; both are undone in
 * onDestroy, and scanning is stopped in onPause and onDestroy.
 */
package com.mimeren.speaker.assistant.pages.bbs.pair;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.util.ble.BLEClassicReceiverCallBack;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;
import com.mimeren.speaker.assistant.util.ble.BluetoothReceiver;
import com.mimeren.speaker.assistant.util.ble.event.BLEDeviceScanEvent;
import com.mimeren.speaker.assistant.util.runtimepermissions.PermissionsManager;
import com.mimeren.speaker.assistant.util.runtimepermissions.PermissionsResultAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicePairActivity extends Activity {

    public Context mContext;
    public TextView tv_item_title;
    public Button btn_refresh;
    public BLEScanner bleScanner;
    public TextView tv_sub_title;
    public BluetoothDevice current_device;
    public BLEManager bleManager;
    public ConstraintLayout cl_device_item;
    public ConstraintLayout cl_device_scan;
    public ImageButton ib_back;
    public Handler mHandler;
    /**
     * Stays null until the first onStart, so it also marks whether the receiver has been
     * registered.
     */
    public BluetoothReceiver bluetoothReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        mContext = this;
        mHandler = new Handler();
        setContentView(R.layout.activity_bbs_device_pair_page);
        bleManager = BLEManager.getInstance(getApplicationContext());

        initLayout();
        initPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on the first start only; onDestroy unregisters it.
        if (bluetoothReceiver == null) {
            onBLEClassicReg();
        }
    }

    private void onBLEClassicReg() {
        bluetoothReceiver = new BluetoothReceiver();
        bluetoothReceiver.setCallBack(new BLEClassicReceiverCallBack() {
            @Override
            public void onCallBack(String type, BluetoothDevice bluetoothDevice) {
                // UI changes are posted to mHandler, which is created on the main thread in
                // onCreate, so the views are only touched there.
                if (type.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // Matching is by address: if device AA is shown, a disconnect for BB is
                    // ignored, while one for AA clears the card. When nothing is shown, any
                    // disconnect resets the view.
                    if (null == current_device || current_device.getAddress().equals(bluetoothDevice.getAddress())) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                current_device = null;
                                Toast.makeText(mContext, getString(R.string.not_connected_prompt), Toast.LENGTH_LONG).show();
                                cl_device_item.setVisibility(View.GONE);
                                cl_device_scan.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // 连接建立后延时刷新显示的设备
                if (type.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // Each ACL_CONNECTED broadcast schedules its own refresh; pending ones are
                    // cancelled by removeCallbacksAndMessages in onDestroy.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            Log.e("xxxl", "run: ");
                            getBluetoothDevice();
                        }
                    }, 2000L);
                }

            }
        });
        /*
         * 动态注册蓝牙广播Receiver
         * */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    private void initPermission() {
        // The toasts only report the outcome; no step on this screen waits for the grant. Results
        // arrive through onRequestPermissionsResult.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                Toast.makeText(DevicePairActivity.this, "All permissions have been granted", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onDenied(String permission) {
                Toast.makeText(DevicePairActivity.this, "Permission " + permission + " has been denied",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets PermissionsManager call onGranted or onDenied on the action
        // registered in initPermission.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    /**
     * 检测蓝牙连接状态
     */
    @Override
    protected void onResume() {
        super.onResume();
        // bleScanner is first assigned here, not in onCreate; onPause and onDestroy call stopScan
        // on it inside try/catch.
        bleScanner = BLEScanner.getInstance(getApplicationContext());
        Log.e("xxxl", "run:2 " );
        // Refreshes on every return to the foreground, including the return from the control
        // panel.
        getBluetoothDevice();
    }


    private void initLayout() {
        cl_device_item = findViewById(R.id.cl_device_item);
        cl_device_scan = findViewById(R.id.cl_device_scan);

        btn_refresh = findViewById(R.id.btn_refresh);
        tv_sub_title = findViewById(R.id.tv_sub_title);
        tv_item_title = findViewById(R.id.tv_item_title);
        ib_back = findViewById(R.id.ib_back);

        // The scan prompt is shown and the card hidden until getBluetoothDevice finds a device.
        cl_device_item.setVisibility(View.GONE);
        cl_device_scan.setVisibility(View.VISIBLE);

        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cl_device_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectBluetoothDevice();
            }
        });

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBluetoothDevice();
            }
        });
    }

    public void getBluetoothDevice() {
        try {
            current_device = bleManager.getPairBLEAndConnectBLE();
            if (current_device == null) {
                Toast.makeText(mContext, getString(R.string.not_connected_prompt), Toast.LENGTH_LONG).show();
                cl_device_item.setVisibility(View.GONE);
                cl_device_scan.setVisibility(View.VISIBLE);
            } else {
                // The subtitle shows the device's hardware address and the title shows its name.
                tv_sub_title.setText(current_device.getAddress());
                tv_item_title.setText(current_device.getName());
                cl_device_item.setVisibility(View.VISIBLE);
                cl_device_scan.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * POSTING delivers the event on the thread that posted it, so the work is moved to the main
     * thread through cl_device_item.post.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getBLEDeviceScanEvent(BLEDeviceScanEvent bleDeviceScanEvent) {
        cl_device_item.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bleDeviceScanEvent.device != null) {
                        current_device = bleDeviceScanEvent.device;
                    }

                    getBluetoothDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }




    /**
     * Uses the device from the last refresh. The card is visible only while current_device is
     * non-null, and the disconnect handler hides it when it clears the device.
     */
    public void connectBluetoothDevice() {
        if (bleManager.connectDeviceByBluetoothGatt(current_device)) {
            startControlPanelActivity();
        } else {
            Toast.makeText(mContext, getString(R.string.connection_failure_prompt), Toast.LENGTH_LONG).show();
        }
    }

    private void startControlPanelActivity() {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.bbs.control.ControlPanelActivity");
        intent.setComponent(cn);
        startActivity(intent);
    }

    private void checkDeviceConnected() {

        BluetoothDevice current_device = bleManager.current_device;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops pending disconnect updates and delayed refreshes so none runs against the
        // destroyed views.
        mHandler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(bluetoothReceiver);
            // Repeats the stop from onPause for the case where destruction follows without it.
            bleScanner.stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Scanning stops whenever the screen leaves the foreground; bleScanner was set by the
            // onResume that came before.
            bleScanner.stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
