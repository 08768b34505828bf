/*
 * Each notify registration gets one onSuccess or onError for its descriptor write, then an
 * onNotify for every value the characteristic sends.
 */
package sdk.bt.ble.core.callback;

import sdk.bt.ble.core.exception.BleException;

/**
 * Result of enabling a characteristic's notification, then each value it notifies.
 */
public abstract class NotifyCallbackBase {

    public abstract void onSuccess();

    public abstract void onError(BleException exception);

    public abstract void onNotify(byte[] data);
}
