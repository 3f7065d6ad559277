/*
 * Tests BLEManager, the app's singleton for the speaker link, against Robolectric's Bluetooth
 * shadows. The inherited pair and serve helpers set up the bonded speaker and its GATT service,
 * the manager finds and connects the speaker, and writes and notifications are checked through the
 * GATT shadow. The test class itself subscribes to BLEDeviceBackEvent so it can collect what the
 * manager posts for incoming notifications, and it is registered only around the notification
 * under test.
 */
package com.mimeren.speaker.assistant.util.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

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
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest extends Speaker {
    /**
     * Filled by onBack while the test is registered on the default EventBus.
     */
    private final List<BLEDeviceBackEvent> received = new ArrayList<>();

    @Subscribe
    public void onBack(BLEDeviceBackEvent event) {
        received.add(event);
    }

    @Test
    public void talksToTheSpeakerOverGatt() {
        BluetoothDevice device = pair(true);
        // The lookup must return the bonded device that pair(true) made connected.
        BLEManager manager = BLEManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(device, manager.getPairBLEAndConnectBLE());

        assertTrue(manager.connectDeviceByBluetoothGatt(device));
        BluetoothGattCharacteristic notify = serve(manager.bluetoothGatt);

        byte[] command = "{\"key\":\"volume\",\"value\":\"5\"}".getBytes(StandardCharsets.UTF_8);
        manager.sendData(command, true);
        // The bytes written to the GATT must equal the command exactly.
        assertArrayEquals(command, shadowOf(manager.bluetoothGatt).getLatestWrittenBytes());

        EventBus.getDefault().register(this);
        notify.setValue("{\"key\":\"volume_return\"}");
        // Delivery must be synchronous: the test unregisters right after this call and never idles
        // the looper, yet expects one event whose param is the notified text.
        shadowOf(manager.bluetoothGatt).getGattCallback().onCharacteristicChanged(manager.bluetoothGatt, notify);
        EventBus.getDefault().unregister(this);
        assertEquals(1, received.size());
        assertEquals("{\"key\":\"volume_return\"}", received.get(0).param);

        // The classic connection status follows the pair helper's state and turns false after
        // pair(false).
        assertTrue(manager.getClassicBlueToothConnectStatus());
        pair(false);
        assertFalse(manager.getClassicBlueToothConnectStatus());
    }

    @Test
    public void notificationsAreSwitchedOnOnlyOnceTheMtuIsAnswered() {
        BLEManager manager = BLEManager.getInstance(RuntimeEnvironment.getApplication());
        manager.connectDeviceByBluetoothGatt(pair(true));
        BluetoothGatt gatt = manager.bluetoothGatt;
        // app is the manager's own callback, saved here before the shadow's callback is replaced
        // below.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The speaker holds its answer to the MTU request back until the test hands it on.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
        });
        // Services are discovered through the wrapper, but no MTU answer reaches the manager, so
        // nothing may be written yet.
        serve(gatt);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // Passing on an MTU answer of 90 is what makes the manager write ENABLE_NOTIFICATION_VALUE
        // to the descriptor.
        app.onMtuChanged(gatt, 90, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectedDeviceWithoutCachedUuidsIsPassedOver() {
        BluetoothDevice speaker = pair(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second connected device is placed before the speaker; LinkedHashSet keeps that order,
        // so the lookup must pass over it rather than just never reach it.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setConnected(true);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(other, speaker)));

        BLEManager manager = BLEManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(speaker, manager.getPairBLEAndConnectBLE());
        // The older lookup must make the same choice.
        assertEquals(speaker, manager.getPairBLEAndConnectBLEOld());
    }
}
