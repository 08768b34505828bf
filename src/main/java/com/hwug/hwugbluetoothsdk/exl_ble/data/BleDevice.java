/*
 * Wraps a BluetoothDevice and exposes its address, which also serves as the pool key. Because
 * getKey goes through getAddress, a subclass that overrides getAddress (as ConnectorJobsTest does)
 * changes the key too.
 */
package com.hwug.hwugbluetoothsdk.exl_ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device, keyed by its address.
 */
public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * The address, which keys the device in BleManager's connection pool.
     */
    public String getKey() {
        return getAddress();
    }
}
