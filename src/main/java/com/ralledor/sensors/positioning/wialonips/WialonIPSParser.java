/*
 * Holds the constants Wialon IPS parsers share: the field names double as the named regex groups
 * WialonIPSShortParser reads, and the hemisphere symbols and GMT zone guide coordinate signs and
 * timestamps.
 */
package com.ralledor.sensors.positioning.wialonips;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

public interface WialonIPSParser {

    public static final String TIMEZONE = "GMT-0";
    public static final String PACKET_NORTH_SYMBOL = "N";
    public static final String PACKET_SOUTH_SYMBOL = "S";
    public static final String PACKET_EAST_SYMBOL = "E";
    public static final String PACKET_WEST_SYMBOL = "W";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String LATITUDE = "lat";
    public static final String LAT_NS = "ns";
    public static final String LONGITUDE = "long";
    public static final String LONG_EW = "ew";
    public static final String SPEED = "spd";
    public static final String COURSE = "course";
    public static final String HEIGHT = "height";
    public static final String SATTELITES = "sats";

    /**
     * Fills aPacket from one message body and returns the reply to send back; the short-data
     * parser throws NotAllBytesException when the body does not match its pattern.
     */
    public String parseMessage(String aInfo, PositioningPacket aPacket) throws NotAllBytesException;
}
