package com.mimeren.speaker.assistant.util.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the classic Bluetooth broadcasts that BluetoothReceiver catches: the action and the
 * device it names.
 */
public interface BLEClassicReceiverCallBack {
    void onCallBack(String action, BluetoothDevice device);
}
