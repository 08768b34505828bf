/*
 * Records each tablet callback as one string in events, so a test can compare the whole order of
 * calls, and phone() readies a Robolectric context whose package manager reports BLE and whose
 * default adapter is on. Callers run phone() before building a connector and clear events
 * themselves, since nothing here ever empties the list.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's callback in tests: each call becomes one line of events. */
final class Recorder implements ITabletDataCallback {

    final List<String> events = new ArrayList<>();

    /** Turns the BLE feature and the adapter on, as a phone has them. */
    static Context phone() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return context;
    }

    @Override
    public void tabletConnectTypeCallback(int type) {
        events.add("type " + type);
    }

    @Override
    public void tabletBatteryLevelCallback(String text) {
        events.add("text " + text);
    }

    @Override
    public void tabletMaxAttrCallback(int code, int maxX, int maxY, int mode, int maxPressure) {
        // code and mode are left out, so two answers that differ only in them log the same line.
        events.add("max " + maxX + " " + maxY + " " + maxPressure);
    }

    @Override
    public void hardKeyDataCallback(byte button, int key, int value) {
        // button is a signed byte, so a frame byte of 0xF0 logs as -16.
        events.add("key " + button + " " + key + " " + value);
    }

    @Override
    public void pointDataCallback(byte button, int x, int y, short pressure) {
        events.add("point " + x + " " + y + " " + pressure);
    }
}
