/*
 * Groups the values read for one timestamp, where each Value keeps its element address, quality,
 * situation and the read value as an Object. A set is created with only its timestamp. Its values
 * array stays null until setValues is called from the package or a subclass.
 */
package com.ralledor.sensors.teplocom.vkt7;

import java.util.Arrays;
import java.util.Date;

public class ValuesSet {

    public static class Value {

        private final int quality;
        private final Object value;
        private final int situation;
        private final int address;

        protected Value(int address, int quality, Object value, int situation) {
            this.quality = quality;
            this.value = value;
            this.situation = situation;
            this.address = address;
        }

        public int getQuality() {
            return quality;
        }

        public int getSituation() {
            return situation;
        }

        public Object getValue() {
            return value;
        }

        public int getAddress() {
            return address;
        }

        @Override
        public String toString() {
            // Looks up the address in Elements.ELEMENT_NAMES to get the label, and prints short[]
            // values element by element, because arrays otherwise print as type and hash.
            return String.format("[%s = %s, quality=%d, situation=%d]", Elements.ELEMENT_NAMES.get(address), value instanceof short[] ? Arrays.toString((short[]) value) : value, quality, situation);
        }
    }
    private final Date timeStamp;
    private Value[] values;

    protected ValuesSet(Date aTimeStamp) {
        super();
        timeStamp = aTimeStamp;
    }

    public Value[] getValues() {
        return values;
    }

    protected void setValues(Value[] values) {
        this.values = values;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        // Reports 0 items while values is still null.
        return String.format("[Values by %s, %d items available]", timeStamp, values == null ? 0 : values.length);
    }
}
