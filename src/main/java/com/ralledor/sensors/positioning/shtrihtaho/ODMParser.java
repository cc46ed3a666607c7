/*
 * Reads an odometer value from a message body that is one comma followed by digits, such as
 * ",12345", and stores it in the packet divided by ten. ShtrihDecoder calls it on the fourth line
 * of a data group, after the earlier lines have filled the same PositioningPacket.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.utils.nmea.NmeaParser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ODMParser implements NmeaParser {

    protected static final String ODM = "odometr";
    /**
     * Used with matches(), so the whole body must be a comma and at least one digit; a sign, a
     * decimal point or any other text fails.
     */
    protected static final String ODM_PATTERN = ",(?" + "<" + ODM + ">[0-9]{1,})$";
    protected static Pattern PACK_COMPILLED = Pattern.compile(ODM_PATTERN);

    @Override
    public boolean parseMessage(String aInfo, PositioningPacket aPacket) {
        DecimalFormat flParser = new DecimalFormat();
        Matcher pkg = PACK_COMPILLED.matcher(aInfo);

        if (pkg.matches()) {
            // Парсится одометр
            if (!pkg.group(ODM).isEmpty()) {
                try {
                    // Integer division by ten drops the last digit: "12345" parses to 12345 and is
                    // stored as 1234.
                    aPacket.setOdometr(flParser.parse(pkg.group(ODM)).longValue() / 10);
                } catch (ParseException ex) {
                    // A parse failure is only logged, and the method still returns true with the
                    // odometer left unset.
                    Logger.getLogger(ODMParser.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
