/*
 * Checks each CRC routine of CrcCalculator against fixed results for the ASCII digits 123456789.
 */
package com.ralledor.sensors.arithmetic;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CrcCalculatorTest {

    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void checkValues() {
        assertEquals(0x4B37, CrcCalculator.calcCrc16IBM(CHECK, 0, CHECK.length, 0xA001, 0xFFFF));
        // The same bytes at offset 2 with count 9 give the same CRC, so the offset skips the
        // leading bytes.
        assertEquals(0x4B37, CrcCalculator.calcCrc16IBM(new byte[] {0, 0, '1', '2', '3', '4', '5', '6', '7', '8', '9'}, 2, 9, 0xA001, 0xFFFF));
        assertEquals(0x29B1, CrcCalculator.calcCRC16CCITT(CHECK, CHECK.length));
        assertEquals((byte) 0xF7, CrcCalculator.calcCRC8Dallas(CHECK, CHECK.length));
        // The bytes 0x31 through 0x39 XOR to 0x31; the first two alone give 0x03.
        assertEquals(0x31, CrcCalculator.calcCrcSimpleXor(CHECK, CHECK.length));
        assertEquals(0x31 ^ 0x32, CrcCalculator.calcCrcSimpleXor(CHECK, 2));
    }
}
