/*
 * Gets write progress for the prefix bytes sent by WriteTask. On each report it sets the owner's
 * maxMode and enables notification on the UART notify characteristic, with a NotifyCallback that
 * finishes the chain. Write errors are only traced.
 */
package ble.tablet;

import ble.BleUuids;
import ble.ByteUtils;
import ble.state.StateHolder;

import sdk.bt.ble.core.BleManager;
import sdk.bt.ble.core.callback.WriteCallbackBase;
import sdk.bt.ble.core.exception.BleException;

import android.bluetooth.BluetoothGattCharacteristic;

public class WriteCallback extends WriteCallbackBase {

    public final WriteTask task;

    public WriteCallback(WriteTask task) {
        this.task = task;
    }


    /**
     * Called on every progress report, so maxMode is set and the enableNotify below run again on each
     * report, not once per write.
     */
    @Override
    public void onWriteProgress(int current, int total, byte[] justWrite) {
        //写数据进度,以分包的方式写出，会回调此方法
            StateHolder state = StateHolder.getInstance();
        String message = "initBle write success, current: " + current
                + " total: " + total
                + " justWrite: " + ByteUtils.toHexString(justWrite);
        synchronized (state){
        }


        task.connectCallback.owner.maxMode = true;

        // The notify characteristic comes from task.service, and the service UUID given to
        // enableNotify comes from task.characteristic; both are the UART service found in
        // ConnectCallback. A service without uartNotifyUuid makes the next line throw
        // NullPointerException.
        BluetoothGattCharacteristic characteristic = task.service.getCharacteristic(BleUuids.uartNotifyUuid);
        String characteristicUuid = characteristic.getUuid().toString();
        // 写数据后进行数据的notify绑定
        BleManager.Holder.instance.enableNotify(task.device, task.characteristic.getService().getUuid().toString()
                , characteristicUuid,
                new NotifyCallback(this));
    }

    @Override
    public void onWriteError(BleException exception) {
        //写数据失败的异常，具体错误可通过exception查看
            StateHolder state = StateHolder.getInstance();
        // WriteTask also sends its own data and connection errors here, so these are traced in the
        // same way as library write failures.
        String message = "initBle write error: " + exception.toString();
        synchronized (state){
        }


    }
}
