package com.mimeren.speaker.assistant.util.ble.event;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the LE scan.
 */
public class BLEDeviceScanEvent {
    public BluetoothDevice device;
}
