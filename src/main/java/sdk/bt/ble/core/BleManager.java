/*
 * Process-wide entry to the BLE core: one lazily built instance holding the default adapter and a
 * pool of BleConnection objects keyed by device address. enableNotify looks up the device's
 * connection in the pool and hands the request to it, or reports an error at once when there is
 * none.
 */
package sdk.bt.ble.core;

import sdk.bt.ble.core.bluetooth.BleConnection;
import sdk.bt.ble.core.callback.NotifyCallbackBase;
import sdk.bt.ble.core.exception.BleDataException;

import android.bluetooth.BluetoothAdapter;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide BLE core: the default adapter and the pool of device connections.
 */
public class BleManager {

    /**
     * The nested holder is initialised on first use of instance, so the adapter is read at that
     * point, not when BleManager itself is loaded.
     */
    public static final class Holder {
        public static final BleManager instance = new BleManager();
    }

    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public final ConnectionPool connections = new ConnectionPool();

    /**
     * Connections keyed by BleDevice.getKey(). Lock on the pool to change the map.
     */
    public static final class ConnectionPool {

        public final Map<String, BleConnection> connections = new HashMap<>();

        /**
         * Null when the device has no connection in the pool.
         */
        public synchronized BleConnection getConnection(BleDevice device) {
            // Gives null for a null device or an address with no entry; the lookup uses getKey, so
            // a device whose getAddress differs misses.
            return device == null ? null : connections.get(device.getKey());
        }
    }

    /**
     * Turns on the notification of the characteristic on the device's connection. The descriptor
     * write ends in onSuccess or onError, and later values of the characteristic go to onNotify.
     */
    public void enableNotify(BleDevice device, String serviceUuid, String charUuid, NotifyCallbackBase callback) {
        BleConnection connection = connections.getConnection(device);
        if (connection == null) {
            // The missing connection is reported synchronously through callback, so callback must
            // not be null.
            callback.onError(new BleDataException("This device not connect!"));
            return;
        }
        connection.enableNotify(serviceUuid, charUuid, callback);
    }
}
