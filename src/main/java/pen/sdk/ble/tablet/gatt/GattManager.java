/*
 * Keeps one current BluetoothGatt, a list of the GATTs it opened and has not disconnected, and
 * that list's size. It forwards state changes and session switches to a GattListener. connect adds
 * to the list and makes the new GATT current; disconnect closes and removes only the current one;
 * setSession makes a GATT current without listing it. In connect and disconnect, changes to the
 * current GATT and the list are made under gattLock.
 */
package pen.sdk.ble.tablet.gatt;

import ble.state.StateHolder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current GATT and every GATT opened, and hands states and sessions on to its listener.
 */
public class GattManager {

    /**
     * Locked while GATTs are opened and closed.
     */
    public static final Object gattLock = new Object();

    public GattListener listener;
    public final List<BluetoothGatt> gattList = new ArrayList<>();
    /**
     * The number of GATTs in gattList after the last connect.
     */
    public int deviceNum;
    public int state;
    private BluetoothGatt gatt;

    /**
     * Opens a GATT to the address and makes it current. Without an adapter nothing is opened.
     */
    public void connect(Context context, boolean autoConnect, BluetoothAdapter adapter, String address, BluetoothGattCallback callback) {
        if (adapter == null) {
            synchronized (StateHolder.getInstance()) {
            }
            return;
        }
        synchronized (gattLock) {
            gatt = adapter.getRemoteDevice(address).connectGatt(context, autoConnect, callback);
            gattList.add(gatt);
            // The list size right after the add, e.g. 2 when an earlier GATT was never
            // disconnected; disconnect does not lower it.
            deviceNum = gattList.size();
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * False when there is no current GATT or the discovery could not start.
     */
    public boolean discoverServices() {
        // Short-circuits, so discovery is never asked of a missing GATT.
        return gatt != null && gatt.discoverServices();
    }

    /**
     * Disconnects and closes the current GATT and drops it from gattList. False when there was
     * none.
     */
    public boolean disconnect() {
        BluetoothGatt current;
        synchronized (gattLock) {
            current = gatt;
            if (current == null) {
                return false;
            }
            // Clearing the field under the lock makes a second disconnect return false instead of
            // closing the same GATT twice. The platform disconnect and close then run after the
            // lock is released.
            gatt = null;
            gattList.remove(current);
        }
        current.disconnect();
        current.close();
        return true;
    }

    /**
     * Keeps the state and reports it to the listener as a connect type.
     */
    public void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.notifyConnectType(state);
        }
    }

    /**
     * Makes the GATT current and hands it to the listener to set the tablet up.
     */
    public void setSession(BluetoothGatt gatt) {
        // Not added to gattList, so deviceNum and a later disconnect's list removal do not account
        // for it.
        this.gatt = gatt;
        if (listener != null) {
            listener.switchDevice(gatt);
        }
    }
}
