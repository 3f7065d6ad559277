package com.mimeren.speaker.assistant.util.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.RuntimeEnvironment;

import com.mimeren.speaker.assistant.Speaker;
import com.mimeren.speaker.assistant.util.ble.event.BLEDeviceBackEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest extends Speaker {
    private final List<BLEDeviceBackEvent> received = new ArrayList<>();

    @Subscribe
    public void onBack(BLEDeviceBackEvent event) {
        received.add(event);
    }

    @Test
    public void talksToTheSpeakerOverGatt() {
        BluetoothDevice device = pair(true);
        BLEManager manager = BLEManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(device, manager.getPairBLEAndConnectBLE());

        assertTrue(manager.connectDeviceByBluetoothGatt(device));
        BluetoothGattCharacteristic notify = serve(manager.bluetoothGatt);

        byte[] command = "{\"key\":\"volume\",\"value\":\"5\"}".getBytes(StandardCharsets.UTF_8);
        manager.sendData(command, true);
        assertArrayEquals(command, shadowOf(manager.bluetoothGatt).getLatestWrittenBytes());

        EventBus.getDefault().register(this);
        notify.setValue("{\"key\":\"volume_return\"}");
        shadowOf(manager.bluetoothGatt).getGattCallback().onCharacteristicChanged(manager.bluetoothGatt, notify);
        EventBus.getDefault().unregister(this);
        assertEquals(1, received.size());
        assertEquals("{\"key\":\"volume_return\"}", received.get(0).param);

        assertTrue(manager.getClassicBlueToothConnectStatus());
        pair(false);
        assertFalse(manager.getClassicBlueToothConnectStatus());
    }
}
