package com.ralledor.sensors.positioning.egts;

import com.ralledor.sensors.positioning.PositioningPacket;

import org.apache.mina.core.session.IoSession;

/**
 * EGTS state kept on a session: packet and record counters, the authorization flag, and the last
 * packet written with its resend attempts.
 */
public class SessionUtils {

    private static final String PACKET_ID = "egtsPacketId";
    private static final String RECORD_ID = "egtsRecordId";
    private static final String AUTHORIZED = "egtsAuthorized";
    private static final String PACKET = "egtsPacket";
    private static final String RESEND_ATTEMPT = "egtsResendAttempt";

    /**
     * Two-byte counters: 0xFFFF is followed by 0.
     */
    private static synchronized int next(IoSession aSession, String aKey, int aFirst) {
        // The class-wide lock makes the read and the set one step, and it serializes the counters
        // of all sessions together.
        Integer last = (Integer) aSession.getAttribute(aKey);
        // The first call returns aFirst unchanged. After that, 0xFFFF + 1 masks to 0.
        int next = (last == null) ? aFirst : (last + 1) & 0xFFFF;
        aSession.setAttribute(aKey, next);
        return next;
    }

    public static int getNextPacketID(IoSession aSession) {
        return next(aSession, PACKET_ID, 0);
    }

    public static int getNextRecordID(IoSession aSession) {
        return next(aSession, RECORD_ID, 0);
    }

    /**
     * The next getNextPacketID returns (aPacketID + 1) & 0xFFFF.
     */
    public static void setPacketID(IoSession aSession, int aPacketID) {
        aSession.setAttribute(PACKET_ID, aPacketID);
    }

    public static boolean isAuthorized(IoSession aSession) {
        // A missing attribute counts as not authorized.
        return Boolean.TRUE.equals(aSession.getAttribute(AUTHORIZED));
    }

    public static void setAuthorized(IoSession aSession, boolean aAuthorized) {
        aSession.setAttribute(AUTHORIZED, aAuthorized);
    }

    /**
     * A packet other than the one stored starts its resend attempts again.
     */
    public static void setPacket(IoSession aSession, PositioningPacket aPacket) {
        // setAttribute returns the previous value, compared here by identity. Storing the same
        // object keeps the count; any other object, even an equal one, resets it.
        if (aSession.setAttribute(PACKET, aPacket) != aPacket) {
            aSession.removeAttribute(RESEND_ATTEMPT);
        }
    }

    public static PositioningPacket getPacket(IoSession aSession) {
        return (PositioningPacket) aSession.getAttribute(PACKET);
    }

    public static int getNextResendAttemptNumber(IoSession aSession) {
        // After a reset the first attempt is numbered 1.
        return next(aSession, RESEND_ATTEMPT, 1);
    }
}
