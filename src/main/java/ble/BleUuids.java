/*
 * Gathers the service and characteristic UUIDs used by the BLE code as interface constants, which
 * are implicitly public, static and final and are set once when the interface initializes. Some
 * come from static factory methods rather than inline literals.
 */
package ble;

import java.util.UUID;

public interface BleUuids {
    UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    UUID writeUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    UUID notifyServiceUuid =  UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    UUID notifyCharUuid = makeNotifyCharUuid();
    UUID readCharUuid = makeReadCharUuid();

    /**
     * uartServiceUuid has the same value as serviceUuid, uartWriteUuid reuses the string of
     * notifyServiceUuid, and uartNotifyUuid reuses the string of writeUuid, so equality checks
     * between these pairs succeed.
     */
    UUID uartServiceUuid = makeUartServiceUuid();
    UUID uartWriteUuid = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    // 监听串口服务
    UUID uartNotifyUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    UUID uartReadUuid = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");

    UUID otaServiceUuid = makeOtaServiceUuid();
    UUID otaCharUuid = makeOtaCharUuid();

    /**
     * Always true, since makeFlag returns a constant.
     */
    boolean flag = makeFlag();

    static UUID makeNotifyCharUuid() {
        return UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    }

    static UUID makeReadCharUuid() {
        return UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    }

    static UUID makeUartServiceUuid() {
        return UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    }

    static UUID makeOtaServiceUuid() {
        return UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }

    static UUID makeOtaCharUuid() {
        return UUID.fromString("69400003-b5a3-f393-e0a9-e50e24dcca99");
    }

    public static boolean makeFlag() {
        return true;
    }
}
