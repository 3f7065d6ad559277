/*
 * Lists control-panel entries in a vertical RecyclerView backed by ControlPanelAdapter, and
 * requests the app's manifest permissions on start. connectBluetoothDevice connects current_device
 * through BLEManager's GATT connection. On success it opens the pairing activity; otherwise it
 * shows an error toast. Permission results from the system are handed back to PermissionsManager
 * so that the callback registered in initPermission can report them.
 */
package com.mimeren.speaker.assistant.pages.font;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.font.adapter.ControlPanelAdapter;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;
import com.mimeren.speaker.assistant.util.runtimepermissions.PermissionsManager;
import com.mimeren.speaker.assistant.util.runtimepermissions.PermissionsResultAction;

/**
 * 控制面板
 * */
public class FontControlPanelActivity extends Activity {


    public ControlPanelAdapter controlPanelAdapter;
    public RecyclerView rv_control_panel;
    /**
     * Device that connectBluetoothDevice uses; while it is null, that method does nothing.
     */
    public BluetoothDevice current_device;
    public Context mContext;
    public BLEManager bleManager;
    /**
     * 蓝牙扫描实例
     * */
    public BLEScanner bleScanner;
    public Handler mHandler;
    public ConstraintLayout cl_device_item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler();
        setContentView(R.layout.activity_device_control_main_page);
        bleScanner = BLEScanner.getInstance(getApplicationContext());
        bleManager = BLEManager.getInstance(getApplicationContext());
        initPermission();
        initLayout();
    }
    /**
     * 初始化控件
     * */
    private void initLayout() {
        rv_control_panel = findViewById(R.id.rv_control_panel);
        controlPanelAdapter = new ControlPanelAdapter(this);
        rv_control_panel.setAdapter(controlPanelAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        rv_control_panel.setLayoutManager(layoutManager);
        rv_control_panel.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // The first item gets a px8 top gap and every later item gets px32, so the list
                // starts close to the top while the entries stay apart.
                final int itemPosition = parent.getChildAdapterPosition(view);
                if (itemPosition == 0) {
                    outRect.top = (int) getResources().getDimension(R.dimen.px8);
                }else{
                    outRect.top = (int) getResources().getDimension(R.dimen.px32);
                }

            }
        });

    }
    /**
     * 连接设备
     * */
    public void connectBluetoothDevice() {
        if (current_device != null) {
            // The returned flag picks the branch: true opens the pairing page, false shows the
            // error toast and stays here.
            boolean deviceStatus = bleManager.connectDeviceByBluetoothGatt(current_device);
            if (deviceStatus) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("flag", "0");
                startDevicePairActivity();
            }else {
                Toast.makeText(this, "异常", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * 蓝牙连接成功后，启动设备配对页面
     * */
    private void startDevicePairActivity() {
        Intent intent = new Intent();
        // Launched by class name through a ComponentName; this path is under pages.pub.pair.
        ComponentName componentName = new ComponentName(getPackageName(),
                "com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity");
        intent.setComponent(componentName);
        startActivity(intent);
    }

    public void getBluetoothDevice() {
        
    }
    /**
     * 权限申请
     */
    private void initPermission() {
        PermissionsManager.getInstance()
                .requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        // 用户授予了所有清单权限
                        Toast.makeText(FontControlPanelActivity.this, "All permissions have been granted", Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onDenied(String permission) {
                        // 用户拒绝了这个权限
                        Toast.makeText(FontControlPanelActivity.this, "Permission " + permission + " has been denied", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to PermissionsManager so it can deliver the outcome to the
        // callback registered in initPermission.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
    protected void onDestroy() {
        super.onDestroy();
    }
    public void onBackPressed() {
        super.onBackPressed();
    }

}
