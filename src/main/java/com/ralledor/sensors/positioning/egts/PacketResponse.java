/*
 * Holds the header fields and records of an EGTS response as plain settable state, with nothing
 * checked or derived here. Records sit in a LinkedHashMap keyed by the received record number, so
 * iteration follows insertion order. Putting a second record under a number already present
 * replaces the first but keeps its place in that order.
 */
package com.ralledor.sensors.positioning.egts;

import com.ralledor.sensors.positioning.egts.records.ServiceDataRecord;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An EGTS RESPONSE packet: the one the decoder answers a received packet with, or the one it
 * received, with a response record for each record, keyed by the received record number.
 */
public class PacketResponse {

    private int protocolVersion;
    private int securityKeyID;
    private int flags;
    private boolean needRoute;
    private int headerEncoding;
    private int confirmedPacketID;
    private int recipientAddress;
    private int peerAddress;
    private int timeToLive;
    /**
     * Stays 0 until setProcessResult is called, since no constructor sets it.
     */
    private int processResult;
    private final Map<Integer, ServiceDataRecord> records = new LinkedHashMap<>();

    public void setProtocolVersion(int aProtocolVersion) {
        this.protocolVersion = aProtocolVersion;
    }

    public void setSecurityKeyID(int aSecurityKeyID) {
        this.securityKeyID = aSecurityKeyID;
    }

    public void setFlags(int aFlags) {
        this.flags = aFlags;
    }

    public boolean isNeedRoute() {
        return needRoute;
    }

    public void setNeedRoute(boolean aNeedRoute) {
        this.needRoute = aNeedRoute;
    }

    public void setHeaderEncoding(int aHeaderEncoding) {
        this.headerEncoding = aHeaderEncoding;
    }

    public int getConfirmedPacketID() {
        return confirmedPacketID;
    }

    public void setConfirmedPacketID(int aConfirmedPacketID) {
        this.confirmedPacketID = aConfirmedPacketID;
    }

    public int getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(int aRecipientAddress) {
        this.recipientAddress = aRecipientAddress;
    }

    public int getPeerAddress() {
        return peerAddress;
    }

    public void setPeerAddress(int aPeerAddress) {
        this.peerAddress = aPeerAddress;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int aTimeToLive) {
        this.timeToLive = aTimeToLive;
    }

    public int getProcessResult() {
        return processResult;
    }

    public void setProcessResult(int aProcessResult) {
        this.processResult = aProcessResult;
    }

    /**
     * Returns the field itself rather than a copy, so records put through this map are the ones
     * this response carries.
     */
    public Map<Integer, ServiceDataRecord> getRecords() {
        return records;
    }
}
