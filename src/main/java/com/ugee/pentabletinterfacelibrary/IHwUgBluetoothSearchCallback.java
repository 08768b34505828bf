package com.ugee.pentabletinterfacelibrary;

import android.bluetooth.BluetoothDevice;

/**
 * Implemented by the app: receives the devices that a scan finds.
 */
public interface IHwUgBluetoothSearchCallback {

    /**
     * Called for each scan result, with its signal strength in dBm.
     */
    void searchDeviceCallback(BluetoothDevice device, int rssi);
}
