/*
 * Pairing screen that shows either a device card (name and address) or a scan panel, depending on
 * whether BLEManager.getPairBLEAndConnectBLE returns a device. getBluetoothDevice refreshes this
 * state on resume, on the refresh button, on each EventBus BLEDeviceScanEvent, and 2 s after any
 * ACL connect broadcast. An ACL disconnect for the tracked device clears it and shows the scan
 * panel again. Tapping the card connects over GATT and opens ControlPanelActivity. EventBus
 * registration (onCreate) and the receiver (onStart) are both released in onDestroy, and scanning
 * is stopped in onPause and onDestroy.
 */
package com.mimeren.speaker.assistant.pages.pub.pair;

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

    public ConstraintLayout cl_device_item;
    public ConstraintLayout cl_device_scan;
    public Button btn_refresh;
    public TextView tv_sub_title;
    public TextView tv_item_title; // 设备名称
    public BluetoothDevice current_device;
    public Context mContext;
    public Handler mHandler;
    public BLEScanner bleScanner;
    public BluetoothReceiver bluetoothReceiver;
    public ImageButton ib_back;
    public BLEManager bleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy; without it getBLEDeviceScanEvent would
        // never be called.
        EventBus.getDefault().register(this);
        mContext = this;
        mHandler = new Handler();
        setContentView(R.layout.activity_pub_device_pair_page);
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

    /**
     * 监听蓝牙连接信息
     */
    private void onBLEClassicReg() {
        // Listens for ACL connect and disconnect broadcasts for any device. It is registered on
        // the first onStart.
        bluetoothReceiver = new BluetoothReceiver();
        bluetoothReceiver.setCallBack(new BLEClassicReceiverCallBack() {
            @Override
            public void onCallBack(String action, BluetoothDevice device) {
                // UI changes are posted to mHandler, which was created on the main thread in
                // onCreate, so onDestroy can cancel them.
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // Reacts when no device is tracked or the addresses match; disconnects of any
                    // other device are ignored.
                    if (current_device == null || current_device.getAddress().equals(device.getAddress())) {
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
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // Does not use the broadcast's device. After 2000 ms it asks BLEManager again
                    // through getBluetoothDevice, and onDestroy cancels the query if it is still
                    // pending.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("xxxl", "run: ");
                            getBluetoothDevice();
                        }
                    }, 2000);
                }
            }
        });
        // Only these two actions reach the callback, which is why it checks nothing else.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);
    }

    private void initPermission() {
        // Asks for every permission declared in the manifest; the outcome arrives through
        // onRequestPermissionsResult below.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                Toast.makeText(DevicePairActivity.this, "All permissions have been granted", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDenied(String permission) {
                Toast.makeText(DevicePairActivity.this, "Permission " + permission + " has been denied", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every permission result to PermissionsManager, completing the request made in
        // initPermission.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bleScanner is first assigned here; onResume always precedes onPause, so stopScan there
        // has an instance.
        bleScanner = BLEScanner.getInstance(getApplicationContext());
        Log.e("xxxl", "run:2 ");
        getBluetoothDevice();
    }

    private void initLayout() {
        cl_device_item = findViewById(R.id.cl_device_item);
        cl_device_scan = findViewById(R.id.cl_device_scan);
        btn_refresh = findViewById(R.id.btn_refresh);

        tv_sub_title = findViewById(R.id.tv_sub_title);
        tv_item_title = findViewById(R.id.tv_item_title);

        ib_back = findViewById(R.id.ib_back);

        // The screen starts in the scan state until getBluetoothDevice finds a device.
        cl_device_item.setVisibility(View.GONE);
        cl_device_scan.setVisibility(View.VISIBLE);

        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        cl_device_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            // Overwrites current_device on every call, including with null, so whatever BLEManager
            // reports is the single source of the card's state.
            current_device = bleManager.getPairBLEAndConnectBLE();
            if (current_device == null) {
                Toast.makeText(mContext, getString(R.string.not_connected_prompt), Toast.LENGTH_LONG).show();
                cl_device_item.setVisibility(View.GONE);
                cl_device_scan.setVisibility(View.VISIBLE);
            } else {
                // The subtitle shows the hardware address and the card title shows the device
                // name.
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
     * POSTING delivers on the poster's thread, so the body is posted to a view to reach the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getBLEDeviceScanEvent(BLEDeviceScanEvent bleDeviceScanEvent) {
        cl_device_item.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-null event device is stored, but getBluetoothDevice then replaces
                    // current_device with BLEManager's answer.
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

    public void connectBluetoothDevice() {
        // Reachable only from the card, which is visible only while current_device is non-null.
        if (bleManager.connectDeviceByBluetoothGatt(current_device)) {
            startControlPanelActivity();
        } else {
            Toast.makeText(mContext, getString(R.string.connection_failure_prompt), Toast.LENGTH_LONG).show();
        }
    }

    private void startControlPanelActivity() {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.pub.control.ControlPanelActivity");
        intent.setComponent(comp);
        startActivity(intent);
    }

    private void checkDeviceConnected() {
        BluetoothDevice d = bleManager.current_device;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels pending 2 s refreshes and disconnect UI updates so they cannot touch views after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);

        try {
            // Both calls share one try, so an exception from unregisterReceiver skips stopScan.
            unregisterReceiver(bluetoothReceiver);
            bleScanner.stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Scanning is stopped whenever the screen leaves the foreground; exceptions are only
            // logged.
            bleScanner.stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
