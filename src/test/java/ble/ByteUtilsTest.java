/*
 * Pins two ByteUtils conversions: hex text is two uppercase digits plus a space per byte, with
 * NullPointerException expected for empty and null input alike. bytesToLong reads bytes
 * little-endian.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void hexHasTwoUppercaseDigitsAndASpacePerByteAndRefusesEmptyData() {
        assertEquals("0A FF ", ByteUtils.toHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertThrows(NullPointerException.class, () -> ByteUtils.toHexString(new byte[0]));
        assertThrows(NullPointerException.class, () -> ByteUtils.toHexString(null));
    }

    @Test
    public void bytesToLongIsLittleEndianWithoutSignExtension() {
        // Index 0 is the low byte and index 7 the high byte; the leading 0xFF stays 0xFF instead
        // of sign-extending into the upper bits.
        assertEquals(0x80000000000000FFL, ByteUtils.bytesToLong(new byte[] {(byte) 0xFF, 0, 0, 0, 0, 0, 0, (byte) 0x80}));
    }
}
