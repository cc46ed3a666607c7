package com.ralledor.sensors.arithmetic;

/**
 * Converts coordinates between degree-minute, decimal and EGTS integer forms.
 */
public class CoordConverter {
	
	/**
	 * Метод, преобразующий координату из формата градусы-минуты (DDMM.MMMM)
	 * в десятичные градусы.
	 * 
	 * @param aCoord
	 *            Исходная координата.
	 * @return Конвертированное значение.
	 */
	public static Float converCoord2Float(Number aCoord) {
		assert (aCoord != null);
		// целые градусы
		int totalCoord = (int) aCoord.floatValue() /100;
		float fractionalCoord = aCoord.floatValue()/100F-totalCoord;
		float minuteCoord = fractionalCoord*100;
		float secondCoord = minuteCoord/60F;

		return secondCoord + totalCoord;
	}

	/**
	 * Метод, преобразующий координату из EGTS формата в float.
	 * 
	 * @param aCoord
	 *            Исходная координата.
	 * @return Конвертированное значение.
	 */
	public static float converCoordsFromEGTS(long aCoord, boolean isLogitude) {
		// The full unsigned 32-bit range 0xFFFFFFFF maps to 180 for longitude and 90 for latitude.
		// The value carries no sign; the input is treated as a magnitude.
		if (isLogitude)
			return (aCoord * (float) 180 / (float) 0xFFFFFFFFl);
		else
			return (aCoord * (float) 90 / (float) 0xFFFFFFFFl);
	}

	/**
	 * Метод, преобразующий координату из float в EGTS формат.
	 * 
	 * @param aCoord
	 *            Исходная координата.
	 * @return Конвертированное значение.
	 */
	public static long converCoordsToEGTS(float aCoord, boolean isLogitude) {
		// This is the inverse of converCoordsFromEGTS. The float multiply loses low bits, so a
		// round trip is not exact.
		if (isLogitude)		
			return (long) ((aCoord / (float) 180) * (float) 0xFFFFFFFFl);
		else
			return (long) ((aCoord / (float) 90) * (float) 0xFFFFFFFFl);
	}
}
