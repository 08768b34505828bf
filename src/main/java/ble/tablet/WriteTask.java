/*
 * Runs once notification on the UART write characteristic is enabled. It turns the owner's prefix
 * hex string into bytes and writes them to the UART read characteristic, with a WriteCallback to
 * carry on the chain. Payloads of up to 20 bytes go through a ShortWriteTask. Longer ones are cut
 * into 20-byte packets for a LongWriteTask that uses write-with-response and no delay. A null or
 * empty prefix, or a device without a BleConnection, goes to the same WriteCallback's onWriteError
 * instead.
 */
package ble.tablet;

import ble.BleUuids;
import ble.ByteUtils;
import ble.log.Logger;
import ble.state.StateHolder;

import sdk.bt.ble.core.BleManager;
import sdk.bt.ble.core.bluetooth.BleConnection;
import sdk.bt.ble.core.bluetooth.LongWriteTask;
import sdk.bt.ble.core.bluetooth.ShortWriteTask;
import sdk.bt.ble.core.callback.NotifyCallbackBase;
import sdk.bt.ble.core.exception.BleDataException;
import sdk.bt.ble.core.exception.BleException;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.hwug.hwugbluetoothsdk.exl_ble.data.BleDevice;

import java.util.LinkedList;

public class WriteTask extends NotifyCallbackBase {

    /**
     * These are set by ConnectCallback.onConnectSuccess: service is the UART service and
     * characteristic is its write characteristic.
     */
    public final ConnectCallback connectCallback;
    public final BluetoothGattService service;
    public final BleDevice device;
    public final BluetoothGattCharacteristic characteristic;

    public WriteTask(ConnectCallback connectCallback, BluetoothGattService service, BleDevice device, BluetoothGattCharacteristic characteristic) {
        this.connectCallback = connectCallback;
        this.service = service;
        this.device = device;
        this.characteristic = characteristic;
    }

    @Override
    public void onNotify(byte[] data) {
        StateHolder state=StateHolder.getInstance();
        // Traces notifications from the write characteristic; toHexString throws on a null or
        // empty payload.
        String message = "initBle data s : " + ByteUtils.toHexString(data);
        synchronized (state){
        }

    }

    @Override
    public void onError(BleException exception) {
        //通知失败
            StateHolder state = StateHolder.getInstance();
        String message = "initBle notify error: " + exception.toString();
        synchronized (state){
        }

    }

    @Override
    public void onSuccess() {
        //启动写任务
        StateHolder state=StateHolder.getInstance();
        synchronized (state){
        }


        // The write target is the UART read characteristic, a different one from the
        // characteristic whose notification just became enabled.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.uartReadUuid);
        BleManager manager = BleManager.Holder.instance;
        String serviceUuid = characteristic.getService().getUuid().toString();
        String charUuid = characteristic.getUuid().toString();
        byte[] data = null;
        // The hex text is trimmed and uppercased, and each pair of characters becomes one byte,
        // high digit first. An odd final character is dropped. For example, " 0a1B" becomes "0A1B"
        // and then {0x0A, 0x1B}.
        if (connectCallback.owner.prefix != null && !connectCallback.owner.prefix.equals("")) {
            String hex = connectCallback.owner.prefix.trim().toUpperCase();
            int len = hex.length() / 2;
            char[] hexChar = hex.toCharArray();
            byte[] result = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                result[i] = (byte) ("0123456789ABCDEF".indexOf(hexChar[pos]) << 4 | "0123456789ABCDEF".indexOf(hexChar[pos + 1]));
            }
            data = result;
        }
        WriteCallback callback = new WriteCallback(this);
        // data is null only when prefix is null or exactly empty. A prefix of only spaces trims to
        // an empty array and still reaches ShortWriteTask.
        if (data == null) {
            Logger.error("data is Null!");
            callback.onWriteError(new BleDataException("data is Null!"));
            return;
        }

        BleConnection connection = manager.connections.getConnection(device);
        if (connection == null) {
            callback.onWriteError(new BleDataException("This device not connect!"));
            return;
        }

        // The packet count is the ceiling of length / 20, and only the last packet can be shorter.
        // For example, 45 bytes gives packets of 20, 20 and 5 bytes, and 40 bytes gives two full
        // packets.
        if (data.length > 20) {
            final int packetSize = 20;
            LongWriteTask task = new LongWriteTask();
            task.connection = connection;
            task.serviceUuid = serviceUuid;
            task.charUuid = charUuid;
            task.data = data;
            task.withResponse = true;
            task.delay = 0;
            task.packetSize = packetSize;
            task.callback = callback;

            LinkedList<byte[]> packets = new LinkedList<>();
            int packetNum;
            if (data.length % packetSize == 0) {
                packetNum = data.length / packetSize;
            } else {
                packetNum = data.length / packetSize + 1;
            }
            if (packetNum > 0) {
                for (int i = 0; i < packetNum; i++) {
                    byte[] packet;
                    if (packetNum == 1 || i == packetNum - 1) {//last
                        int size = data.length % packetSize == 0 ? packetSize : data.length % packetSize;
                        packet = new byte[size];
                        System.arraycopy(data, i * packetSize, packet, 0, size);
                    } else {
                        packet = new byte[packetSize];
                        System.arraycopy(data, i * packetSize, packet, 0, packetSize);
                    }
                    packets.offer(packet);
                }
            }
            task.packets = packets;
            // packetCount comes from the list just built, so it always equals the number of queued
            // packets.
            task.packetCount = packets.size();
            task.start();
        } else {
            // Payloads of 20 bytes or fewer go out as one write to the same service and
            // characteristic.
            new ShortWriteTask(connection).setUuids(serviceUuid, charUuid).write(data, callback, charUuid);
        }
    }

}
