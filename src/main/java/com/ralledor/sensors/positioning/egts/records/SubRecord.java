package com.ralledor.sensors.positioning.egts.records;

/**
 * A sub-record of an EGTS service data record, by its type.
 */
public class SubRecord {

    /**
     * Written as one byte before the 2-byte sub-record length, so only the low 8 bits go out.
     */
    private int subRecordType;

    public int getSubRecordType() {
        return subRecordType;
    }

    public void setSubRecordType(int aSubRecordType) {
        this.subRecordType = aSubRecordType;
    }
}
