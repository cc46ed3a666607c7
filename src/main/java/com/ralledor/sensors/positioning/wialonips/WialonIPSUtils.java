/*
 * Static helpers for the Wialon IPS text protocol: getTypeAndMsg splits a raw "#type#body" line,
 * parseDate and parseTime write onto one shared Calendar, getIntNA reads numeric fields that may
 * hold NA, and generateAnswer builds the reply. WialonIPSShortParser calls parseDate before
 * parseTime on the same Calendar, so both halves land in one timestamp.
 */
package com.ralledor.sensors.positioning.wialonips;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WialonIPSUtils {

    public static final String LELL_CHARSET = "US-ASCII";
    public static final String ANSWER_ATTRIBUTE = "answer";
    protected static final String TYPE = "TP";
    protected static final String MESSAGE = "msg";
    public static final String TYPE_LOGIN = "L";
    public static final String TYPE_DATA = "D";
    public static final String TYPE_PING = "P";
    public static final String TYPE_SHORT_DATA = "SD";
    public static final String TYPE_BLACKBOX = "B";
    public static final String TYPE_MESSAGE = "M";
    public static final String TYPE_PHOTO = "I";
    public static final String FORMAT = "####0.0###";
    public static String NA = "NA";
    /*
     * Common packet format regexp
     * Structure: #<type>#<message>
     */
    protected final static String COMMON_PATTERN = "#(?<" + TYPE + ">[A-Z]{1,2})#(?<" + MESSAGE + ">.*)$";
    /*
     * Common packet format compilled regexp
     */
    protected static Pattern PACK_COMMON_COMPILLED = Pattern.compile(COMMON_PATTERN);

    /**
     * Stores the one- or two-capital-letter type under key TP and everything after the second '#'
     * under msg, so "#SD#x" gives TP=SD and msg=x; on no match the map is left untouched and false
     * is returned.
     */
    public static boolean getTypeAndMsg(String aInfo, Map<String, String> aPack) {
        Matcher pkg = PACK_COMMON_COMPILLED.matcher(aInfo);
        try {
            if (pkg.matches()) {
                String type = pkg.group(TYPE);
                String body = pkg.group(MESSAGE);
                aPack.put(TYPE, type);
                aPack.put(MESSAGE, body);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Writes hhmmss onto aCal, so "134502" sets 13:45:02, or copies the current GMT hour, minute
     * and second when the value is NA; milliseconds are zeroed. Returns false on non-digits or
     * fewer than six characters, but out-of-range values such as hour 25 are not rejected here.
     */
    public static boolean parseTime(String aInfo, Calendar aCal) {
        try {
            if (NA.equals(aInfo)) {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone(WialonIPSParser.TIMEZONE));
                aCal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                aCal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                aCal.set(Calendar.SECOND, now.get(Calendar.SECOND));
            } else {
                aCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(aInfo.substring(0, 2)));
                aCal.set(Calendar.MINUTE, Integer.parseInt(aInfo.substring(2, 4)));
                aCal.set(Calendar.SECOND, Integer.parseInt(aInfo.substring(4, 6)));
            }
            aCal.set(Calendar.MILLISECOND, 0);
            aCal.set(Calendar.MILLISECOND, 0);
            return true;
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            return false;
        }
    }

    /**
     * Writes ddmmyy onto aCal, subtracting one from the month because Calendar months start at
     * zero (03 becomes 2) and adding 2000 to yy, so only years 2000 to 2099 are reachable; NA
     * copies the current GMT day, month and year.
     */
    public static boolean parseDate(String aInfo, Calendar aCal) {
        try {
            if (NA.equals(aInfo)) {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone(WialonIPSParser.TIMEZONE));
                aCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                aCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
                aCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
            } else {
                aCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(aInfo.substring(0, 2)));
                aCal.set(Calendar.MONTH, Integer.parseInt(aInfo.substring(2, 4)) - 1);
                aCal.set(Calendar.YEAR, 2000 + Integer.parseInt(aInfo.substring(4, 6)));
            }
            return true;
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            return false;
        }
    }

    /**
     * Truncates through float parsing, so "12.7" yields 12; NA and unparseable text both yield 0,
     * which cannot be told apart from a real zero. A null argument throws.
     */
    public static int getIntNA(String aInfo) {
        int result = 0;
        if (aInfo.equals(NA)) {
            return 0;
        }
        try {
            result = (int) Float.parseFloat(aInfo);
        } catch (NumberFormatException ex) {
            return 0;
        }
        return result;
    }

    public static boolean checkNA(String aInfo) {
        return NA.equals(aInfo);
    }

    /**
     * For type SD and code 1 the reply is "#ASD#1".
     */
    public static String generateAnswer(String aType, String aAnsCode) {
        String answer = "#";
        answer += "A";
        answer += aType;
        answer += "#";
        answer += aAnsCode;
        return answer;
    }
}
