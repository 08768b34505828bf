/*
 * Turns BLE notification bytes from a tablet into fixed-size frames, decodes each frame into
 * command, button, coordinates and pressure, and reports them through the listener's callback
 * manager; it also writes hex command strings back to the device. handleNotification is the entry
 * point: it reports short key answers, offers max attribute answers to handleBaseCommand while
 * maxMode is true, and otherwise copies bytes after a header into dataBuffer until bufferIndex
 * reaches maxBufferSize. dispatchData then picks handleDataHeadCommand or handleDataCommand by
 * serviceMode, which end in point, hard-key, max attribute or close handling. Every path that
 * reaches the callbacks casts listener to CallbackWrapper, and notifyBatteryLevel writes only
 * after gatt and listener are set.
 */
package ble.tablet;

import ble.connect.BleConnector.CallbackWrapper;

import ble.BleUuids;
import ble.ByteUtils;
import ble.state.StateHolder;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.annotation.NonNull;

public final class BleTabletHandler extends BleTabletBase{

    /**
     * While true, notifications are checked for the max attribute answers. handleMaxAttr,
     * handleDefaultMaxAttr and clearCallbackRef set it back to false.
     */
    public volatile boolean maxMode = false;
    /**
     * Becomes true when a frame start is seen, and stays true across notifications until a frame
     * is full, so one frame may span several packets.
     */
    public volatile boolean dataReady = false;
    private static final byte DEFAULT_HEADER_BYTE = 0x03;
    private static final byte ALTERNATE_HEADER_BYTE = 0x02;
    /**
     * Frame being assembled; after each dispatch it is replaced with a new array, so the array
     * given to dispatchData is not written again.
     */
    public byte[] dataBuffer;
    /**
     * Bytes per frame; dataBuffer is sized from it only when allocated, so a change takes effect
     * after the next dispatched frame.
     */
    public int maxBufferSize = 10;
    /**
     * Next write position in dataBuffer, kept between notifications and reset to 0 when a frame is
     * dispatched.
     */
    public int bufferIndex = 0;
    public BluetoothGatt gatt;
    public TabletListener listener;
    /**
     * Emptied after each dispatched frame.
     */
    public final StringBuilder dataBuilder = new StringBuilder();

    private int MODE_DATA1 = 0x01;
    private int MODE_DATA4 = 0x04;
    /**
     * 0x04 selects notifyCharUuid for writes and handleDataHeadCommand for frames. Any other value
     * uses writeUuid and handleDataCommand, both under serviceUuid.
     */
    public int serviceMode = MODE_DATA1;

    /**
     * Frame start byte: 0x03 until the 0xF1 max attribute answer switches it to 0x02.
     */
    public byte headerByte = DEFAULT_HEADER_BYTE;
    public BleTabletHandler() {
        // Starts with room for one frame of the initial 10 bytes.
        dataBuffer = new byte[maxBufferSize];
    }

    /**
     * Hex text of the last dispatched frame; the 0x66 button only logs it.
     */
    public String lastDecoded = "";


    /**
     * True when the given gatt and the listener are both set, which is what writeToGatt needs.
     */
    public boolean isConnected(BluetoothGatt gatt) {
        // Checks the gatt that is passed in, not the gatt field.
        return gatt != null && listener != null;
    }

    // Writes the bytes to the write characteristic of the current service mode.
    public final synchronized boolean writeToGatt(BluetoothGatt gatt,byte[] dataB) {
        BluetoothGattCharacteristic characteristic;
        boolean dataFlag=false;
        if (gatt == null ) {
            return dataFlag;
        }
        if(listener == null){
            return dataFlag;
        }
        // Both modes look in serviceUuid; only the characteristic chosen for the write differs.
        if (serviceMode==MODE_DATA4){
            BluetoothGattService gattService = gatt.getService(BleUuids.serviceUuid);
            if (gattService == null) {
                return dataFlag;
            }
            characteristic = gattService.getCharacteristic(BleUuids.notifyCharUuid);
            if (characteristic == null) {
                return dataFlag;
            }
        }else{
            BluetoothGattService gattService = gatt.getService(BleUuids.serviceUuid);
            if (gattService == null) {
                return dataFlag;
            }
            characteristic = gattService.getCharacteristic(BleUuids.writeUuid);
            if (characteristic == null) {
                return dataFlag;
            }
        }
        int charaProp = characteristic.getProperties();
        // Gives false without writing when the characteristic allows neither write type.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                && (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            synchronized (StateHolder.getInstance()){}
            return dataFlag;
        }
        synchronized (StateHolder.getInstance()){}
        ByteUtils.toHexString(dataB);
        characteristic.setValue(dataB);
        // No-response is forced for every write; the Android result only says whether the write
        // was started.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        dataFlag = gatt.writeCharacteristic(characteristic);
        String flagMessage = "dataFlag ："+dataFlag;
        synchronized (StateHolder.getInstance()){}
        try{
            // The method holds this object's lock while it sleeps, so writes from this handler are
            // spaced at least 20 ms apart and other synchronized methods wait as well.
            Thread.sleep(20);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return dataFlag;
    }

    // Reports a complete frame, then routes it by its command and button bytes.
    public final void dispatchData(byte[] frame) {
        // Each frame's hex text goes to tabletBatteryLevelCallback before the frame is decoded.
        if (listener != null) {
            lastDecoded = ByteUtils.toHexString(frame);
            CallbackWrapper wrapper = (CallbackWrapper) this.listener;
            if (wrapper.manager.getCallback() != null) {
                wrapper.manager.getCallback().tabletBatteryLevelCallback(lastDecoded);
            }
        }
        // Bit layout: command in bits 0 to 7, button in 8 to 15, X in 16 to 31, Y in 32 to 47,
        // pressure in 48 to 63; for example 0x00641F400FA00103 gives command 0x03, button 0x01, X
        // 4000, Y 8000 and pressure 100.
        long packed = ByteUtils.bytesToLong(frame);
        byte bleCommand = (byte) (packed & 0xFF);
        short bleX = (short) ((packed >> 16) & 0xFFFF);
        short bleY = (short) ((packed >> 32) & 0xFFFF);
        short blePressure = (short) ((packed >> 48) & 0xFFFF);
        byte bleButton = (byte) ((packed >> 8) & 0xFF);
        // A frame whose button byte is 0 is dropped without being routed.
        if (bleButton == 0) {
            lastDecoded = ByteUtils.toHexString(frame);
            String errorMessage = "error bleButton==0 formatData : " + lastDecoded;
            synchronized (StateHolder.getInstance()){}
            return;
        }
        String message = "sendDataReturnInter bleButton : " + bleButton + ",maxFlag : " + maxMode + ",iModuleAndPresenter : " + listener;
        synchronized (StateHolder.getInstance()){}
        if (listener!= null) {
            if (serviceMode == MODE_DATA4){
                // The frame must hold at least 8 bytes, because byte 7 is passed on as keyCommand.
                handleDataHeadCommand(bleCommand, bleButton, bleX, bleY, blePressure, frame[7], frame);
            }else {
                handleDataCommand(bleCommand, bleButton, bleX, bleY, blePressure);
            }
        } else {
            synchronized (StateHolder.getInstance()){}
        }
    }

    // Handles the max attribute and mode switch answers while in max mode.
    public final boolean handleBaseCommand(byte bleCommand, @NonNull byte[] iData) {
        // iData needs at least 4 bytes, since index 3 is read first; handleNotification only calls
        // with more than 12 bytes.
        String message = "baseDataCommandLogic bleCommand : " + bleCommand + ",command : " + iData[2] + ",dataByte[3] : " + iData[3] + ",dataByte:" + iData.length;
        synchronized (StateHolder.getInstance()){}
        // Returns true only when an answer is consumed, which tells handleNotification to skip
        // framing that packet.
        if (maxMode && bleCommand == (byte) 0xF2) {
            if (iData[2] == (byte) 0x01) {
                byte[] s = new byte[8];
                if (iData.length - 4 >= 0) {
                    // Subcommand 0x01 takes up to 8 bytes from index 4 and leaves any missing
                    // bytes zero, so a 14-byte packet supplies bytes 4 to 11.
                    System.arraycopy(iData, 4, s, 0, Math.min(iData.length - 4, s.length));
                }
                long i = ByteUtils.bytesToLong(s);
                // Unlike dispatchData, X starts at bit 0 here, then Y at 16 and pressure at 32.
                short bleX = (short) ((i) & 0xFFFF);
                short bleY = (short) ((i >> 16) & 0xFFFF);
                short blePressure = (short) ((i >> 32) & 0xFFFF);
                String pointMessage = "bleX : " + bleX + ",bleY : " + bleY + ",blePressure : " + blePressure;
                synchronized (StateHolder.getInstance()){}
                handleMaxAttr(bleX, bleY, blePressure);
                return true;
            }else if (iData[2] == (byte) (0x02)) {
                // Subcommand 0x02 is used only when byte 3 repeats the command byte; everything
                // from index 6 on is decoded, so a 17-byte packet gives 11 bytes.
                if (iData[3] == bleCommand) {
                    byte[] ss = new byte[iData.length - 6];
                    System.arraycopy(iData, 6, ss, 0, iData.length - 6);
                    long l = ByteUtils.bytesToLong(ss);
                    short bleX = (short) ((l) & 0xFFFF);
                    short bleY = (short) ((l >> 16) & 0xFFFF);
                    short blePressure = (short) ((l >> 32) & 0xFFFF);
                    String pointMessage = "bleX : " + bleX + ",bleY : " + bleY + ",blePressure : " + blePressure;
                    synchronized (StateHolder.getInstance()){}
                    handleMaxAttr(bleX, bleY, blePressure);
                    // After the values are applied, sendCommand is written to the device.
                    notifyBatteryLevel(sendCommand);
                    return true;
                }
            }
        }else if (maxMode && bleCommand == (byte) 0xF1){
            // A 0xF1 answer with byte 3 equal to 0x01 applies the default maxima, then frames
            // start at 0x02 and hold 10 bytes.
            if (iData[3] == (byte) 0x01) {
                handleDefaultMaxAttr();
                headerByte = ALTERNATE_HEADER_BYTE;
                maxBufferSize = 10;
                return true;
            }
        }
        return false;
    }

    // Routes a frame of service mode 4 by its command byte.
    public final void handleDataHeadCommand(byte bleCommand, byte bleButton, short bleX, short bleY, short blePressure, int keyCommand, byte[] frame) {
        String message = "dataHeadCommandLogic bleCommand : " + bleButton + ",command : " + keyCommand + ",ble : " + bleCommand;
        synchronized (StateHolder.getInstance()){}
        if (listener != null) {
            if (bleCommand == 0x04){
                // Command 0x04 carries the battery level in the button byte, so 80 gives
                // "battery80%".
                String ss = "battery" + bleButton + "%";
                CallbackWrapper wrapper = (CallbackWrapper) listener;
                if (wrapper.manager.getCallback() != null) {
                    wrapper.manager.getCallback().tabletBatteryLevelCallback(ss);
                }
            }else if (bleButton == (byte) 0xF2) {
                // A byte 7 of 8 writes extendedCommand; a byte 7 of 0 reports frame byte 3 as hex.
                if (keyCommand == 8) {
                    notifyBatteryLevel(extendedCommand);
                }else if (keyCommand == 0x00) {
                    String result = ByteUtils.byteToHex(frame[3]);
                    listener.onKeyResult(result);
                } else {
                    String errorMessage = "key is error!" + "command \uFF1A " + keyCommand;
                    synchronized (StateHolder.getInstance()){}
                }
            } else if (bleButton == (byte) 0xF0) {
                // The 0xF0 hard key reports a fixed X of 46 or 45 when byte 7 is 2 or 1, and the
                // real X otherwise.
                if (keyCommand == 2) {
                    CallbackWrapper wrapper = (CallbackWrapper) listener;
                    if (wrapper.manager.getCallback() != null) {
                        wrapper.manager.getCallback().hardKeyDataCallback(bleCommand, 46, bleY);
                    }
                } else if (keyCommand == 1) {
                    CallbackWrapper wrapper = (CallbackWrapper) listener;
                    if (wrapper.manager.getCallback() != null) {
                        wrapper.manager.getCallback().hardKeyDataCallback(bleCommand, 45, bleY);
                    }
                } else {
                    CallbackWrapper wrapper = (CallbackWrapper) listener;
                    if (wrapper.manager.getCallback() != null) {
                        wrapper.manager.getCallback().hardKeyDataCallback(bleCommand, bleX, bleY);
                    }
                }
            } else {
                // Any other button byte is treated as a pen point.
                handlePointData(bleButton, bleX, bleY, blePressure);
            }
        } else {
            // dispatchData only calls this method with a listener set, so this branch is hit only
            // by other callers.
            throw new NullPointerException("logic callback is null!");
        }
    }


    // Routes a frame of the default service mode by its button byte.
    public final void handleDataCommand(byte bleCommand, byte bleButton, short bleX, short bleY, short blePressure) {
        String message = "dataCommandLogic dataByte[0] : " + bleCommand + ",dataByte[1] : " + bleButton;
        synchronized (StateHolder.getInstance()){}
        if (bleButton == (byte) 0xF0) {
            synchronized (StateHolder.getInstance()){}
            // A 0xF0 key with Y equal to 0 ends the session while in max mode; otherwise it is
            // reported like any other key.
            if (bleY == (byte) 0) {
                if (maxMode) {
                    close();
                } else {
                    CallbackWrapper wrapper = (CallbackWrapper) listener;
                    if (wrapper.manager.getCallback() != null) {
                        wrapper.manager.getCallback().hardKeyDataCallback(bleButton, bleX, bleY);
                    }
                }
            } else {
                CallbackWrapper wrapper = (CallbackWrapper) listener;
                if (wrapper.manager.getCallback() != null) {
                    wrapper.manager.getCallback().hardKeyDataCallback(bleButton, bleX, bleY);
                }
            }
        } else if (bleButton == (byte) 0x64 && maxMode) {
            String innerMessage = "nei dataCommandLogic dataByte[0] : " + bleCommand + ",dataByte[1] : " + bleButton;
            synchronized (StateHolder.getInstance()){}
            handleMaxAttr(bleX, bleY, blePressure);
        }else if (bleButton == (byte) 0x5a) {
            close();
        }else if (bleButton == (byte) 0x66) {
            Log.e("tablet","key : "+lastDecoded);
        } else {
            handlePointData(bleButton, bleX, bleY, blePressure);
        }
    }

    // Maps negative coordinates into the unsigned 16 bit range and reports the point.
    public final void handlePointData(byte bleButton, short bleX, short bleY, short blePressure) {
        int x = bleX;
        int y = bleY;
        int pressure = blePressure;
        String message = "bleX : " + x + ",bleY : " + y + ",blePressure : " + pressure;
        synchronized (StateHolder.getInstance()){}
        // Moves negative shorts back into 0 to 65535, so -1 (0xFFFF) becomes 65535 while values of
        // 0 or more stay as they are; pressure is not adjusted.
        if (x < 0) {
            x = x + 32768 + 32768;
        }
        if (y < 0) {
            y = y + 32768 + 32768;
        }
        String unsignedMessage = "bleXs : " + x + ",bleYs : " + y + ",blePressure : " + pressure;
        synchronized (StateHolder.getInstance()){}
        CallbackWrapper wrapper = (CallbackWrapper) listener;
        if (wrapper.manager.getCallback() != null) {
            // X and Y go out as the adjusted ints, but pressure goes out as the original short.
            wrapper.manager.getCallback().pointDataCallback(bleButton, x, y, blePressure);
        }
    }

    // Reports the tablet's maximum values and leaves max mode.
    public final void handleMaxAttr(short bleX, short bleY, short blePressure) {
        int maxX = bleX;
        int maxY = bleY;
        int maxP = blePressure;
        if (maxX <= 0) {
            // Zero counts as well, so a zero maximum becomes 65536; a raw 0x9C40 reads as -25536
            // and becomes 40000.
            maxX = 65536 + maxX;
        }
        if (maxY <= 0) {
            maxY = maxY + 32768 + 32768;
        }
        String message = " maxX : " + maxX + ",maxY : " + maxY;
        synchronized (StateHolder.getInstance()){}
        // State 9 is sent before the maxima and state 0 after them; maxMode is cleared only after
        // both.
        listener.onStateChanged(9);
        CallbackWrapper wrapper = (CallbackWrapper) listener;
        synchronized (StateHolder.getInstance()){}
        if (wrapper.manager.getCallback() != null) {
            // The maxima are passed with the fixed values 12 and 1 around them; pressure is passed
            // unchanged.
            wrapper.manager.getCallback().tabletMaxAttrCallback(12, maxX, maxY, 1, maxP);
        }
        listener.onStateChanged(0);
        maxMode = false;
    }

    public void close() {
        if (listener != null) {
            // Sends state -1 but keeps the listener.
            listener.onStateChanged(-1);
        }
    }

    // Reports the default maximum values and leaves max mode.
    public void handleDefaultMaxAttr() {
        // With no listener, nothing is reported and maxMode stays true.
        if (listener != null) {
            CallbackWrapper wrapper = (CallbackWrapper) listener;
            synchronized (StateHolder.getInstance()){}
            if (wrapper.manager.getCallback() != null) {
                // Default maxima: X 15000, Y 22500, pressure 8192.
                wrapper.manager.getCallback().tabletMaxAttrCallback(12, 15000, 22500, 1, 8192);
            }
            listener.onStateChanged(0);
            maxMode = false;
        }

    }

    // Parses a hex string into bytes and writes them to the gatt.
    public boolean notifyBatteryLevel(String hex) {
        String message = "sendOrder bleData : " + hex;
        synchronized (StateHolder.getInstance()){}
        // Null or empty input gives false without any write.
        if (hex == null || hex.equals("")) {
            return false;
        }
        // hex must have an even length and hold only hex digits, since each two-character pair is
        // parsed in base 16; "0AFF" becomes the bytes 0x0A and 0xFF, with 255 cast to the byte -1.
        String[] strArray = new String[hex.length() / 2];
        for (int i = 0, j = 0; i < hex.length(); i += 2, j += 1) {
            strArray[j] = hex.substring(i, i + 2);
            String partMessage = "strArray[j] : " + strArray[j];
            synchronized (StateHolder.getInstance()){}
        }
        byte[] dataB = new byte[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            dataB[i] = (byte) Integer.parseInt(strArray[i], 16);
        }
        boolean written;
        synchronized (this) {
            // Goes to gatt, so it returns false until gatt is set.
            written = writeToGatt(gatt,dataB);
        }
        return written;
    }


    // Collects notified bytes into frames of maxBufferSize and dispatches each full frame.
    public synchronized void handleNotification(@NonNull BluetoothGattCharacteristic characteristic) {
        // A characteristic with no value is ignored.
        byte[] dataOnes = characteristic.getValue();
        if (dataOnes == null) {
            return;
        }
        int size = dataOnes.length;
        String message = "stringBuffer : " + dataOnes.length + ",dataOnes[0] : " + dataOnes[0] + ",size : " + size;
        synchronized (StateHolder.getInstance()){}
        // The 10-byte 02 F2 01 answer reports byte 3 and then still goes on to framing, while the
        // 5-byte 01 F2 answer is reported whole and stops.
        if (size == 10 && dataOnes[0] == 0x02 && dataOnes[1] == (byte) 0xF2 && dataOnes[2] == 1) {
            if (listener != null) {
                String result = ByteUtils.byteToHex(dataOnes[3]);
                listener.onKeyResult(result);
            }
        } else if (size == 5 && dataOnes[0] == 0x01 && dataOnes[1] == (byte) 0xF2) {
            if (listener != null) {
                String result = ByteUtils.toHexString(dataOnes);
                listener.onKeyResult(result);
            }
            return;
        }
        // Outside max mode every packet is framed. In max mode, a packet of more than 12 bytes
        // starting 80 06 64 is offered to handleBaseCommand as 0xF1, and one of more than 16 bytes
        // starting FD with byte 2 equal to 0x02 is offered as 0xF2; the packet is framed only if
        // it is not consumed.
        if (!maxMode || (size > 12 && dataOnes[0] == (byte)0x80 && dataOnes[1] == (byte)0x06 && dataOnes[2] == (byte)0x64  ? !handleBaseCommand((byte) 0xF1, dataOnes) : !(size > 16 && dataOnes[0] == (byte)0xFD && dataOnes[2] == (byte)0x02&&handleBaseCommand((byte) 0xF2, dataOnes)))) {
            for (int i = 0; i < size; i++) {
                // 检查起始标志 (0x03 或 0x02)
                if (dataOnes[i] == headerByte) {
                    // A header byte starts a frame when it is the packet's last byte or is
                    // followed by a non-zero byte.
                    if (i + 1 >= size) {
                        dataReady = true;
                    } else if (dataOnes[i + 1] != 0) {
                        dataReady = true;
                    }
                } else if (dataOnes[i] == headerByte && dataOnes[i + 1] == 0) {
                    String errorMessage = " error 02 00 " + dataOnes[i];
                    synchronized (StateHolder.getInstance()){}
                }
                // In max mode a byte of 4, or a 3 followed by a byte whose hex contains F2, also
                // starts a frame.
                if (maxMode) {
                    if (dataOnes[i] == 4) {
                        dataReady = true;
                    } else if (dataOnes[i] == 3 && i + 1 < dataOnes.length) {
                        if (ByteUtils.byteToHex(dataOnes[i+1]).contains("F2")) {
                            dataReady = true;
                        }
                    }
                    else if (dataOnes[i] == 3 && i + 1 < dataOnes.length) {
                        if (ByteUtils.byteToHex(dataOnes[i + 1]).contains("06")) {
                            dataReady = true;
                        }
                    }
                }
                if (dataReady) {
                    // The current byte is left out when the next byte's hex equals header.
                    if (i + 1 < dataOnes.length && ByteUtils.byteToHex(dataOnes[i + 1]).equals(header)) {
                        String warningMessage = " warning dataOnes[i+1] : " + dataOnes[i + 1];
                        synchronized (StateHolder.getInstance()){}
                    }else {
                        synchronized (this) {
                            // Bytes are copied only while dataReady is true, which is set either
                            // in this packet or in an earlier one.
                            dataBuffer[bufferIndex] = dataOnes[i];
                        }
                        bufferIndex++;
                        // With 10-byte frames, a 13-byte packet that starts with a header
                        // dispatches bytes 0 to 9; bytes 10 to 12 are kept only if one of them
                        // starts a new frame.
                        if (bufferIndex == maxBufferSize) {
                            dataReady = false;
                            bufferIndex = 0;
                            synchronized (this) {
                                dispatchData(dataBuffer);
                            }
                            dataBuffer = new byte[maxBufferSize];
                            dataBuilder.setLength(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Notifies the listener with state 3, drops the listener reference
     * and leaves max mode.
     */
    public void clearCallbackRef() {
        if (listener != null){
            listener.onStateChanged(3);
            listener = null;
        }
        // maxMode is cleared even when no listener was set.
        maxMode = false;
    }
}
