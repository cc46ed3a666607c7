package com.ralledor.sensors.arithmetic;

/**
 * Checksums of the device protocols. Each takes the data from its first byte unless an offset is
 * given.
 */
public class CrcCalculator {

    /**
     * Reflected CRC-16 with the caller's polynomial (reflected form, such as 0xA001) and initial
     * value, without a final XOR.
     */
    public static int calcCrc16IBM(byte[] aData, int aOffset, int aLength, int aPoly, int aInit) {
        // With aPoly 0xA001 and aInit 0xFFFF this is CRC-16/MODBUS, where "123456789" gives
        // 0x4B37. With aInit 0 it is CRC-16/ARC, giving 0xBB3D.
        int crc = aInit & 0xffff;
        for (int i = aOffset; i < aOffset + aLength; i++) {
            crc ^= aData[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ aPoly : crc >>> 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, not reflected.
     */
    public static int calcCRC16CCITT(byte[] aData, int aLength) {
        // "123456789" gives 0x29B1.
        int crc = 0xffff;
        for (int i = 0; i < aLength; i++) {
            crc ^= (aData[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * CRC-8 of the EGTS header: polynomial 0x31, initial value 0xFF, not reflected.
     */
    public static byte calcCRC8Dallas(byte[] aData, int aLength) {
        int crc = 0xff;
        for (int i = 0; i < aLength; i++) {
            crc ^= aData[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // The mask after each shift keeps the register at 8 bits.
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x31) & 0xff : (crc << 1) & 0xff;
            }
        }
        // Returned as a signed byte, so callers compare it with a byte, not with an unsigned int.
        return (byte) crc;
    }

    /**
     * XOR of the first aLength bytes.
     */
    public static int calcCrcSimpleXor(byte[] aData, int aLength) {
        int crc = 0;
        for (int i = 0; i < aLength; i++) {
            crc ^= aData[i] & 0xff;
        }
        // Always 0 to 255.
        return crc;
    }

    /**
     * Checksum of an Amwell body (device id and data, then the checksum and the end byte): XOR of
     * the bytes before the last two.
     */
    public static byte amwellCRC(byte[] aBody) {
        // The body {0x10, 0x22, crc, end} gives 0x32. A body of two bytes or fewer gives 0.
        return (byte) calcCrcSimpleXor(aBody, aBody.length - 2);
    }
}
