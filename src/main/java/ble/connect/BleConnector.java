/*
 * Connects an Android app to a BLE device by address and relays connection events to the app's
 * ITabletDataCallback, which is held only through a WeakReference. connect checks Bluetooth
 * support and loads the adapter. It then wraps connectListener in a BleGattCallback for
 * GattManager.connect and points the handler's listener at tabletListener, a CallbackWrapper. GATT
 * results therefore arrive through connectListener, and handler states and battery texts arrive
 * through CallbackWrapper. initCallbacks must run before either listener is used, and
 * clearCallbacks nulls both so the next initCallbacks builds new ones. disconnect and close tear
 * this down, and switchDevice rebinds the handler to another GATT through BleManager's connection
 * pool.
 */
package ble.connect;

import ble.BleGattCallback;
import sdk.bt.ble.core.BleManager;
import sdk.bt.ble.core.BleManager.ConnectionPool;
import sdk.bt.ble.core.bluetooth.BleConnection;
import sdk.bt.ble.core.exception.BleDataException;
import ble.log.Logger;
import pen.sdk.ble.model.ConnectConfig;
import pen.sdk.ble.model.ConnectModel;
import ble.state.StateHolder;
import ble.tablet.BleTabletHandler;
import ble.tablet.ConnectCallback;
import ble.tablet.TabletListener;
import pen.sdk.ble.tablet.gatt.GattListener;
import pen.sdk.ble.tablet.gatt.GattManager;
import pen.sdk.ble.tablet.scan.BleScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hwug.hwugbluetoothsdk.BluetoothOpenReceiver;
import com.hwug.hwugbluetoothsdk.R;
import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import java.lang.ref.WeakReference;

public class BleConnector extends BaseConnector implements GattListener {

    public final BleScanner scanner;
    public final GattManager gattManager;
    public final BleTabletHandler handler;
    /**
     * Weak, so this connector never keeps the app's callback reachable on its own; getCallback
     * yields null once the reference is cleared or collected, and each notify then drops its
     * value.
     */
    public WeakReference<ITabletDataCallback> callback;
    /**
     * Filled by initAdapter from the system BluetoothManager; null until then or when that service
     * is missing, which connect treats as disabled and isDeviceConnected as not connected.
     */
    public volatile BluetoothAdapter bluetoothAdapter;
    /**
     * Starts from BluetoothOpenReceiver.bluetoothOpen, is set by checkBluetoothSupport, and is
     * reassigned from that receiver flag at the start of disconnect and close.
     */
    public boolean ready;
    /**
     * Both listeners are built lazily by initCallbacks and nulled by clearCallbacks, so read them
     * only after initCallbacks has run.
     */
    public TabletListener tabletListener;
    public ConnectListenerAdapter connectListener;
    public BleGattCallback gattCallback;

    public BleConnector(BleScanner scanner, GattManager gattManager, BleTabletHandler handler) {
        this.scanner = scanner;
        this.gattManager = gattManager;
        this.handler = handler;
        this.ready = BluetoothOpenReceiver.bluetoothOpen;
        // The constructor is the only caller of registerListener, so once close nulls the
        // GattManager listener, this instance gets no more GATT events.
        this.registerListener();
    }

    public final void registerListener() {
        if (this.gattManager == null) {
            return;
        }

        this.gattManager.listener = this;
    }

    /**
     * Each listener is built only when it is null, so repeated calls keep the existing instances
     * and an existing gattCallback keeps pointing at the same connectListener.
     */
    public final void initCallbacks() {
        if (this.connectListener == null) {
            this.connectListener = new ConnectListenerAdapter(this) {
                public void onStart() {
                    // On start, the scanner is told a device connected, service discovery begins,
                    // and the stored app callback is set again through setDataCallback, whose
                    // DefaultBleConnector override also relinks the handler and reports -1.
                    BleConnector.this.scanner.onDeviceConnected();
                    BleConnector.this.gattManager.discoverServices();
                    synchronized(StateHolder.getInstance()) {
                    }

                    if (BleConnector.this.callback != null) {
                        // If the old referent was already collected, this stores a reference to
                        // null, and getCallback keeps returning null.
                        BleConnector.this.setDataCallback(BleConnector.this.callback.get());
                    }

                    synchronized(StateHolder.getInstance()) {
                    }

                    synchronized(StateHolder.getInstance()) {
                    }

                }

                public void onFailure() {
                    // Reports type 3, then asks GattManager to disconnect when one exists.
                    BleConnector.this.notifyConnectType(3);
                    if (BleConnector.this.gattManager != null) {
                        BleConnector.this.gattManager.disconnect();
                    } else {
                        synchronized(StateHolder.getInstance()) {
                        }
                    }

                    synchronized(StateHolder.getInstance()) {
                    }

                }

                public void onFailure(int status) {
                    if (BleConnector.this.getCallback() != null) {
                        // The status code reaches the app inside a text on the battery-level
                        // channel, not through the connect-type callback.
                        BleConnector.this.getCallback().tabletBatteryLevelCallback("is 133 ? : " + status);
                    } else {
                        synchronized(StateHolder.getInstance()) {
                        }
                    }
                }
            };
        }

        if (this.tabletListener == null) {
            this.tabletListener = new CallbackWrapper();
        }

    }

    /**
     * The handler's listener: relays its states and key results to the app's callback.
     */
    public final class CallbackWrapper implements TabletListener {

        public final BleConnector manager = BleConnector.this;

        public void onStateChanged(int type) {
            if (BleConnector.this.getCallback() != null) {
                BleConnector.this.getCallback().tabletConnectTypeCallback(type);
            } else {
                synchronized(StateHolder.getInstance()) {
                }
            }
        }

        public void onKeyResult(String battery) {
            synchronized(StateHolder.getInstance()) {
            }

            if (BleConnector.this.getCallback() != null) {
                BleConnector.this.getCallback().tabletBatteryLevelCallback(battery);
            }
        }
    }

    /**
     * Null when no reference was ever set, after clearCallbackRef, or once the referent is
     * collected.
     */
    public final ITabletDataCallback getCallback() {
        return this.callback == null ? null : this.callback.get();
    }

    public final void clearCallbacks() {
        // The next initCallbacks builds new listeners; handler.listener still points at the old
        // tabletListener unless close or a relink replaces it.
        this.tabletListener = null;
        this.connectListener = null;
    }

    public final void initAdapter(Context context) {
        try {
            if (context == null) {
                // A null context throws here only to reach the catch, which prints the trace and
                // leaves bluetoothAdapter as it was; a missing BluetoothManager also returns with
                // it unchanged.
                throw new Exception("context is null");
            }

            BluetoothManager manager = (BluetoothManager)context.getSystemService("bluetooth");
            if (manager == null) {
                synchronized(StateHolder.getInstance()) {
                    return;
                }
            }

            this.bluetoothAdapter = manager.getAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void clearCallbackRef() {
        if (this.callback != null) {
            // Clears the referent but keeps the WeakReference object, so getCallback returns null
            // until connect or setDataCallback stores a new one.
            this.callback.clear();
        }

    }

    public final void checkBluetoothSupport(Context context) {
        if (context != null && context.getPackageManager() != null) {
            // With no BLE feature on API 19 or later, only the message string is loaded and ready
            // is left unchanged; below API 19, a missing feature still falls through to the
            // adapter checks.
            if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StateHolder holder = StateHolder.getInstance();
                context.getString(R.string.ble_not_supported);
                synchronized(holder) {
                }

            } else {
                // 0 when the device has no Bluetooth adapter
                int adapterFound;
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {
                    synchronized(StateHolder.getInstance()) {
                        adapterFound = 0;
                    }
                } else if (!defaultAdapter.isEnabled()) {
                    // ask the user to turn Bluetooth on
                    Intent intent;
                    (intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE")).putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 300);
                    context.startActivity(intent);
                    adapterFound = 1;
                } else {
                    this.ready = true;
                    adapterFound = 1;
                }

                if (adapterFound == 0) {
                    StateHolder holder = StateHolder.getInstance();
                    context.getString(R.string.bluetooth_not_supported);
                    synchronized(holder) {
                    }

                    this.ready = false;
                } else {
                    // Read right after startActivity returns, before the user can answer the
                    // enable request, so a disabled adapter leaves ready false here, while an
                    // enabled one gives true.
                    this.ready = defaultAdapter.isEnabled();
                }

                synchronized(StateHolder.getInstance()) {
                }

            }
        }
    }

    /**
     * Steps run in a fixed order. Callbacks must exist before gattCallback wraps connectListener.
     * The weak callback must be stored before the first notifyConnectType. The adapter must be
     * loaded before the enabled and connected checks.
     */
    public void connect(ConnectModel model) {
        this.initCallbacks();
        synchronized(StateHolder.getInstance()) {
        }

        // At least one of bleDevice and device must be non-null; bleDevice wins when both are set.
        String address;
        if (model.bleDevice != null) {
            address = model.bleDevice.getAddress();
        } else {
            address = model.device.getAddress();
        }

        Context context;
        // The model's config must be a ConnectConfig; its context feeds the support check, the
        // adapter load, the connected check and the GATT connect.
        this.checkBluetoothSupport(context = ((ConnectConfig) model.config).context);
        synchronized(StateHolder.getInstance()) {
        }

        synchronized(StateHolder.getInstance()) {
        }

        this.callback = new WeakReference<>(model.dataCallback);
        // Loaded after the support check, which may have just asked the user to enable Bluetooth,
        // and before the enabled test below.
        this.initAdapter(context);
        synchronized(StateHolder.getInstance()) {
        }

        // A null or empty address reports type 4 and ends the call without connecting.
        if (TextUtils.isEmpty(address)) {
            this.notifyConnectType(4);
            StateHolder.getInstance().unlock();
        } else {
            boolean enabled = false;
            if (this.bluetoothAdapter != null) {
                enabled = this.bluetoothAdapter.isEnabled();
            }

            // A null or disabled adapter reports -1; there is no return here, so the connected
            // check and the connect below still run.
            if (!enabled) {
                this.notifyConnectType(-1);
                StateHolder.getInstance().lock();
                StateHolder.getInstance().unlock();
            }

            if (this.isDeviceConnected(context, address)) {
                // Type 6 is reported when the system already lists the address as GATT-connected;
                // the connect below runs in that case as well.
                this.notifyConnectType(6);
                StateHolder.getInstance().unlock();
            }

            StateHolder.getInstance().unlock();

            // connectListener is non-null here because initCallbacks ran at the start.
            this.gattCallback = new BleGattCallback(this.connectListener);
            StateHolder.getInstance().unlock();

            // Scanning stops before GattManager.connect receives this adapter, the address and the
            // new gattCallback, through which GATT results reach connectListener.
            this.scanner.cancelScan();
            this.gattManager.connect(context, false, this.bluetoothAdapter, address, this.gattCallback);
            if (this.handler != null) {
                TabletListener listener;
                // Links the handler to tabletListener so its events reach the app, then reports
                // -1.
                if ((listener = this.handler.listener = this.tabletListener) != null) {
                    listener.onStateChanged(-1);
                }
            }

            StateHolder.getInstance().unlock();
        }
    }

    public void disconnect() {
        // This is an assignment, not a comparison: ready is refreshed from
        // BluetoothOpenReceiver.bluetoothOpen, and the GATT is disconnected only when that flag is
        // true and a GATT exists.
        if (this.ready = BluetoothOpenReceiver.bluetoothOpen) {
            if (this.gattManager.getGatt() != null) {
                synchronized(StateHolder.getInstance()) {
                }

                this.gattManager.getGatt().disconnect();
            }
        }

        // Unlike close, this leaves the GATT open and the handler and GattManager listeners
        // attached; only the app callback references and this connector's listeners are dropped.
        if (this.handler != null) {
            this.handler.clearCallbackRef();
        }

        if (this.gattCallback == null) {
            synchronized(StateHolder.getInstance()) {
            }
        }

        this.clearCallbackRef();
        this.clearCallbacks();
        synchronized(StateHolder.getInstance()) {
        }
    }

    public void close() {
        // Same refresh of ready as in disconnect; the GATT is closed and removed only when
        // Bluetooth is flagged open and a GATT exists.
        if (this.ready = BluetoothOpenReceiver.bluetoothOpen) {
            if (this.gattManager.getGatt() != null) {
                synchronized(StateHolder.getInstance()) {
                }

                synchronized(GattManager.gattLock) {
                }

                this.gattManager.setState(-4);
                if (this.gattManager.getGatt() != null) {
                    this.gattManager.getGatt().close();
                }

                // Removing the GATT from gattList lowers the count that hasConnectedDevices
                // checks.
                this.gattManager.gattList.remove(this.gattManager.getGatt());
            }
        }

        // Detaching the handler, GattManager and scanner stops them from reaching this connector
        // or the app callback.
        if (this.handler != null) {
            this.handler.listener = null;
            this.handler.clearCallbackRef();
        }

        if (this.gattManager != null) {
            this.gattManager.listener = null;
        }

        if (this.scanner != null) {
            this.scanner.bluetoothAdapter = null;
            this.scanner.searchCallback = null;
            this.scanner.scanCallback = null;
        }

        this.clearCallbackRef();
        this.clearCallbacks();
        synchronized(StateHolder.getInstance()) {
        }
    }

    public boolean isDeviceConnected(Context context, @NonNull String address) {
        BluetoothManager manager;
        // Asks the system BluetoothManager for the GATT profile state of the address; no manager
        // means false.
        if ((manager = (BluetoothManager)context.getSystemService("bluetooth")) == null) {
            synchronized(StateHolder.getInstance()) {
            }

            return false;
        } else {
            // This default is kept when the adapter is null or the lookup throws, for example when
            // getRemoteDevice rejects a malformed address, so those cases return false.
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

            // Only STATE_CONNECTED counts; connecting and disconnecting states return false.
            return state == BluetoothProfile.STATE_CONNECTED;
        }
    }

    public boolean hasConnectedDevices() {
        // Counts the GATTs that GattManager keeps in gattList; close removes the current one.
        return this.gattManager.gattList.size() > 0;
    }

    /**
     * Reconfigures the handler for the given GATT and reconnects it through BleManager's connection
     * pool.
     */
    public void switchDevice(@NonNull BluetoothGatt bluetoothGatt) {
        StateHolder holder = StateHolder.getInstance();
        synchronized(holder) {
        }

        this.initCallbacks();
        // The device number chooses the handler framing: 4 gives headerByte 3 and maxBufferSize
        // 10, and any other value gives headerByte 2 and maxBufferSize 8.
        int deviceNum = this.gattManager.deviceNum;
        TabletListener listener = this.tabletListener;
        handler.maxMode = true;
        handler.serviceMode = deviceNum;
        if (deviceNum == 4) {
            handler.headerByte = 3;
            handler.maxBufferSize = 10;
        } else {
            handler.headerByte = 2;
            handler.maxBufferSize = 8;
        }

        // The handler is bound to the new GATT and to tabletListener before connecting, so the
        // ConnectCallback built on it sees that GATT and listener.
        handler.gatt = bluetoothGatt;
        handler.listener = listener;
        BleDevice device = new BleDevice(bluetoothGatt.getDevice());

        // BleManager's single instance supplies the adapter and the connection pool; its adapter,
        // not this connector's, decides the enabled check below.
        BleManager core = BleManager.Holder.instance;
        ConnectCallback tabletCallback = new ConnectCallback(handler);
        boolean disabled = false;
        // A missing or disabled BleManager adapter is reported through onConnectFail rather than
        // thrown.
        if (core.bluetoothAdapter == null || !core.bluetoothAdapter.isEnabled()) {
            disabled = true;
        }

        if (disabled) {
            Logger.error("Bluetooth not enable!");
            tabletCallback.onConnectFail(device, new BleDataException("Bluetooth not enable!"));
        } else {
            Looper looper;
            // Off the main thread this only logs a warning, and the connect still goes ahead.
            if ((looper = Looper.myLooper()) == null || looper != Looper.getMainLooper()) {
                Logger.warn("Be careful: currentThread is not MainThread!");
            }

            // A BleDevice that wraps a null device fails through onConnectFail, like a disabled
            // adapter.
            if (device.getDevice() == null) {
                tabletCallback.onConnectFail(device, new BleDataException("Not Found Device Exception Occurred!"));
            } else {
                BleConnection connection;
                ConnectionPool pool;
                // A connection is added to the pool only when its key is new. The connect below
                // uses the pooled one, so the pool holds the GATT it opens.
                synchronized(pool = core.connections) {
                    connection = new BleConnection(device);
                    if (!pool.connections.containsKey(connection.bleDevice.getKey())) {
                        pool.connections.put(connection.bleDevice.getKey(), connection);
                    }
                    connection = pool.getConnection(device);
                }

                boolean autoConnect = false;
                synchronized(connection) {
                    connection.connect(device, autoConnect, tabletCallback, 0);
                }
            }
        }

        // handler.close runs after every branch, including both onConnectFail paths, once the
        // connect request has returned.
        this.handler.close();
    }

    public void notifyConnectType(int type) {
        // Forwards the type to the app callback while it is still reachable; otherwise the type is
        // dropped.
        if (this.getCallback() != null) {
            this.getCallback().tabletConnectTypeCallback(type);
        } else {
            synchronized(StateHolder.getInstance()) {
            }
        }
    }

    public void notifyBatteryLevel(String battery) {
        if (this.getCallback() != null) {
            this.getCallback().tabletBatteryLevelCallback(battery);
        } else {
            synchronized(StateHolder.getInstance()) {
            }
        }
    }

    public void setDataCallback(ITabletDataCallback dataCallback) {
        // Replaces the weak reference; DefaultBleConnector overrides this method, and onStart
        // calls it, so the override runs at connect start there.
        this.callback = new WeakReference<>(dataCallback);
    }


}
