package com.ralledor.sensors.positioning.egts.records;

/**
 * Record response sub-record (type 0): the number of the confirmed record and its status.
 */
public class SubRecordResponse extends SubRecord {

    /**
     * Written as 2 bytes, low byte first. With the 1-byte status that follows, it makes the 3-byte
     * body the encoder declares.
     */
    private int confirmedRecordNumber;
    private int recordStatus;

    public int getConfirmedRecordNumber() {
        return confirmedRecordNumber;
    }

    public void setConfirmedRecordNumber(int aConfirmedRecordNumber) {
        this.confirmedRecordNumber = aConfirmedRecordNumber;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(int aRecordStatus) {
        this.recordStatus = aRecordStatus;
    }
}
