/*
 * Last step of the setup chain: once notification on the UART notify characteristic is enabled, it
 * asks the owning BleTabletHandler to send its connectCommand through notifyBatteryLevel. Errors
 * are ignored, and incoming data is only traced.
 */
package ble.tablet;

import ble.state.StateHolder;

import sdk.bt.ble.core.callback.NotifyCallbackBase;
import sdk.bt.ble.core.exception.BleException;

public class NotifyCallback extends NotifyCallbackBase {

    public final WriteCallback callback;

    public  NotifyCallback(WriteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        //通知成功

        StateHolder state = StateHolder.getInstance();
        String message = "initBle 03 notify success isQQLessFlag : " + true;
        synchronized (state){
        }

        // Reaches the owner back through WriteCallback, WriteTask and ConnectCallback. Each link
        // is a final field, so the owner fixed at construction is used.
        callback.task.connectCallback.owner.notifyBatteryLevel(callback.task.connectCallback.owner.connectCommand);
    }

    @Override
    public void onError(BleException exception) {
        //通知失败
    }

    @Override
    public void onNotify(byte[] data) {
        //具体的通知数据见data
        StateHolder state=StateHolder.getInstance();
        synchronized (state){
        }

    }
}
