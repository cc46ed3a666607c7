/*
 * Collects what one meter read produced: identification bytes, two MeasureSchemeInfo values, a
 * subscriber string, timestamps, a properties map, current and total value sets, and four archive
 * lists. The fields are protected and have no setters, so code in the package or in subclasses
 * fills them in. The getters return the stored references without copying them. toString renders
 * the whole snapshot as text, with one record per line.
 */
package com.ralledor.sensors.teplocom.vkt7;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VKT7SensorData {

    /**
     * Unpacks three small fields from one packed int by masking and shifting.
     */
    public static class MeasureSchemeInfo {

        private final int measureScheme;
        private final int tp3Meaning;
        private final int t5Meaning;

        /**
         * measureScheme takes bits 9 to 12, tp3Meaning bits 7 and 8, and t5Meaning bits 5 and 6;
         * all other bits are ignored. For example, 0x0A60 gives measureScheme 5, tp3Meaning 0 and
         * t5Meaning 3.
         */
        protected MeasureSchemeInfo(int measureInfo) {
            this.measureScheme = (measureInfo & 0x1E00) >> 9;
            this.tp3Meaning = (measureInfo & 0x0180) >> 7;
            this.t5Meaning = (measureInfo & 0x0060) >> 5;
        }

        public int getMeasureScheme() {
            return measureScheme;
        }

        public int getT5Meaning() {
            return t5Meaning;
        }

        public int getTp3Meaning() {
            return tp3Meaning;
        }
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public ValuesSet getCurrentValues() {
        return currentValues;
    }

    public List<ValuesSet> getDayArchive() {
        return dayArchive;
    }

    public Date getDayArchiveStartTime() {
        return dayArchiveStartTime;
    }

    public byte getDevice() {
        return device;
    }

    public byte getFirmwareVersion() {
        return firmwareVersion;
    }

    public List<ValuesSet> getHourArchive() {
        return hourArchive;
    }

    public Date getHourArchiveStartTime() {
        return hourArchiveStartTime;
    }

    public byte getModel() {
        return model;
    }

    public List<ValuesSet> getMonthArchive() {
        return monthArchive;
    }

    public Map<Integer, Object> getProperties() {
        return properties;
    }

    public byte getReportDate() {
        return reportDate;
    }

    public byte getServerVersion() {
        return serverVersion;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public ValuesSet getTotalValues() {
        return totalValues;
    }

    public List<ValuesSet> getTotalsArchive() {
        return totalsArchive;
    }

    public MeasureSchemeInfo getTv1MeasureSchemeInfo() {
        return tv1MeasureSchemeInfo;
    }

    public MeasureSchemeInfo getTv2MeasureSchemeInfo() {
        return tv2MeasureSchemeInfo;
    }
    /**
     * Any of these may stay null or zero until filled in; toString and append handle null objects
     * and null lists.
     */
    protected byte device;
    protected byte serverVersion;
    protected byte firmwareVersion;
    protected byte reportDate;
    protected MeasureSchemeInfo tv1MeasureSchemeInfo;
    protected MeasureSchemeInfo tv2MeasureSchemeInfo;
    protected String subscriber;
    protected byte model;
    protected Date hourArchiveStartTime;
    protected Date currentTime;
    protected Date dayArchiveStartTime;
    protected Map<Integer, Object> properties;
    protected ValuesSet currentValues;
    protected ValuesSet totalValues;
    protected List<ValuesSet> hourArchive;
    protected List<ValuesSet> dayArchive;
    protected List<ValuesSet> monthArchive;
    protected List<ValuesSet> totalsArchive;

    /**
     * One line for the device, one for the properties (units and precisions by element), then one
     * for the current values, the total values and each archive record, with its timestamp.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.format("firmware %d, server version %d, device %d, model %d, subscriber %s, time %s",
                firmwareVersion, serverVersion, device, model, subscriber, currentTime));
        // Copies properties into a TreeMap so the keys print in ascending order; the stored map is
        // left unchanged.
        text.append("\nproperties ").append(properties == null ? null : new TreeMap<>(properties));
        // Wraps the single current and total sets in one-element lists so append prints them the
        // same way as archive records.
        append(text, "current", currentValues == null ? null : List.of(currentValues));
        append(text, "total", totalValues == null ? null : List.of(totalValues));
        append(text, "hour archive", hourArchive);
        append(text, "day archive", dayArchive);
        append(text, "month archive", monthArchive);
        append(text, "totals archive", totalsArchive);
        return text.toString();
    }

    /**
     * Appends one line per record with the name, the timestamp and the values array. A null list
     * adds nothing, and Arrays.toString prints a null values array as null.
     */
    private static void append(StringBuilder text, String name, List<ValuesSet> records) {
        if (records != null) {
            for (ValuesSet record : records) {
                text.append('\n').append(name).append(' ').append(record.getTimeStamp()).append(' ').append(Arrays.toString(record.getValues()));
            }
        }
    }
}
