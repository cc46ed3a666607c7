/*
 * Reads the time, position, speed and course of an RMC message into the packet and sets validity
 * from the status letter. The whole message must match the pattern. On a failed match, or on a
 * number or date that will not parse, it returns false, though fields set before the failure stay
 * on the packet.
 */
package com.ralledor.sensors.positioning.utils.nmea;

import com.ralledor.sensors.arithmetic.CoordConverter;
import com.ralledor.sensors.arithmetic.SpeedConverter;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NMEA RMC message: ",hhmmss[.ss],A|V,DDMM.MMMM,N|S,DDDMM.MMMM,E|W,knots,course,ddmmyy" and
 * optional further fields. Time is UTC; A marks a valid fix.
 */
public class RMCParser implements NmeaParser {

    protected static final Pattern RMC = Pattern.compile(",(?<time>[0-9]{6})(\\.[0-9]*)?,(?<status>[AV]),(?<lat>[0-9.]+),(?<ns>[NS]),(?<lon>[0-9.]+),(?<ew>[EW]),(?<speed>[0-9.]*),(?<course>[0-9.]*),(?<date>[0-9]{6})(,.*)?");

    @Override
    public boolean parseMessage(String aInfo, PositioningPacket aPacket) {
        Matcher rmc = RMC.matcher(aInfo);
        if (!rmc.matches()) {
            return false;
        }
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe; the date
            // group comes before the time group to follow this pattern.
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            aPacket.setTime(format.parse(rmc.group("date") + rmc.group("time")));
            float lat = CoordConverter.converCoord2Float(Float.valueOf(rmc.group("lat")));
            float lon = CoordConverter.converCoord2Float(Float.valueOf(rmc.group("lon")));
            // Southern latitudes and western longitudes become negative.
            aPacket.setLatitude(rmc.group("ns").equals("S") ? -lat : lat);
            aPacket.setLongtitude(rmc.group("ew").equals("W") ? -lon : lon);
            // An empty speed or course leaves the packet's earlier value in place.
            if (!rmc.group("speed").isEmpty()) {
                aPacket.setSpeed(SpeedConverter.convertKnotphToKmpH(Float.parseFloat(rmc.group("speed"))));
            }
            if (!rmc.group("course").isEmpty()) {
                aPacket.setAzimuth(Float.parseFloat(rmc.group("course")));
            }
        } catch (ParseException | NumberFormatException ex) {
            return false;
        }
        aPacket.setValidity(rmc.group("status").equals("A"));
        return true;
    }
}
