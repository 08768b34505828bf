/*
 * A plain request record, filled in field by field before connect; config is typed Object, so
 * nothing here checks that it holds a ConnectConfig. TabletExample sets only device,
 * ConnectorJobsTest only bleDevice.
 */
package pen.sdk.ble.model;

import android.bluetooth.BluetoothDevice;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

/**
 * One connect request: the device (bleDevice is preferred), a ConnectConfig, and the app callback.
 */
public class ConnectModel {

    public BleDevice bleDevice;
    public BluetoothDevice device;
    public Object config;
    public ITabletDataCallback dataCallback;
}
