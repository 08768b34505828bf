// Stand-in for the pen tablet, a device that is not rebuilt here. Under Robolectric it can be
// found by an LE scan, serves service ffe0 with 0001, 0002, 0003 and ffe1 (write and notify, each
// with its CCCD) on every GATT opened to it, reports each connection after connectGatt returns,
// keeps the bytes written to it, and sends the bytes it is given as notifications of 0003 to the
// GATTs connected to it. It answers nothing by itself.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TabletStandIn {

    private static final UUID SERVICE = uuid("ffe0");
    private static final UUID NOTIFY = uuid("0003");
    private static final UUID CCCD = uuid("2902");
    private static int count;

    public final BluetoothDevice device;
    /** Each value written to the tablet, in order. */
    public final List<byte[]> received = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();

    /** A new tablet, with an address of its own, that the adapter's LE scanner finds. */
    public TabletStandIn(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++count));
        shadowOf(device).setName("Tablet");
        shadowOf(device).setGattConnectionInterceptor(gatt -> links.add(new Link(gatt)));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** Notifies bytes on 0003 to each connected GATT that has discovered the service. */
    public void send(byte... bytes) {
        for (Link link : new ArrayList<>(links)) {
            BluetoothGattService service = link.gatt.getService(SERVICE);
            // This sends whether or not the app has written the CCCD. That is unlike a GATT server
            // under the Bluetooth spec, which notifies only after the client enables notifications
            // there.
            if (link.shadow.isConnected() && service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY);
                characteristic.setValue(bytes);
                link.app.onCharacteristicChanged(link.gatt, characteristic, bytes);
            }
        }
    }

    /** Drops the link: each connected GATT is down before it hears so. */
    public void dropLink() {
        for (Link link : new ArrayList<>(links)) {
            if (link.shadow.isConnected()) {
                link.shadow.setGattCallback(null);
                link.shadow.notifyDisconnection(device.getAddress());
                link.shadow.setGattCallback(link);
                link.onConnectionStateChange(link.gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** One GATT opened to the tablet; it keeps what is written and hands the rest to the app. */
    private final class Link extends BluetoothGattCallback {

        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : new String[] {"0001", "0002", "0003", "ffe1"}) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            received.add(characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
