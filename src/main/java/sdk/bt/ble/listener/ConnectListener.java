package sdk.bt.ble.listener;

/**
 * Marks the listeners that BleGattCallback reports connection events to; it declares no members.
 */
public interface ConnectListener {
}
