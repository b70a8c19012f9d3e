/*
 * Keeps one shared manager per process around a single GATT client, replacing any earlier client
 * on each connect. The GATT callback drives the listener: it reports the connection and starts
 * service discovery, clears and closes the client on disconnect, and passes on notifications,
 * successful reads, MTU and RSSI results. setBleListener must come before connect, because connect
 * and every callback call the listener without a null check. Writes, reads and notification
 * changes do nothing when the service, characteristic or client is missing.
 */
package com.adafruit.bluefruit.le.connect.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Bluefruit LE connect library's BleManager, which no package registry serves:
 * the members the app calls, done over android.bluetooth. One GATT connection at a time; the
 * listener is called straight from the GATT callback.
 */
public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private BluetoothGatt gatt;
    private BleManagerListener listener;

    public interface BleManagerListener {
        void onConnected();

        void onConnecting();

        void onDisconnected();

        void onServicesDiscovered(BluetoothGatt gatt);

        void onDataAvailable(BluetoothGattCharacteristic characteristic);

        void onDataAvailable(BluetoothGattDescriptor descriptor);

        void onReadRemoteRssi(int rssi);

        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void setBleListener(BleManagerListener listener) {
        this.listener = listener;
    }

    public boolean connect(Context context, String address) {
        if (gatt != null) {
            gatt.close();
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
        listener.onConnecting();
        gatt = device.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    /**
     * The listener hears of the disconnection from the GATT callback, which also closes the client.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public BluetoothGattService getGattService(String uuid) {
        return gatt == null ? null : gatt.getService(UUID.fromString(uuid));
    }

    public void writeService(BluetoothGattService service, String characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(service, characteristicUuid);
        if (characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void readCharacteristic(BluetoothGattService service, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = characteristic(service, characteristicUuid);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    public void enableNotification(BluetoothGattService service, String characteristicUuid, boolean enable) {
        BluetoothGattCharacteristic characteristic = characteristic(service, characteristicUuid);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public boolean requestMtu(int mtu) {
        return gatt != null && gatt.requestMtu(mtu);
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
        return service == null || gatt == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (BleManager.this.gatt == gatt) {
                    BleManager.this.gatt = null;
                }
                gatt.close();
                listener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            listener.onServicesDiscovered(gatt);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            listener.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            listener.onDataAvailable(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onDataAvailable(characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onDataAvailable(descriptor);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            listener.onReadRemoteRssi(rssi);
        }
    };
}
