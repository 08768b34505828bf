/*
 * Starts the tablet setup chain once the BLE library reports a connection. It finds the UART
 * service on the owner's gatt and enables notification on the UART write characteristic, with a
 * WriteTask as the callback. WriteTask, WriteCallback and NotifyCallback then carry the sequence
 * on in turn. Connect failures and disconnects are only traced.
 */
package ble.tablet;

import ble.BleUuids;
import ble.state.StateHolder;

import sdk.bt.ble.core.BleManager;
import sdk.bt.ble.core.callback.BleCallbackBase;
import sdk.bt.ble.core.exception.BleException;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

public class ConnectCallback extends BleCallbackBase {

    /**
     * The whole chain reads the handler's listener, gatt, prefix, maxMode and connectCommand back
     * through this one reference.
     */
    public final BleTabletHandler owner;

    public ConnectCallback(BleTabletHandler owner) {
        this.owner = owner;
    }


    @Override
    public void onConnectFail(BleDevice device, BleException exception) {
        //连接失败
            StateHolder state = StateHolder.getInstance();
        // exception.toString() requires a non-null exception, otherwise this callback throws
        // NullPointerException.
        String message = "initBle onConnectFail exception : " + exception.toString();
        synchronized (state){
        }

    }

    @Override
    public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
        // Nothing further is started if either the listener or gatt is unset.
        if (owner.listener == null || owner.gatt == null) {
            StateHolder state=StateHolder.getInstance();
            synchronized (state){
            }
            return;
        }

        // The service is looked up through owner.gatt, not through the gatt passed to this
        // callback.
        BluetoothGattService service = owner.gatt.getService(BleUuids.uartServiceUuid);
        if (service == null) {
            StateHolder state=StateHolder.getInstance();
            synchronized (state){
            }
            return;
        }

        // 获取该服务的writeUuid
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.uartWriteUuid);
        StateHolder state=StateHolder.getInstance();
        String message = "initBle onConnectSuccess characteristic : " + characteristic + ",service : " + service;
        synchronized (state){
        }

        // Notification is enabled on the UART write characteristic itself. If the service has no
        // uartWriteUuid characteristic, characteristic is null and this line throws
        // NullPointerException.
        BleManager.Holder.instance.enableNotify(device, characteristic.getService().getUuid().toString()
                , characteristic.getUuid().toString(),
                new WriteTask(this,service,device,characteristic));

    }

    @Override
    public void onDisconnect(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        //连接中断
            StateHolder state = StateHolder.getInstance();
        synchronized (state){
        }


    }
}
