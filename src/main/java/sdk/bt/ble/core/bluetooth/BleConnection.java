/*
 * Owns one GATT link of the BLE core together with its BluetoothGattCallback, which drives the
 * lifecycle. connect opens the GATT, a successful link starts service discovery, discovery ends in
 * onConnectSuccess or onConnectFail, and a link lost afterwards ends in onDisconnect. Failed links
 * are closed and reopened while retries remain. Once connected, enableNotify and write look up
 * characteristics in the discovered services and park their callbacks in maps keyed by
 * characteristic UUID. The GATT callbacks read those maps when the platform reports descriptor
 * writes, notifications and characteristic writes.
 */
package sdk.bt.ble.core.bluetooth;

import ble.BleUuids;
import ble.state.StateHolder;

import sdk.bt.ble.core.callback.BleCallbackBase;
import sdk.bt.ble.core.callback.NotifyCallbackBase;
import sdk.bt.ble.core.callback.WriteCallbackBase;
import sdk.bt.ble.core.exception.BleDataException;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT connection of the BLE core, with its own BluetoothGattCallback. Notify and write
 * results are routed by characteristic UUID.
 */
public class BleConnection {

    public final BleDevice bleDevice;
    public BluetoothGatt gatt;
    /**
     * Kept from the last connect so the GATT callback can retry with the same settings and report
     * to the same callback.
     */
    private BleCallbackBase connectCallback;
    private boolean autoConnect;
    private int retries;
    /**
     * Set only once services are discovered; it tells a lost link apart from a failed attempt in
     * onConnectionStateChange.
     */
    private boolean connected;
    /**
     * One notify callback per characteristic UUID; enabling again replaces it, and entries are
     * never removed in this class.
     */
    private final Map<UUID, NotifyCallbackBase> notifyCallbacks = new HashMap<>();
    /**
     * One pending write callback per characteristic UUID, removed when its result arrives or the
     * write cannot start; a second write before the result replaces the first callback.
     */
    private final Map<UUID, WriteCallbackBase> writeCallbacks = new HashMap<>();

    public BleConnection(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * Opens the GATT. Services are discovered once it is up, and their discovery ends in
     * onConnectSuccess; a failed link is tried again retries times before onConnectFail. A GATT
     * opened before is closed first.
     */
    public synchronized void connect(BleDevice device, boolean autoConnect, BleCallbackBase callback, int retries) {
        this.connectCallback = callback;
        this.autoConnect = autoConnect;
        this.retries = retries;
        // A reconnect overwrites the gatt field, so the previous GATT is closed here or it would
        // stay open with no reference left.
        if (gatt != null) {
            gatt.close();
        }
        // connectGatt does not use its context.
        gatt = device.getDevice().connectGatt(null, autoConnect, gattCallback);
    }

    public void enableNotify(String serviceUuid, String charUuid, NotifyCallbackBase callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, charUuid);
        // Notification needs the client configuration descriptor; a missing service,
        // characteristic or descriptor fails at once through onError.
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(BleUuids.cccdUuid);
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onError(new BleDataException("this characteristic not support notify!"));
            return;
        }
        // Registered before the descriptor write so that onDescriptorWrite and later notifications
        // can find the callback.
        notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            callback.onError(new BleDataException("gatt writeDescriptor fail"));
        }
    }

    /**
     * Writes data as one packet; its result goes to callback, kept under the characteristic
     * callbackUuid, as progress 1 of 1 or as an error.
     */
    public void write(String serviceUuid, String charUuid, byte[] data, boolean withResponse, String callbackUuid, WriteCallbackBase callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, charUuid);
        if (characteristic == null) {
            callback.onWriteError(new BleDataException("this characteristic not found!"));
            return;
        }
        // The callback is stored under callbackUuid but looked up by the written characteristic's
        // UUID, so the result only arrives when the two match. A malformed callbackUuid makes
        // fromString throw.
        UUID key = UUID.fromString(callbackUuid);
        writeCallbacks.put(key, callback);
        characteristic.setValue(data);
        characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!gatt.writeCharacteristic(characteristic)) {
            // Dropping the callback when the write cannot start keeps a later result for this
            // characteristic from reaching it; the error is reported synchronously.
            writeCallbacks.remove(key);
            callback.onWriteError(new BleDataException("gatt writeCharacteristic fail"));
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String charUuid) {
        // Null when there is no GATT, the service was not discovered, or the characteristic is
        // absent; a malformed UUID string can throw IllegalArgumentException.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (StateHolder.getInstance()) {
            }
            // Branch order matters: a successful link starts discovery, a disconnect after
            // discovery is a lost link, and any other disconnect or error status is a failed
            // attempt.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (connected && newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                connectCallback.onDisconnect(false, bleDevice, gatt, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                // Post-decrement: with retries 2, the first failure reconnects with 1, the second
                // with 0, and the third reports onConnectFail, so there are three attempts in all.
                if (retries-- > 0) {
                    connect(bleDevice, autoConnect, connectCallback, retries);
                } else {
                    connectCallback.onConnectFail(bleDevice, new BleDataException("connect fail, status : " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Set before onConnectSuccess so that a disconnect reported during or after it
                // takes the lost-link branch.
                connected = true;
                connectCallback.onConnectSuccess(bleDevice, gatt, status);
            } else {
                // A failed discovery reports onConnectFail without any retry.
                connectCallback.onConnectFail(bleDevice, new BleDataException("discover services fail, status : " + status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Results for characteristics with no registered callback are ignored.
            NotifyCallbackBase callback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess();
            } else {
                callback.onError(new BleDataException("gatt writeDescriptor fail, status : " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            NotifyCallbackBase callback = notifyCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                callback.onNotify(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // remove makes each write callback fire at most once.
            WriteCallbackBase callback = writeCallbacks.remove(characteristic.getUuid());
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Always reported as packet 1 of 1; LongWriteTask replaces this numbering with its
                // own.
                callback.onWriteProgress(1, 1, characteristic.getValue());
            } else {
                callback.onWriteError(new BleDataException("gatt writeCharacteristic fail, status : " + status));
            }
        }
    };
}
