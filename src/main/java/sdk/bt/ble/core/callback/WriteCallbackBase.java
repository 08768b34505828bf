/*
 * A single write is reported as progress 1 of 1; LongWriteTask renumbers the progress as packet i
 * of packetCount.
 */
package sdk.bt.ble.core.callback;

import sdk.bt.ble.core.exception.BleException;

/**
 * Result of each packet of a characteristic write.
 */
public abstract class WriteCallbackBase {

    /**
     * Packet current of total was written; justWrite holds its bytes.
     */
    public abstract void onWriteProgress(int current, int total, byte[] justWrite);

    public abstract void onWriteError(BleException exception);
}
