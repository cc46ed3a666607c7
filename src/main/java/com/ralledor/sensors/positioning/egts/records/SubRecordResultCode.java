package com.ralledor.sensors.positioning.egts.records;

/**
 * Result code sub-record (type 9): the result of the terminal's identification.
 */
public class SubRecordResultCode extends SubRecord {

    /**
     * The only field written, as one byte, so this sub-record's body length is 1.
     */
    private int recordStatus;

    public int getRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(int aRecordStatus) {
        this.recordStatus = aRecordStatus;
    }
}
