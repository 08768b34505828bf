/*
 * Runs the whole app path once under Robolectric and prints what happens. It scans until the
 * device of TabletStandIn is seen, connects with a printing data callback, and dumps what the
 * tablet received. The tablet then sends one 13-byte frame and two pen frames before the connector
 * closes. Order matters: the scan must report before the ConnectModel is filled, and the main
 * looper must be idled after connect and after close so that posted work runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import ble.ByteUtils;
import ble.connect.DefaultBleConnector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pen.sdk.ble.model.ConnectModel;
import standin.TabletStandIn;

/**
 * Plays the app: scans for the tablet stand-in, connects, receives its answer and two pen frames,
 * then closes. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Marks BLE as supported in the shadow package manager and switches the shadow adapter on,
        // so the scan and the connect have a working radio.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        TabletStandIn tablet = new TabletStandIn(adapter);

        DefaultBleConnector connector = new DefaultBleConnector();
        // A one-slot array because the lambda can only capture effectively final locals; it stays
        // null if the scan reports nothing.
        BluetoothDevice[] found = new BluetoothDevice[1];
        // Under Robolectric, results arrive during startScan itself (ConnectorJobsTest checks them
        // with no idling), so found[0] is set before the model is built.
        connector.startScan(context, (device, rssi) -> {
            System.out.println("scan found " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
            found[0] = device;
        }, 10_000);

        ConnectModel model = new ConnectModel();
        model.device = found[0];
        model.config = connector.createConfig(context);
        model.dataCallback = new PrintingCallback();
        connector.connect(model);
        // Runs work posted to the main looper, such as delayed packet writes, so tablet.received
        // is complete when it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        // ConnectorJobsTest expects these to be the handler's prefix followed by its connect
        // command.
        for (byte[] bytes : tablet.received) {
            System.out.println("tablet received " + ByteUtils.toHexString(bytes));
        }

        // The same 13-byte frame that ConnectorJobsTest sends before any pen frame.
        tablet.send(bytes(0x80, 0x06, 0x64, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // A ten-byte frame starting 02 A1, the shape that ConnectorJobsTest turns into one text
        // event and one point.
        tablet.send(bytes(0x02, 0xA1, 0xE8, 0x03, 0xD0, 0x07, 0x00, 0x04, 0, 0));
        tablet.send(bytes(0x02, 0xA1, 0x10, 0x27, 0x20, 0x4E, 0x00, 0x08, 0, 0));
        // Close reports type -4 to the callback; idling afterwards flushes anything it posted.
        connector.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Narrows each int to a byte, so 0xA1 (161) becomes -95 and bits above 0xFF are dropped.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Prints every call the library makes. */
    private static final class PrintingCallback implements ITabletDataCallback {

        @Override
        public void tabletConnectTypeCallback(int type) {
            System.out.println("connect type " + type);
        }

        @Override
        public void tabletBatteryLevelCallback(String battery) {
            System.out.println("battery/hex " + battery);
        }

        @Override
        public void tabletMaxAttrCallback(int code, int maxX, int maxY, int mode, int maxPressure) {
            System.out.println("maxima " + maxX + "/" + maxY + "/" + maxPressure + " (code " + code + ", mode " + mode + ")");
        }

        @Override
        public void hardKeyDataCallback(byte button, int key, int value) {
            System.out.println("key " + button + " " + key + " " + value);
        }

        @Override
        public void pointDataCallback(byte button, int x, int y, short pressure) {
            System.out.println("point x " + x + " y " + y + " pressure " + pressure + " button " + button);
        }
    }
}
