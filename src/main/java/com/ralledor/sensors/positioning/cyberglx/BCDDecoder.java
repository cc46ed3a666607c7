package com.ralledor.sensors.positioning.cyberglx;

/**
 * Reads binary-coded decimal values: each nibble holds one decimal digit, the high nibble first.
 */
public class BCDDecoder {

    /**
     * Two BCD digits of one byte: 0x24 gives 24.
     */
    public static int BCDByteToInt(byte aByte) {
        // Nibbles above 9 are not rejected: 0x1A gives 20.
        return ((aByte & 0xF0) >> 4) * 10 + (aByte & 0x0F);
    }

    /**
     * All BCD digits of the value, read from its lowest nibble up: 0x2259 gives 2259.
     */
    public static long BCDLongToLong(long aValue) {
        long result = 0;
        // The unsigned shift makes a negative value end after 16 nibbles.
        for (long weight = 1; aValue != 0; aValue >>>= 4, weight *= 10) {
            result += (aValue & 0x0F) * weight;
        }
        return result;
    }
}
