/*
 * Shared text constants for the Shtrih-Tacho exchange: the US-ASCII charset, CRLF line ends,
 * whole-line patterns for the "$ATN" authorization line and the "$<end>" terminator, and reply
 * templates.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import java.util.regex.Pattern;

/**
 * Константы протокола Штрих-Тахо
 */
public class ShtrihConstants {

    public final static String CRLF = "\r\n";
    public final static String SHTRIX_CHARSET = "US-ASCII";
    protected final static String HEADER_PATTERN_SECOND = "\\$ATN.*";
    protected final static Pattern HEADER_SECOND_COMPILE = Pattern.compile(HEADER_PATTERN_SECOND);
    protected final static String END_PATTERN = "\\$\\<end\\>.*";
    protected final static Pattern END_COMPILE = Pattern.compile(END_PATTERN);
    protected static final String SERVER_ID = "13224765043726AR";
    protected final static String PACKET_RESPONCE = "$RCD<end>" + CRLF;
    /**
     * The %s takes SERVER_ID; the result is checksummed and put into AUTH_RESPONCE, whose second
     * %s holds that checksum in hex.
     */
    protected final static String AUTH_RESPONCE_HEADER = "ACS,%s,3600,30,10";
    protected final static String AUTH_RESPONCE = "$%s*%s" + CRLF + "$<end>" + CRLF;
    public final static String ANSWER = "answer";
    public final static String MESSAGE_CAPTION = "Сообщение!";
    public final static String MESSAGE_PATTERN = "MSG,'%s','%s'";
}
