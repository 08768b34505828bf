/*
 * Wraps the adapter's LE scanner so that only one scan runs at a time. startScan stops any
 * previous scan, starts a new one whose results go to the app's search callback, and posts
 * cancelScan on the main looper to fire after the timeout. cancelScan withdraws that pending
 * timeout and stops the scan on the adapter saved by the last successful start.
 */
package pen.sdk.ble.tablet.scan;

import ble.state.StateHolder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;

/**
 * Runs one LE scan at a time and reports each device found until the timeout.
 */
public class BleScanner {

    public BluetoothAdapter bluetoothAdapter;
    public IHwUgBluetoothSearchCallback searchCallback;
    public ScanCallback scanCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::cancelScan;

    /**
     * Nothing starts without an adapter, or while LE scanning is off.
     */
    public void startScan(BluetoothAdapter adapter, IHwUgBluetoothSearchCallback searchCallback, long timeoutMs) {
        // Stopping first makes a new start replace, rather than add to, a running scan and its
        // timeout.
        cancelScan();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            synchronized (StateHolder.getInstance()) {
            }
            return;
        }
        // Fields are set only once a scanner exists, so a failed start leaves the earlier adapter
        // in place for cancelScan.
        this.bluetoothAdapter = adapter;
        this.searchCallback = searchCallback;
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The field is read on each result, so results are dropped while it is null.
                if (BleScanner.this.searchCallback != null) {
                    BleScanner.this.searchCallback.searchDeviceCallback(result.getDevice(), result.getRssi());
                }
            }
        };
        leScanner.startScan(scanCallback);
        // With TabletExample's 10_000, the scan stops after ten seconds of main-looper time unless
        // it is cancelled first.
        handler.postDelayed(timeout, timeoutMs);
    }

    /**
     * Stops the running scan, if any.
     */
    public void cancelScan() {
        handler.removeCallbacks(timeout);
        BluetoothLeScanner leScanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner != null && scanCallback != null) {
            leScanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /**
     * A connected device ends the scan.
     */
    public void onDeviceConnected() {
        cancelScan();
    }
}
