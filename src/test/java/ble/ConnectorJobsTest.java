/*
 * Drives DefaultBleConnector end to end under Robolectric against a TabletStandIn on the default
 * adapter, recording every app callback in a Recorder as strings such as "type -1" or "point x y
 * pressure". Each test gets a fresh connector and TabletStandIn. connect() fills a ConnectModel
 * with bleDevice, a config from createConfig and the Recorder, then idles the main looper so
 * posted writes finish before the assertions. received() turns the tablet's inbound writes into
 * hex without spaces, to compare with the handler's prefix and connectCommand strings.
 */
package ble;

import static ble.TabletHandlerRulesTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ble.connect.DefaultBleConnector;
import ble.tablet.BleTabletHandler;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import pen.sdk.ble.model.ConnectModel;
import sdk.bt.ble.core.BleManager;
import standin.TabletStandIn;

import java.util.ArrayList;
import java.util.List;

/** The jobs an app runs through DefaultBleConnector, against the tablet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorJobsTest {

    private final Recorder app = new Recorder();
    private Context context;
    private TabletStandIn tablet;
    private DefaultBleConnector connector;

    @Before
    public void setUp() {
        context = Recorder.phone();
        tablet = new TabletStandIn(BluetoothAdapter.getDefaultAdapter());
        connector = new DefaultBleConnector();
    }

    private void connect(BleDevice device) {
        ConnectModel model = new ConnectModel();
        model.bleDevice = device;
        model.config = connector.createConfig(context);
        model.dataCallback = app;
        connector.connect(model);
        // Idling runs main-looper work, including delayed packet writes, so received() sees every
        // write.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        connect(new BleDevice(tablet.device));
    }

    /** What the tablet received, as hex without spaces. */
    private List<String> received() {
        List<String> hex = new ArrayList<>();
        for (byte[] bytes : tablet.received) {
            // toHexString gives text like "0A FF ", so removing the spaces matches the handler's
            // hex strings.
            hex.add(ByteUtils.toHexString(bytes).replace(" ", ""));
        }
        return hex;
    }

    @Test
    public void scanReportsTheTablet() {
        List<BluetoothDevice> found = new ArrayList<>();
        connector.startScan(context, (device, rssi) -> found.add(device), 1000);
        // The tablet must be the only result, and it must already be reported when startScan
        // returns.
        assertEquals(List.of(tablet.device), found);
    }

    @Test
    public void activityWithoutLocationPermissionIsAskedForItAndNotScanned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An Activity lacking location permission gets a permission request with code 1 and no
        // scan; any reported device fails the test.
        connector.startScan(activity, (device, rssi) -> fail("scanned"), 1000);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void connectLinksAndWritesPrefixThenConnectCommand() {
        connect();
        // Connecting first reports type -1, and the tablet then receives exactly the prefix
        // followed by the connect command.
        assertEquals("type -1", app.events.get(0));
        assertTrue(connector.ready);
        assertEquals(List.of(connector.handler.prefix, connector.handler.connectCommand), received());
    }

    @Test
    public void prefixOver20BytesIsWrittenIn20BytePacketsInOrder() {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < 45; i++) {
            prefix.append(String.format("%02X", i));
        }
        connector.handler.prefix = prefix.toString();
        connect();
        List<String> packets = received();
        packets.removeIf(connector.handler.connectCommand::equals);
        // A 45-byte prefix goes out as 20, 20 and 5 bytes, i.e. 40, 40 and 10 hex characters, in
        // order once the connect command is removed.
        assertEquals(List.of(prefix.substring(0, 40), prefix.substring(40, 80), prefix.substring(80)), packets);
    }

    @Test
    public void connectGoesOnWithoutBleAndIsNotReadyWithoutAdapter() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        connect();
        Recorder.phone();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The first connect runs with the BLE feature off; this second one runs with the adapter
        // marked unsupported, and it must leave ready false and end on type -1.
        connect();
        assertFalse(connector.ready);
        assertEquals("type -1", app.events.get(app.events.size() - 1));
    }

    @Test
    public void emptyAddressReportsType4AndOpensNoGatt() {
        connect(new BleDevice(tablet.device) {
            @Override
            public String getAddress() {
                return "";
            }
        });
        // An empty address yields type 4 alone, and no GATT is opened on the device.
        assertEquals(List.of("type 4"), app.events);
        assertTrue(shadowOf(tablet.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void status133IsReportedAsText() {
        connect();
        app.events.clear();
        shadowOf(tablet.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTING);
        // Status 133 produces only this text event and no connect type.
        assertEquals(List.of("text is 133 ? : 133"), app.events);
    }

    @Test
    public void linkLostByTheTabletReports3ThenMinus4() {
        connect();
        app.events.clear();
        tablet.dropLink();
        // A link dropped by the tablet reports 3 then -4, after which no device counts as
        // connected.
        assertEquals(List.of("type 3", "type -4"), app.events);
        assertFalse(connector.hasConnectedDevices());
    }

    @Test
    public void frameSplitOverTwoNotificationsGivesOnePointWithUnsignedCoordinates() {
        connect();
        tablet.send(bytes(0x80, 0x06, 0x64, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        app.events.clear();
        tablet.send(bytes(0x02, 0xA1, 0xFF, 0xFF));
        tablet.send(bytes(0x00, 0x80, 0x00, 0x04, 0, 0));
        // The 13-byte frame's events are cleared first. One frame split into a four-byte and a
        // six-byte notification then gives one text event with the joined hex and one point. 00 80
        // reads as 32768, not 128, so x and y are unsigned little-endian, and 00 04 gives pressure
        // 1024.
        assertEquals(List.of("text 02 A1 FF FF 00 80 00 04 00 00 ", "point 65535 32768 1024"), app.events);
    }

    @Test
    public void commandsGoToTheCharacteristicOfTheServiceMode() {
        connect();
        BleTabletHandler handler = connector.handler;
        BluetoothGattService service = handler.gatt.getService(BleUuids.serviceUuid);
        assertTrue(handler.notifyBatteryLevel("0A0B"));
        assertArrayEquals(bytes(0x0A, 0x0B), service.getCharacteristic(BleUuids.writeUuid).getValue());
        handler.serviceMode = 4;
        assertTrue(handler.notifyBatteryLevel("0C"));
        // notifyBatteryLevel writes the bytes of its hex argument: in the default service mode to
        // writeUuid, in service mode 4 to notifyCharUuid, which the tablet also receives; a
        // handler without a GATT returns false.
        assertArrayEquals(bytes(0x0C), service.getCharacteristic(BleUuids.notifyCharUuid).getValue());
        assertArrayEquals(bytes(0x0C), tablet.received.get(tablet.received.size() - 1));
        assertFalse(new BleTabletHandler().notifyBatteryLevel("0C"));
    }

    @Test
    public void disconnectReports3AndLeavesNoDeviceConnected() {
        connect();
        assertTrue(connector.isConnected());
        assertTrue(connector.hasConnectedDevices());
        app.events.clear();
        connector.disconnect();
        // Disconnect must report type 3, and afterwards neither isConnected nor
        // hasConnectedDevices holds.
        assertTrue(app.events.contains("type 3"));
        assertFalse(connector.isConnected());
        assertFalse(connector.hasConnectedDevices());
    }

    @Test
    public void closeReportsMinus4AndDropsTheGatt() {
        connect();
        app.events.clear();
        connector.close();
        // Close reports only -4 and leaves no connected device.
        assertEquals(List.of("type -4"), app.events);
        assertFalse(connector.hasConnectedDevices());
    }

    @Test
    public void setDataCallbackSwapsTheCallbackAndReportsMinus1() {
        Recorder next = new Recorder();
        connector.setDataCallback(app);
        connector.setDataCallback(next);
        // Each callback set gets type -1 once; the replaced Recorder gets nothing more.
        assertEquals(List.of("type -1"), app.events);
        assertEquals(List.of("type -1"), next.events);
    }

    @Test
    public void alreadyConnectedDeviceIsReportedAs6() {
        // Registering the tablet as GATT-connected in the BluetoothManager shadow makes connect
        // report type 6, and isDeviceConnected then answers by address.
        shadowOf(context.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, tablet.device);
        connect();
        assertTrue(app.events.contains("type 6"));
        assertTrue(connector.isDeviceConnected(context, tablet.device.getAddress()));
        assertFalse(connector.isDeviceConnected(context, "00:11:22:33:44:FF"));
    }

    @Test
    public void switchDeviceConfiguresTheHandlerByDeviceCountAndNeedsTheAdapter() {
        BluetoothGatt gatt = tablet.device.connectGatt(context, false, new BluetoothGattCallback() {});
        connector.gattManager.deviceNum = 4;
        connector.switchDevice(gatt);
        // A deviceNum of 4 gives headerByte 3 and maxBufferSize 10; 1 gives 2 and 8.
        assertEquals(3, connector.handler.headerByte);
        assertEquals(10, connector.handler.maxBufferSize);
        connector.gattManager.deviceNum = 1;
        connector.switchDevice(gatt);
        assertEquals(2, connector.handler.headerByte);
        assertEquals(8, connector.handler.maxBufferSize);
        List<BluetoothGatt> opened = shadowOf(tablet.device).getBluetoothGatts();
        // switchDevice also opens a core BleConnection, whose GATT is the latest one opened on the
        // device.
        assertSame(opened.get(opened.size() - 1),
                BleManager.Holder.instance.connections.getConnection(new BleDevice(tablet.device)).gatt);

        int gatts = shadowOf(tablet.device).getBluetoothGatts().size();
        ShadowBluetoothAdapter coreAdapter = shadowOf(BleManager.Holder.instance.bluetoothAdapter);
        coreAdapter.setEnabled(false);
        try {
            connector.switchDevice(gatt);
        } finally {
            coreAdapter.setEnabled(true);
        }
        // With the core adapter off, switchDevice opens no further GATT; the finally block turns
        // the adapter back on even if the call throws.
        assertEquals(gatts, shadowOf(tablet.device).getBluetoothGatts().size());
    }
}
