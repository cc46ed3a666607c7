/*
 * Computes a CRC-16 over the whole array by passing polynomial 0xA001 and start value 0xFFFF to
 * CrcCalculator.
 */
package com.ralledor.sensors.teplocom.vkt7;

import com.ralledor.sensors.arithmetic.CrcCalculator;

public class Vkt7CRC16 {

    public static short calculate(byte[] data) {
        return (short) CrcCalculator.calcCrc16IBM(data, 0, data.length, 0xA001, 0xFFFF);
    }
}
