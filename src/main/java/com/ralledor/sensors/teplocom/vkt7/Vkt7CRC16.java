package com.ralledor.sensors.teplocom.vkt7;

/**
 * A CRC-16 with reflected polynomial 0xA001 and start value 0xFFFF, the checksum used by Modbus
 * RTU.
 */
public class Vkt7CRC16 {

    public static short calculate(byte[] data) {
        int crc16 = 0xffff;

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff stops sign extension of a negative byte from setting the high
            // bits.
            crc16 = crc16 ^ (data[i] & 0xff);
            for (int j = 0; j < 8; j++) {
                if ((crc16 & 1) == 1) {
                    crc16 = crc16 >>> 1;
                    crc16 = crc16 ^ 0xa001;
                } else {
                    crc16 = crc16 >>> 1;
                }
            }
        }
        // An empty input returns 0xFFFF unchanged, which shows up as -1 when read as a short.
        return (short) (crc16 & 0xffff);
    }
}
