package com.ralledor.sensors.positioning.wialonips;

import com.ralledor.sensors.arithmetic.CoordConverter;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the body of a short data ("SD") packet. Every failure marks the packet invalid and
 * returns its answer code. A body that does not match the whole pattern throws
 * NotAllBytesException instead.
 */
public class WialonIPSShortParser implements WialonIPSParser {

    /**
     * Answer codes sent after "#ASD#", e.g. "#ASD#1" on success.
     */
    protected static final String PACK_STRUCT_ERR = "-1"; // data structure not supported
    protected static final String PACK_INCORRECT_TIME = "0";// time is incorrect
    protected static final String PACK_SUCCESSFULL_REG = "1"; // successfully registered
    protected static final String PACK_ERROR_GETTING_COORDS = "10"; // Error in coords getting
    protected static final String PACK_ERROR_GETTING_SPD_HEIGHT_COURSE = "11"; // error in getting spd or height or course in format is different from specified
    protected static final String PACK_ERROR_SATTELITES = "12"; // error in getting sat
    /*
     * SHORT data packet regexp
     * date;time;lat;lat_dir;long;long_dir;speed;course;alt;sats
     * date - ddmmyy
     * time - hhmmss
     * lat - lat in format DDDMM.MMMM, for example 10922.5894 (degrees, minature and fraction of minature)
     * lat_dir - N/S,  lat_dir
     * long - long in format DDDMM.MMMM, for example 10922.5894 (degrees, minature and fraction of minature)
     * long_dir - E/W,  long_dir
     * speed - current speed in km/h or 'NA' if can not be calculated or undefined
     * course - current heading degree of movement 0-360 or 'NA' if can not be calculated or undefined
     * alt - height above from the sea level or 'NA' if can not be calculated or undefined
     * sats - number of visible or used(if possible) satellites or 'NA' if can not be calculated or undefined, detected by GPS(GLONASS or other)
     */
    protected final static String SHORT_DATA_PACK = "(?<date>[0-9]{6});(?<time>[0-9]{6});(?<lat>[0-9.]{0,10});(?<ns>[NS]{1});(?<long>[0-9.]{0,10});(?<ew>[EW]{1});(?<spd>[0-9NA]*);(?<course>[0-9NA]*);(?<height>[0-9NA]*);(?<sats>[\\-0-9NA]*)";
    /**
     * Compiled once and shared. A Pattern is immutable and can be used by many threads; each call
     * gets its own Matcher.
     */
    protected static Pattern PATTERN_COMPILLED = Pattern.compile(SHORT_DATA_PACK);

    @Override
    public String parseMessage(String aInfo, PositioningPacket aPacket) throws NotAllBytesException {
        Matcher pkg = PATTERN_COMPILLED.matcher(aInfo);
        // matches() needs the whole body to fit. Latitude and longitude may be empty, and speed,
        // course, height and sats may be empty, "NA" or digits.
        if (pkg.matches()) {
            try {
                // The calendar starts at the current instant. Only the fields parsed below
                // overwrite it, so date must be applied before time and before the instant is
                // stored.
                Calendar innerTime = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE));
                // The pattern only lets six digits through here, so this never sees "NA" or an
                // empty value.
                if (!pkg.group(DATE).isEmpty() && !WialonIPSUtils.parseDate(pkg.group(DATE), innerTime)) {
                    aPacket.setValidity(false);
                    return WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, PACK_INCORRECT_TIME);
                }
                if (!pkg.group(TIME).isEmpty()) {
                    if (!WialonIPSUtils.parseTime(pkg.group(TIME), innerTime)) {
                        aPacket.setValidity(false);
                        return WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, PACK_INCORRECT_TIME);
                    } else {
                        aPacket.setTime(innerTime.getTime());
                    }
                }
                if (!pkg.group(LATITUDE).isEmpty()) {
                    try {
                        // A value such as "1.2.3" passes the pattern but fails Double.valueOf and
                        // yields code 10.
                        aPacket.setLatitude(CoordConverter.converCoord2Float(Double.valueOf(pkg.group(LATITUDE))));
                    } catch (NumberFormatException ex) {
                        aPacket.setValidity(false);
                        return WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, PACK_ERROR_GETTING_COORDS);
                    }
                }
                // The sign is applied after conversion. If latitude was empty, this negates
                // whatever latitude the packet already held.
                if (!pkg.group(LAT_NS).isEmpty() && (pkg.group(LAT_NS).equals(PACKET_SOUTH_SYMBOL))) {
                    aPacket.setLatitude(aPacket.getLatitude() * -1);
                }
                if (!pkg.group(LONGITUDE).isEmpty()) {
                    try {
                        aPacket.setLongtitude(CoordConverter.converCoord2Float(Double.valueOf(pkg.group(LONGITUDE))));
                    } catch (NumberFormatException ex) {
                        aPacket.setValidity(false);
                        return WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, PACK_ERROR_GETTING_COORDS);
                    }
                }
                // Same rule as for latitude: West negates the converted longitude.
                if (!pkg.group(LONG_EW).isEmpty() && (pkg.group(LONG_EW).equals(PACKET_WEST_SYMBOL))) {
                    aPacket.setLongtitude(aPacket.getLongtitude() * -1);
                }
                // "NA" and mixes like "N5" become 0, so 0 also stands for "unknown".
                if (!pkg.group(SPEED).isEmpty()) {
                    aPacket.setSpeed(WialonIPSUtils.getIntNA(pkg.group(SPEED)));
                }
                if (!pkg.group(COURSE).isEmpty()) {
                    aPacket.setAzimuth(WialonIPSUtils.getIntNA(pkg.group(COURSE)));
                }
                if (!pkg.group(HEIGHT).isEmpty()) {
                    aPacket.setAltitude(WialonIPSUtils.getIntNA(pkg.group(HEIGHT)));
                }
                // The pattern allows a minus sign, so "-1" is stored as -1.
                if (!pkg.group(SATTELITES).isEmpty()) {
                    aPacket.setSattelitesCount(WialonIPSUtils.getIntNA(pkg.group(SATTELITES)));
                }
            } catch (Exception ex) {
                aPacket.setValidity(false);
                return WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, PACK_STRUCT_ERR);
            }
            // Validity becomes true only when every present field was accepted.
            aPacket.setValidity(true);
            return WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, PACK_SUCCESSFULL_REG);
        }
        throw new NotAllBytesException();
    }
}
