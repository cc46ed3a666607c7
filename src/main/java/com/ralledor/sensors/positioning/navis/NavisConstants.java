/*
 * Shared Navis protocol constants: the header framing and preamble checked by NavisDecoder, the
 * three-character ASCII message tags and their answers, session attribute keys, and the model
 * codes NavisFactory switches on.
 */
package com.ralledor.sensors.positioning.navis;

public class NavisConstants {
    /**
     * 15 header bytes, preamble included, followed by one XOR checksum byte.
     */
    public static final int     HEADER_SIZE = 16;   // заголовок пакета - в навис-терминалах всегда 16 байт 

    public static final String  PREAMBULE = "@NTC"; // строка преамбулы
    public static final String  NAVIS_CHARSET = "US-ASCII";

    /**
     * These keys match the literal session attribute names used by NavisDecoder and NavisHandler.
     */
    public static final String  SESSION_RECORD_NUM = "event"; 
    public static final String  SESSION_SIZE = "size"; 

    public static final String  ID_MSG = "*>S"; 
    public static final String  ID_ANSWER = "*<S"; 
    
    public static final String  TELEMETRIK_MSG = "*>T";
    public static final String  TELEMETRIK_ANSWER = "*<T";
    public static final String  TELEMETRIK_ARRAY_MSG = "*>A";
    public static final String  TELEMETRIK_ARRAY_ANSWER = "*<A";

    public static final String TIMEZONE = "GMT-0";
    
    public static final int  YEAR_PLUS = 2000;

    public static final byte    BIT_MASK = 1;
    public static final byte    SAT_SHIFT = 2;
    
    /**
     * Model codes read from the first byte of each record, or from the second byte when the first
     * is zero.
     */
    public static final byte S_2100 = 1;
    public static final byte S_2110 = 2;
    public static final byte E_1115 = 3;
    public static final byte E_1120 = 4;
    public static final byte S_2115 = 5;
    
    public static final byte S_2114 = 21;
    public static final byte S_2117 = 37;



}
