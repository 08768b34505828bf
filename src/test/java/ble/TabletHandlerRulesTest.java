/*
 * Checks how BleTabletHandler turns tablet bytes into app callbacks, taking the handler from a
 * DefaultBleConnector so it already holds the Recorder. Each test sets handler fields such as
 * maxMode or serviceMode directly instead of connecting. It then feeds a notification through
 * handleNotification or a frame through dispatchData, and compares the full event list, so an
 * extra or reordered callback fails.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ble.connect.DefaultBleConnector;
import ble.tablet.BleTabletHandler;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules that turn the tablet's bytes into the app's callbacks, on a handler linked to a connector. */
@RunWith(RobolectricTestRunner.class)
public class TabletHandlerRulesTest {

    private final Recorder app = new Recorder();
    private BleTabletHandler handler;

    @Before
    public void linkHandler() {
        Recorder.phone();
        DefaultBleConnector connector = new DefaultBleConnector();
        connector.setDataCallback(app);
        // Clearing after setDataCallback keeps anything logged while linking out of the lists
        // compared below.
        app.events.clear();
        handler = connector.handler;
    }

    @Test
    public void maxModeAnswersSetTheMaxima() {
        handler.maxMode = true;
        handler.handleNotification(value(0x80, 0x06, 0x64, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // The maxima come out as 15000, 22500 and 8192 although every byte after the first four is
        // zero, so they come from the handler and not from the payload.
        assertEquals(List.of("max 15000 22500 8192", "type 0"), app.events);
        assertEquals(0x02, handler.headerByte);
        assertFalse(handler.maxMode);

        app.events.clear();
        handler.maxMode = true;
        // The maxima here are little-endian pairs: 0x20 0x4E is 0x4E20 = 20000, 0x30 0x75 is
        // 30000, and 0x00 0x10 is 4096.
        handler.handleNotification(value(0xFD, 0, 0x02, 0xF2, 0, 0, 0x20, 0x4E, 0x30, 0x75, 0x00, 0x10, 0, 0, 0, 0, 0));
        assertEquals(List.of("type 9", "max 20000 30000 4096", "type 0"), app.events);
    }

    @Test
    public void framesAreRoutedByTheirButtonByte() {
        handler.dispatchData(bytes(0x03, 0xF0, 5, 0, 7, 0, 0, 0, 0, 0));
        handler.dispatchData(bytes(0x03, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0));
        handler.dispatchData(bytes(0x03, 0x00, 5, 0, 7, 0, 0, 0, 0, 0));
        // Every frame is first logged as a hex dump. The second byte then picks the route: 0xF0
        // gives a key with button -16, 0x5A gives type -1, and 0x00 adds nothing.
        assertEquals(List.of(
                "text 03 F0 05 00 07 00 00 00 00 00 ", "key -16 5 7",
                "text 03 5A 00 00 00 00 00 00 00 00 ", "type -1",
                "text 03 00 05 00 07 00 00 00 00 00 "), app.events);
    }

    @Test
    public void headModeReportsTheBatteryAsText() {
        handler.serviceMode = 4;
        handler.dispatchData(bytes(0x04, 50, 0, 0, 0, 0, 0, 0));
        // 50 is 0x32 in the dump and comes back as the percentage.
        assertEquals(List.of("text 04 32 00 00 00 00 00 00 ", "text battery50%"), app.events);
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static BluetoothGattCharacteristic value(int... values) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUuids.uartNotifyUuid, 0, 0);
        characteristic.setValue(bytes(values));
        return characteristic;
    }
}
