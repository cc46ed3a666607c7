package com.ralledor.sensors.arithmetic;

import java.util.HashMap;

/**
 * Splits one byte into individual digital input flags.
 */
public class DigitalPorts {

	/**
	 * Преобразовать байт на цифровые дискретные входы 
	 * 
	 * @param aByte</br>
	 *            Байт с дискретами.
	 * @return Таблица дискретов. </br> Номер дискрета : значение дискрета.
	 */
	public static HashMap<Integer, Boolean> parseDiscrette(byte aByte) {
		HashMap<Integer, Boolean> aMap = new HashMap<Integer, Boolean>();
		// Key 0 holds the least significant bit. The arithmetic shift of a negative byte does not
		// affect the bits that are read.
		for (int i = 0; i < 8; i++) {
			aMap.put(i, ((aByte & 0x01) > 0));
			aByte = (byte) (aByte >> 1);
		}
		return aMap;
	}
}
