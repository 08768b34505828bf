/*
 * Sends a queue of packets one at a time through BleConnection.write, starting each next packet
 * from the previous packet's success via a delayed post on the main looper. The caller fills the
 * public fields, packets and packetCount included, before calling start, and the queue is consumed
 * as the task goes.
 */
package sdk.bt.ble.core.bluetooth;

import sdk.bt.ble.core.callback.WriteCallbackBase;
import sdk.bt.ble.core.exception.BleException;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Writes packets in order, each one delay ms after the last one succeeded. Progress is reported as
 * packet i of packetCount; the first error ends the task.
 */
public class LongWriteTask {

    public BleConnection connection;
    public String serviceUuid;
    public String charUuid;
    /**
     * The whole payload, cut into packets of packetSize.
     */
    public byte[] data;
    public int packetSize;
    public boolean withResponse;
    public long delay;
    public WriteCallbackBase callback;
    public LinkedList<byte[]> packets;
    public int packetCount;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void start() {
        byte[] packet = packets.poll();
        // An empty queue ends the chain without any callback.
        if (packet == null) {
            return;
        }
        // Counted after the poll: with packetCount 3, the first packet sees 2 left and is number
        // 1, then come 2 and 3.
        final int current = packetCount - packets.size();
        // charUuid doubles as the callback key, so each result matches the characteristic written.
        connection.write(serviceUuid, charUuid, packet, withResponse, charUuid, new WriteCallbackBase() {
            @Override
            public void onWriteProgress(int ignoredCurrent, int ignoredTotal, byte[] justWrite) {
                callback.onWriteProgress(current, packetCount, justWrite);
                if (!packets.isEmpty()) {
                    // The next packet waits for this one's success plus delay; after an error
                    // nothing more is posted.
                    handler.postDelayed(LongWriteTask.this::start, delay);
                }
            }

            @Override
            public void onWriteError(BleException exception) {
                callback.onWriteError(exception);
            }
        });
    }
}
