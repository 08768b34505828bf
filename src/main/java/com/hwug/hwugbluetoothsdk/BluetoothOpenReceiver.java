/*
 * Tracks whether Bluetooth is on in one static volatile flag. The flag is seeded from the default
 * adapter when the class loads, then rewritten from each adapter state broadcast this receiver
 * gets.
 */
package com.hwug.hwugbluetoothsdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the adapter's state broadcasts; bluetoothOpen starts from the default adapter's state.
 */
public class BluetoothOpenReceiver extends BroadcastReceiver {

    public static volatile boolean bluetoothOpen = isAdapterOn();

    private static boolean isAdapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // Only STATE_ON counts as open; turning on, turning off and a broadcast without the
            // extra (read as ERROR) all set the flag to false.
            bluetoothOpen = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON;
        }
    }
}
