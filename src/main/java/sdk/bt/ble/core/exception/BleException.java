/*
 * An abstract checked exception with only a message, handed to callbacks rather than thrown.
 */
package sdk.bt.ble.core.exception;

/**
 * Base of the errors that the BLE core reports to its callbacks.
 */
public abstract class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
