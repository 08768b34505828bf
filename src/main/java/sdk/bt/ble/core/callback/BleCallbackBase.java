/*
 * Receives a BleConnection's connect outcome: a retried link ends in onConnectSuccess after
 * discovery or in onConnectFail, and a link lost after success ends in onDisconnect.
 */
package sdk.bt.ble.core.callback;

import sdk.bt.ble.core.exception.BleException;

import android.bluetooth.BluetoothGatt;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

/**
 * Connection events of a BleConnection.
 */
public abstract class BleCallbackBase {

    public abstract void onConnectFail(BleDevice device, BleException exception);

    /**
     * Called once the services of the connected device are discovered.
     */
    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    /**
     * BleConnection passes false for isActiveDisConnected, together with the status from the state
     * change.
     */
    public abstract void onDisconnect(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
