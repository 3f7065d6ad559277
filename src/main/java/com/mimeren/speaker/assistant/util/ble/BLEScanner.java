package com.mimeren.speaker.assistant.util.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.mimeren.speaker.assistant.util.ble.event.BLEDeviceScanEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Owns the LE scan: each device it finds is posted as a BLEDeviceScanEvent.
 */
public class BLEScanner {
    public volatile static BLEScanner uniqueInstance = null;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BLEDeviceScanEvent event = new BLEDeviceScanEvent();
            event.device = result.getDevice();
            EventBus.getDefault().post(event);
        }
    };

    public static BLEScanner getInstance(Context context) {
        if (uniqueInstance == null) {
            synchronized (BLEScanner.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new BLEScanner();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Stops the adapter's LE scan. The adapter has no LE scanner while Bluetooth is off, and then
     * no scan runs.
     */
    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
