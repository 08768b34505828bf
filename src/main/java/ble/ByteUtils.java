/*
 * Byte helpers for tracing and decoding: hex text for arrays and single bytes, and little-endian
 * assembly of a long.
 */
package ble;

import ble.state.StateHolder;

import androidx.annotation.NonNull;

public class ByteUtils {
    /**
     * formatData格式化，供外界使用
     */
    @NonNull
    public static synchronized String toHexString(byte[] formatData) {
        if (formatData != null && formatData.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(formatData.length);
            for (byte byteChar : formatData)
                stringBuilder.append(byteToHex(byteChar));
            StateHolder stateHolder= StateHolder.getInstance();
            String hex = stringBuilder.toString();
            synchronized (stateHolder){
            }
            return stringBuilder.toString();
        } else {
            throw new NullPointerException("formatData is null!");
        }
    }

    /**
     * b[0] is the lowest byte and b[7] the highest. For example, {0x01, 0x02, 0, 0, 0, 0, 0, 0}
     * gives 0x0201, which is 513. Shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    public static long bytesToLong(byte[] b) {
        return ((long) b[0] & 0xff) | ((long) b[1] & 0xff) << 8 | ((long) b[2] & 0xff) << 16 | ((long) b[3] & 0xff) << 24
                | ((long) b[4] & 0xff) << 32 | ((long) b[5] & 0xff) << 40 | ((long) b[6] & 0xff) << 48 | ((long) b[7] & 0xff) << 56;
    }

    public static String byteToHex(byte b) {
        return String.format("%02X ", b);
    }
}
