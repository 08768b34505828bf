/*
 * A checked BleException carrying only a message, which names the reason and, where known, the
 * GATT status.
 */
package sdk.bt.ble.core.exception;

/**
 * A request that could not be carried out: no connection, no characteristic, or a failed write.
 */
public class BleDataException extends BleException {

    public BleDataException(String message) {
        super(message);
    }
}
