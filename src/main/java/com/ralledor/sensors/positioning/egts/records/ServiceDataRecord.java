package com.ralledor.sensors.positioning.egts.records;

import com.ralledor.sensors.positioning.egts.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * A service data record of a response: its own record number drawn from the session, the object
 * id when present, the source and recipient service types, and its sub-records.
 */
public class ServiceDataRecord {

    private final int recordNumber;
    /**
     * Written as 4 bytes, and only when obfe is true.
     */
    private long objectID;
    private boolean obfe;
    /**
     * The source and recipient service types are each written as one byte.
     */
    private int sourceST;
    private int recipientST;
    private final List<SubRecord> subRecords = new ArrayList<>();

    public ServiceDataRecord(IoSession aSession) {
        // Every construction consumes a record number from the session counter, even if the record
        // is never sent. This number is the record's own, not the received one.
        this.recordNumber = SessionUtils.getNextRecordID(aSession);
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    public long getObjectID() {
        return objectID;
    }

    public void setObjectID(long aObjectID) {
        this.objectID = aObjectID;
    }

    public boolean isObfe() {
        return obfe;
    }

    public void setObfe(boolean aObfe) {
        this.obfe = aObfe;
    }

    public int getSourceST() {
        return sourceST;
    }

    public void setSourceST(int aSourceST) {
        this.sourceST = aSourceST;
    }

    public int getRecipientST() {
        return recipientST;
    }

    public void setRecipientST(int aRecipientST) {
        this.recipientST = aRecipientST;
    }

    public List<SubRecord> getSubRecords() {
        return subRecords;
    }
}
