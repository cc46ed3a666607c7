/*
 * Byte codes 0 to 6 naming four archive kinds, current values, total current values and
 * properties.
 */
package com.ralledor.sensors.teplocom.vkt7;

public class ValueType {

    public static final byte HOUR_ARCHIVE = 0;
    public static final byte DAY_ARCHIVE = 1;
    public static final byte MONTH_ARCHIVE = 2;
    public static final byte TOTAL_ARCHIVE = 3;
    public static final byte CURRENT_VALUES = 4;
    public static final byte TOTAL_CURRENT_VALUES = 5;
    public static final byte PROPERTIES = 6;
}
