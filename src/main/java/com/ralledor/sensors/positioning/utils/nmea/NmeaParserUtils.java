package com.ralledor.sensors.positioning.utils.nmea;

import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits lines of the form "$&lt;MNEMONIC&gt;,&lt;message&gt;[*hh]" and checks their checksum.
 */
public class NmeaParserUtils {

    protected static final String MSG = "msg";
    protected static final String CHARSET = "US-ASCII";
    /**
     * The mnemonic stops at the first comma, so msg keeps that comma, and a line with no comma
     * after "$" does not match. crc takes everything after the first "*", so its form is checked
     * on its own.
     */
    protected static final Pattern PACKET = Pattern.compile("\\$[^,*]*(?<msg>,[^*]*)(\\*(?<crc>.*))?");

    /**
     * XOR of the bytes of the text between "$" and "*".
     */
    public static int calcCrcNmeaMSG(String aMessage) throws UnsupportedEncodingException {
        byte[] bytes = aMessage.getBytes(CHARSET);
        return CrcCalculator.calcCrcSimpleXor(bytes, bytes.length);
    }

    /**
     * Puts the message of the line under "msg"; the checksum, if any, is not checked.
     */
    public static boolean parsePacket(String aLine, Map<String, String> aPack) {
        Matcher line = PACKET.matcher(aLine);
        if (!line.matches()) {
            return false;
        }
        aPack.put(MSG, line.group(MSG));
        return true;
    }

    /**
     * As parsePacket, for a line that must end in "*hh": false when the checksum is missing or
     * wrong, NotAllBytesException when the line ends inside its checksum (it was cut short).
     */
    public static boolean getFormatPacketAndCrc(String aLine, Map<String, String> aPack) throws UnsupportedEncodingException, NotAllBytesException {
        int star = aLine.lastIndexOf('*');
        // A star with fewer than two characters after it, as in "$GP,1*4", means the line ended in
        // the middle of its checksum.
        if (star >= 0 && aLine.length() < star + 3) {
            throw new NotAllBytesException();
        }
        Matcher line = PACKET.matcher(aLine);
        if (star < 0 || !line.matches() || !line.group("crc").matches("[0-9A-Fa-f]{2}")
                || Integer.parseInt(line.group("crc"), 16) != calcCrcNmeaMSG(aLine.substring(1, star))) {
            return false;
        }
        aPack.put(MSG, line.group(MSG));
        return true;
    }
}
