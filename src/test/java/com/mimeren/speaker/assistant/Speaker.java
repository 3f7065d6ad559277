package com.mimeren.speaker.assistant;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.ParcelUuid;

import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;
import java.util.UUID;

/**
 * Test helper: the speaker as the phone sees it, a bonded device on the classic link, and the
 * GATT service that it offers.
 */
public abstract class Speaker {
    public static final String PAGES = "com.mimeren.speaker.assistant.pages.";
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final String NAME = "Speaker";
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000FF11-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** ShadowBluetoothAdapter has no getConnectionState(), which BLEManager reads by reflection. */
    @Implements(BluetoothAdapter.class)
    public static class ConnectedAdapter extends ShadowBluetoothAdapter {
        static int state = BluetoothProfile.STATE_DISCONNECTED;

        @Implementation
        protected int getConnectionState() {
            return state;
        }
    }

    /**
     * Robolectric's teardown calls the Application's onTerminate, which makes a BLEManager on the
     * finished test's context. Each test starts the app again on fresh singletons.
     */
    @Before
    public void startOnFreshSingletons() {
        BLEManager.uniqueInstance = null;
        BLEScanner.uniqueInstance = null;
        RuntimeEnvironment.getApplication().onCreate();
    }

    @After
    public void dropTheLink() {
        ConnectedAdapter.state = BluetoothProfile.STATE_DISCONNECTED;
    }

    /** Pairs the speaker and sets its classic link up or down. */
    public static BluetoothDevice pair(boolean connected) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setUuids(new ParcelUuid[]{
                ParcelUuid.fromString("00001105-0000-1000-8000-00805f9b34fb")});
        shadowOf(device).setConnected(connected);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ConnectedAdapter.state = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        return device;
    }

    /** Opens the app's GATT link to the speaker, and the speaker offers its service on it. */
    public static BLEManager connect(BluetoothDevice speaker) {
        BLEManager manager = BLEManager.getInstance(RuntimeEnvironment.getApplication());
        manager.connectDeviceByBluetoothGatt(speaker);
        serve(manager.bluetoothGatt);
        return manager;
    }

    /** The activity that the page started last, checked to be one that the manifest registers. */
    public static String started(Activity page) {
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertNotNull(page.getPackageManager().resolveActivity(intent, 0));
        return intent.getComponent().getClassName();
    }

    /** Offers the service on the GATT link that the app opened, and connects it. */
    public static BluetoothGattCharacteristic serve(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return notify;
    }
}
