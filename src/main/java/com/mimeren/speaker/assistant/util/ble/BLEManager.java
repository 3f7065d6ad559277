/*
 * Manages one Bluetooth Low Energy link for the app as a lazily created singleton. The constructor
 * picks the GATT service uuid from the stored app channel and sets fixed write, read and
 * descriptor uuids. connectDeviceByBluetoothGatt opens the link, and the callbacks run connection,
 * service discovery and an MTU request, then genCharacteristic. That method finds the write
 * characteristic and turns on notifications for the read one. Incoming notifications are posted on
 * EventBus as BLEDeviceBackEvent, and sendData writes to the write characteristic after waiting
 * for the stack's busy flag. Connection checks find connected bonded devices through hidden
 * platform methods called by reflection and compare them with current_device.
 */
package com.mimeren.speaker.assistant.util.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.mimeren.speaker.assistant.util.ble.event.BLEDeviceBackEvent;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BLEManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public volatile static BLEManager uniqueInstance = null;
    /**
     * Set in the constructor; through getInstance only the first caller's context is kept and
     * later callers' contexts are ignored.
     */
    private Context context;
    //make it global reference
    public BluetoothDevice current_device;
    /**
     * Open GATT client from connectDeviceByBluetoothGatt, null until then; genCharacteristic and
     * sendData read this field rather than the callback's gatt argument.
     */
    public BluetoothGatt bluetoothGatt;
    private BluetoothGattCallback gattCallback;

    /**
     * uuid is the service chosen per channel, write_uuid and read_uuid name characteristics inside
     * it, config_uuid selects the descriptor written to enable notifications, and classic_uuid is
     * matched against bonded devices' service lists.
     */
    private UUID uuid, classic_uuid, write_uuid, read_uuid, config_uuid;
    private BluetoothGattCharacteristic write_characteristic, read_characteristic;
    /**
     * Holds at most one entry, since the channel string can equal only one of the literals tested
     * in the constructor.
     */
    private List<UUID> uuids;

    private boolean isSending = false;
    /**
     * Longest time in milliseconds sendData waits for the busy flag to clear before writing
     * anyway.
     */
    private static long CHARACTER_TIMEOUT = 3000;
    private static String TAG = "BLEManager";
    private DataSendCallback dataSendCallback;

    public interface DataSendCallback {
        void onDataSent(boolean success);
    }

    /**
     * The unsynchronised first test keeps later calls lock-free. The second test, inside the lock,
     * stops two threads that both saw null from building two instances.
     */
    public static BLEManager getInstance(Context context) {
        if (uniqueInstance == null) {
            synchronized (BLEManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new BLEManager(context);
                }
            }
        }

        return uniqueInstance;
    }

    public BLEManager(Context context) {
        this.context = context;
        uuid = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
        uuids = new ArrayList<>();

        // 服务UUID按渠道选择，未知渠道时为null
        if (DataSaveUtil.getAppChannel(context).equalsIgnoreCase("pub")) {
            uuid = UUID.fromString(pub_string_uuid);
            uuids.add(uuid);
        } else {
            uuid = null;
        }

        // The channel tests are independent ifs, so for any channel but pub the if/else above
        // first sets uuid to null and a later match replaces it. Example: channel mw, in any
        // letter case, leaves uuid as the mw uuid and uuids holding just that; an unknown channel
        // leaves uuid null and uuids empty.
        if (DataSaveUtil.getAppChannel(context).equalsIgnoreCase("mw")) {
            uuid = UUID.fromString(mw_string_uuid);
            uuids.add(uuid);
        }

        if (DataSaveUtil.getAppChannel(context).equalsIgnoreCase("myt")) {
            uuid = UUID.fromString(myt_string_uuid);
            uuids.add(uuid);
        }

        if (DataSaveUtil.getAppChannel(context).equalsIgnoreCase("yzg")) {
            uuid = UUID.fromString("00001300-0000-1000-8000-00805f9b34fb");
            uuids.add(uuid);
        }

        if (DataSaveUtil.getAppChannel(context).equalsIgnoreCase("bbs")) {
            uuid = UUID.fromString("00001400-0000-1000-8000-00805f9b34fb");
            uuids.add(uuid);
        }

        if (DataSaveUtil.getAppChannel(context).equalsIgnoreCase("keian")) {
            uuid = UUID.fromString("00001500-0000-1000-8000-00805f9b34fb");
            uuids.add(uuid);
        }

        // Used only to pick, among connected bonded devices, one whose cached service uuids
        // include it.
        classic_uuid = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");

        write_uuid = UUID.fromString("0000FF11-0000-1000-8000-00805F9B34FB");
        read_uuid = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
        config_uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        initCallBack();
    }

    /**
     * Instance initializers run before the constructor body, so these strings are already set when
     * the constructor parses them.
     */
    public String pub_string_uuid="00001100-0000-1000-8000-00805f9b34fb";
    public String mw_string_uuid="0000ff00-0000-1000-8000-00805f9b34fb";
    public String myt_string_uuid="00001200-0000-1000-8000-00805f9b34fb";

    /**
     * Returns the first bonded device that reports itself connected and whose cached service uuids
     * include classic_uuid, or null; with no adapter the scan is skipped and null is returned.
     */
    public BluetoothDevice getPairBLEAndConnectBLEOld() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice dev : pairedDevices) {
                boolean isConnected = false;
                try {
                    // isConnected is not public API, so it is reached by reflection; a device
                    // whose reflective call fails is skipped.
                    Method m = dev.getClass().getMethod("isConnected");
                    isConnected = (boolean) m.invoke(dev);
                } catch (IllegalAccessException | InvocationTargetException
                        | NoSuchMethodException e) {
                    e.printStackTrace();
                    continue;
                }

                if (isConnected) {

                    ParcelUuid[] deviceUuids = dev.getUuids();
                    // A device whose services are not cached has no uuids: it is passed over.
                    if (deviceUuids == null) {
                        continue;
                    }

                    for (ParcelUuid deviceUuid : deviceUuids) {
                        if(deviceUuid.toString().equalsIgnoreCase(classic_uuid.toString())){
                            return dev;
                        }
                    }

                }
            }
        }

        return null;
    }

    /**
     * Same search as the older variant, but first requires the adapter-wide state to be
     * STATE_CONNECTED.
     */
    public BluetoothDevice getPairBLEAndConnectBLE() {

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // getConnectionState is hidden and is called with no arguments by reflection. Any
            // exception, including the NullPointerException from invoking it on a missing adapter,
            // ends in the catch and a null result.
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState",
                    null);
            method.setAccessible(true);
            int state = (int) method.invoke(bluetoothAdapter, (Object[])
                    null);

            if (state == BluetoothProfile.STATE_CONNECTED) {
                Set<BluetoothDevice> devices =
                        bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod =
                            BluetoothDevice.class.getDeclaredMethod("isConnected",
                                    (Class[]) null);
                    method.setAccessible(true);
                    boolean isConnected = (boolean)
                            isConnectedMethod.invoke(device, (Object[]) null);
                    if (isConnected) {
                        Log.i("BLUETOOTH", "connected: " +
                                device.getName());

                        ParcelUuid[] deviceUuids = device.getUuids();
                        // A device whose services are not cached has no uuids: it is passed over.
                        if (deviceUuids == null) {
                            continue;
                        }

                        for (ParcelUuid deviceUuid : deviceUuids) {
                            if(deviceUuid.toString().equalsIgnoreCase(classic_uuid.toString())){
                                return device;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only when the first bonded device found connected has the same address as
     * current_device; the set's iteration order decides which device is first. With current_device
     * null every device is passed over and the result is false.
     */
    public boolean getClassicBlueToothConnectStatusOld() {

        boolean device_wanted = false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice dev : pairedDevices) {
                boolean isConnected = false;
                try {
                    Method m = dev.getClass().getMethod("isConnected");
                    isConnected = (boolean) m.invoke(dev);
                } catch (IllegalAccessException | InvocationTargetException
                        | NoSuchMethodException e) {
                    e.printStackTrace();
                    continue;
                }

                // 只比较第一个已连接的设备
                if (isConnected && current_device != null) {
                    device_wanted = dev.getAddress().equalsIgnoreCase(current_device.getAddress());
                    break;
                }
            }
        }

        return device_wanted;
    }

    /**
     * Used by the control page's timer and before each send: false unless the adapter-wide state
     * is STATE_CONNECTED, otherwise the same first-connected-device address comparison. Reflection
     * failures are printed and give false.
     */
    public boolean getClassicBlueToothConnectStatus() {

        boolean device_wanted = false;

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState",
                    null);
            method.setAccessible(true);
            int state = (int) method.invoke(bluetoothAdapter, (Object[])
                    null);

            if (state == BluetoothProfile.STATE_CONNECTED) {
                Set<BluetoothDevice> devices =
                        bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice dev : devices) {

                    Method isConnectedMethod =
                            BluetoothDevice.class.getDeclaredMethod("isConnected",
                                    (Class[]) null);
                    method.setAccessible(true);
                    boolean isConnected = (boolean)
                            isConnectedMethod.invoke(dev, (Object[]) null);
                    if (isConnected) {
                        Log.i("BLUETOOTH", "connected: " +
                                dev.getName());

                        // 只比较第一个已连接的设备
                        if(isConnected && current_device!=null){
                            device_wanted = dev.getAddress().equalsIgnoreCase(current_device.getAddress());
                            break;
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return device_wanted;


    }

    /**
     * Closes any previous client before opening a new one, so one GATT connection is kept at a
     * time. The result only reports that connectGatt did not throw; the link itself comes up later
     * in onConnectionStateChange. autoConnect false asks for a direct connection attempt.
     */
    public boolean connectDeviceByBluetoothGatt(BluetoothDevice device) {

        boolean isConnected = true;

        try {
            // Assigned first, so current_device names the new device even if the connect call
            // below throws.
            current_device = device;

            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }

            bluetoothGatt = current_device.connectGatt(context, false, gattCallback);

        } catch (Exception e) {
            isConnected = false;
            e.printStackTrace();
        }


        return isConnected;
    }

    /**
     * Built once and reused for every connection, so all links share these handlers and the fields
     * they write.
     */
    private void initCallBack() {
        if (gattCallback == null) {
            gattCallback = new BluetoothGattCallback() {

                // Notification from the read characteristic enabled in genCharacteristic. The
                // bytes are decoded with the platform default charset and posted from the
                // Bluetooth callback thread, so POSTING subscribers run there too. Any exception
                // is swallowed.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);

                    try {
                        byte[] value = characteristic.getValue();
                        String str = new String(value);

                        BLEDeviceBackEvent event = new BLEDeviceBackEvent();
                        event.event="returnDataToBluetoothDevice";
                        event.param=str;

                        EventBus.getDefault().post(event);
                    } catch (Exception e) {

                    }

                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // Only the connected state is acted on; other states leave
                    // write_characteristic and read_characteristic as they were.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The link takes one request at a time: the descriptors are written once
                        // the MTU request is answered, in onMtuChanged.
                        if (!gatt.requestMtu(90)) {
                            // A false return means no MTU callback will come, so the
                            // characteristics are set up right away.
                            genCharacteristic();
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // Runs whatever the status, so a refused MTU still leads to characteristic
                    // setup.
                    genCharacteristic();
                }

                // sendData writes with WRITE_TYPE_DEFAULT, so each write is acknowledged and its
                // outcome is reported here to dataSendCallback when one is set.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // 处理发送数据的结果
                        Log.d(TAG, "Data sent successfully");

                        // 通知回调方法数据已成功发送
                        if (dataSendCallback != null) {
                            dataSendCallback.onDataSent(true);
                        }


                    } else {
                        // 处理数据发送失败的情况
                        Log.e(TAG, "Failed to send data");

                        // 通知回调方法数据发送失败
                        if (dataSendCallback != null) {
                            dataSendCallback.onDataSent(false);
                        }

                    }
                }

            };
        }

    }

    /**
     * Exceptions, such as the one from a null bluetoothGatt before any connect, are swallowed.
     */
    public void disconnect() {
        try {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        } catch (Exception e) {

        }
    }

    /**
     * Looks up the channel service on the current client, and a missing write characteristic keeps
     * any earlier one. For the read characteristic it enables notification locally, then writes
     * the config descriptor so the device starts sending. The notify value is used, or the
     * indicate value when only indication is supported, and incoming data then reaches
     * onCharacteristicChanged.
     */
    public void genCharacteristic() {
        BluetoothGatt gatt = bluetoothGatt;

        BluetoothGattService service = gatt.getService(uuid);
        if (service != null) {

            BluetoothGattCharacteristic write_temp_characteristic = service.getCharacteristic(write_uuid);
            BluetoothGattCharacteristic read_temp_characteristic = service.getCharacteristic(read_uuid);

            if (write_temp_characteristic != null) {
                write_characteristic = write_temp_characteristic;
            }

            if (read_temp_characteristic != null) {
                read_characteristic = read_temp_characteristic;

                // setCharacteristicNotification only changes local routing; the descriptor write
                // below is what tells the device.
                if (gatt.setCharacteristicNotification(read_characteristic, true)) {
                    List<BluetoothGattDescriptor> descriptors = read_characteristic.getDescriptors();

                    if (descriptors != null && descriptors.size() > 0) {
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            // Only the client configuration descriptor switches notifications on.
                            if (!descriptor.getUuid().equals(config_uuid)) {
                                continue;
                            }
                            if ((read_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((read_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }

        }

    }


    /**
     * Polls the hidden mDeviceBusy flag every 10 ms for at most CHARACTER_TIMEOUT ms, blocking the
     * calling thread, then writes the data with response. Example: if the flag clears after 25 ms
     * the loop sleeps about three times and writes. If it never clears, the write happens after
     * 3000 ms and a refusal is only logged.
     */
    public void sendData(byte[] data, boolean isSingle) {
        BluetoothGatt gatt = bluetoothGatt;

        try {

            long last_deal_time = System.currentTimeMillis();

            while (true) {

                long current_deal_time = System.currentTimeMillis();
                //在指定时间内等待设备空闲，超时后直接发送;
                long different_time = current_deal_time - last_deal_time;

                // The clock starts once before the loop, so the 3000 ms bound covers the whole
                // wait, not each poll.
                if (different_time < CHARACTER_TIMEOUT) {
                    if (isDeviceBusy(gatt)) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }

            }


            // If setup has not found a write characteristic, this throws, the catch below prints
            // it and nothing is sent.
            write_characteristic.setValue(data);

            write_characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);


            if (!gatt.writeCharacteristic(write_characteristic)) {
                Log.e(TAG, "Failed to write characteristic");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads the private mDeviceBusy field of BluetoothGatt by reflection and logs every poll at
     * error level. When the field cannot be read it answers false, so sendData stops waiting and
     * writes at once.
     */
    private boolean isDeviceBusy(BluetoothGatt gatt) {
        boolean isBusy = false;
        try {
            isBusy = (boolean) readField(gatt, "mDeviceBusy");
            Log.e(TAG, "isDeviceBusy:" + isBusy);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }


        return isBusy;
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, and throws
     * NoSuchFieldException when the name is absent; setAccessible lets a private field be read.
     */
    public Object readField(Object target, String name) throws IllegalAccessException, NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);

        return field.get(target);

    }


}
