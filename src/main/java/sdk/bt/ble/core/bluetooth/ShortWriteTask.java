/*
 * Binds a BleConnection to one service and characteristic so callers pass only data; setUuids must
 * run before write, and it returns this for chaining.
 */
package sdk.bt.ble.core.bluetooth;

import sdk.bt.ble.core.callback.WriteCallbackBase;

/**
 * Writes one packet to the characteristic set by setUuids.
 */
public class ShortWriteTask {

    private final BleConnection connection;
    private String serviceUuid;
    private String charUuid;

    public ShortWriteTask(BleConnection connection) {
        this.connection = connection;
    }

    public ShortWriteTask setUuids(String serviceUuid, String charUuid) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
        return this;
    }

    /**
     * The result goes to callback, which waits on the write of the characteristic uuid.
     */
    public void write(byte[] data, WriteCallbackBase callback, String uuid) {
        // Always a write with response; the result reaches callback only when uuid is the UUID
        // string of the characteristic written.
        connection.write(serviceUuid, charUuid, data, true, uuid, callback);
    }
}
