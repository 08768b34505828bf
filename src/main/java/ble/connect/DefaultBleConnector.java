/*
 * Gives a ready-made BleConnector that builds its own scanner, GATT manager and tablet handler.
 * startScan runs the same support and adapter steps as connect, gates scanning on location
 * permissions, then hands the adapter to the scanner. setDataCallback also relinks the handler to
 * tabletListener, and isConnected asks the handler about its current GATT.
 */
package ble.connect;

import pen.sdk.ble.model.ConnectConfig;
import ble.state.StateHolder;
import ble.tablet.BleTabletHandler;
import ble.tablet.TabletListener;
import pen.sdk.ble.tablet.gatt.GattManager;
import pen.sdk.ble.tablet.scan.BleScanner;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import java.lang.ref.WeakReference;

public final class DefaultBleConnector extends BleConnector {

    public DefaultBleConnector() {
        // Each instance gets new collaborators, and the base constructor registers it as the
        // GattManager listener.
        super(new BleScanner(), new GattManager(), new BleTabletHandler());
    }

    public void startScan(Context context, IHwUgBluetoothSearchCallback searchCallback, long timeout) {
        ConnectConfig config = this.createConfig(context);
        // Synchronizing on this keeps two startScan calls on one connector from interleaving their
        // checks and scans.
        synchronized(this) {
            this.initCallbacks();
            Context configContext = config.context;
            synchronized(StateHolder.getInstance()) {
            }

            // Support is checked before the adapter loads, the same order that connect uses.
            this.checkBluetoothSupport(configContext);
            this.initAdapter(configContext);
            synchronized(StateHolder.getInstance()) {
            }

            // Only an Activity context is permission-checked: on API 23 or later, if either
            // location permission is missing, both are requested with request code 1 and the call
            // returns without scanning, so the caller must start the scan again after the grant.
            if (configContext instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(configContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(configContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity)configContext, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 1);
                        return;
                    }
                }
            } else {
                synchronized(StateHolder.getInstance()) {
                }
            }

            // bluetoothAdapter may still be null here when initAdapter failed; it is passed on as
            // it is.
            this.scanner.startScan(this.bluetoothAdapter, searchCallback, timeout);
            synchronized(StateHolder.getInstance()) {
            }

        }
    }

    /**
     * Replaces the weak callback, links the handler to tabletListener, and reports type -1 to the
     * new callback.
     */
    @Override
    public void setDataCallback(ITabletDataCallback dataCallback) {
        // Runs first so tabletListener exists when the handler is linked to it.
        this.initCallbacks();
        this.callback = new WeakReference<>(dataCallback);
        TabletListener listener;
        if ((listener = this.handler.listener = this.tabletListener) != null) {
            listener.onStateChanged(-1);
        }

        synchronized(StateHolder.getInstance()) {
        }
    }

    @Override
    public boolean isDeviceConnected(Context context, @NonNull String address) {
        boolean connected = false;
        BluetoothManager manager;
        if ((manager = (BluetoothManager)context.getSystemService("bluetooth")) == null) {
            synchronized(StateHolder.getInstance()) {
            }

            return false;
        } else {
            int state = -110;
            synchronized(StateHolder.getInstance()) {
            }

            try {
                if (this.bluetoothAdapter != null) {
                    BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
                    state = manager.getConnectionState(device, BluetoothProfile.GATT);
                } else {
                    synchronized(StateHolder.getInstance()) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (state == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
            }

            return connected;
        }
    }

    public boolean isConnected() {
        // False when there is no handler; otherwise the handler decides for its current gatt,
        // which switchDevice sets.
        return this.handler != null && this.handler.isConnected(this.handler.gatt);
    }
}
