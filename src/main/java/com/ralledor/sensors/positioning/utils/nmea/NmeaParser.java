package com.ralledor.sensors.positioning.utils.nmea;

import com.ralledor.sensors.positioning.PositioningPacket;

/**
 * Fills a packet from the message of one NMEA-style line: the text from its first comma, without
 * the checksum. Returns false when the message does not have the parser's form.
 */
public interface NmeaParser {

    /**
     * A false result can still leave fields set. RMCParser sets the time before it can fail on a
     * coordinate.
     */
    public boolean parseMessage(String aInfo, PositioningPacket aPacket);
}
