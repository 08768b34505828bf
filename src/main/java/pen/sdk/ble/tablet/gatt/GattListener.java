/*
 * GattManager calls switchDevice from setSession and notifyConnectType from setState, each only
 * when a listener is set.
 */
package pen.sdk.ble.tablet.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * What GattManager hands on: the GATT made current, and each connect type.
 */
public interface GattListener {

    void switchDevice(BluetoothGatt bluetoothGatt);

    void notifyConnectType(int type);
}
