/*
 * Converts mile- and knot-based speeds to km/h as the value times metres per mile, divided by
 * 1000.
 */
package com.ralledor.sensors.arithmetic;

public class SpeedConverter {
	protected static float NAUTICAL_MILE_IN_MEETERS = 1852;
	protected static float GROUND_MILE_IN_MEETERS = 1609.344F;
	protected static float METERS_TO_KM_DELIM = 1000f;

	public static Float convertGroundMphToKmph(float aGroundMph) {
		return aGroundMph * GROUND_MILE_IN_MEETERS
				/ METERS_TO_KM_DELIM;
	}

	public static Float convertNauticalMphToKmph(float aNauticalMph) {
		return aNauticalMph * NAUTICAL_MILE_IN_MEETERS
				/ METERS_TO_KM_DELIM;
	}

	/**
	 * A knot is one nautical mile per hour, so 10 knots gives 10 × 1852 / 1000 = 18.52 km/h.
	 */
	public static Float convertKnotphToKmpH(float aKnotph) {
		return convertNauticalMphToKmph(aKnotph);
	}
}
