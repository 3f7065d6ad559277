package com.mimeren.speaker.assistant.util.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast it is registered for, with the device in BluetoothDevice.EXTRA_DEVICE, to
 * its callback.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private BLEClassicReceiverCallBack callBack;

    public void setCallBack(BLEClassicReceiverCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callBack != null) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            callBack.onCallBack(intent.getAction(), device);
        }
    }
}
