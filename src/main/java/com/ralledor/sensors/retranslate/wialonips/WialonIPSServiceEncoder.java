/*
 * Keeps each session's login state in two attributes shared with WialonIPSServiceHandler: a deque
 * of held packets, whose creation marks that the login line was sent, and an authorized flag that
 * the handler sets. encode and the handler's drain both lock the deque. A packet is therefore
 * either written directly after authorization or queued before it and later written again through
 * the session, and none is lost between the two.
 */
package com.ralledor.sensors.retranslate.wialonips;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.wialonips.WialonIPSUtils;
import com.ralledor.sensors.retranslate.RetranslateIoHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes packets to a Wialon IPS server. The first packet of a session sends the login line
 * "#L#imei;password"; packets are held until WialonIPSServiceHandler gets "#AL#1" and then go out
 * as "#D#" lines.
 */
public class WialonIPSServiceEncoder extends ProtocolEncoderAdapter {

    /**
     * The packets waiting for the login answer; also the lock of the session's login state.
     */
    public static final String HELD_ATTRIBUTE = "wialon-held";
    /**
     * Present once the server has accepted the login; only its presence is checked.
     */
    public static final String AUTHORIZED_ATTRIBUTE = "wialon-authorized";
    protected static final String LINE_END = "\r\n";

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        PositioningPacket packet = (PositioningPacket) message;
        Deque<PositioningPacket> fresh = new ArrayDeque<>();
        // Atomic, so only the first packet of a session creates the deque and sends the login line
        // with its own IMEI.
        Object old = session.setAttributeIfAbsent(HELD_ATTRIBUTE, fresh);
        Deque<PositioningPacket> held = (old == null) ? fresh : (Deque<PositioningPacket>) old;
        synchronized (held) {
            if (old == null) {
                // A null or empty password is replaced by WialonIPSUtils.NA after the semicolon.
                String password = ((RetranslateIoHandler) session.getHandler()).getPassword();
                write(out, "#" + WialonIPSUtils.TYPE_LOGIN + "#" + packet.getImei() + ";"
                        + (((password == null) || password.isEmpty()) ? WialonIPSUtils.NA : password));
            }
            if (session.containsAttribute(AUTHORIZED_ATTRIBUTE)) {
                write(out, getDataLine(packet));
            } else {
                held.add(packet);
            }
        }
    }

    /**
     * "#D#" with the short data fields, then hdop, inputs, outputs, adc, ibutton and params.
     */
    protected String getDataLine(PositioningPacket aPacket) {
        DecimalFormat format = new DecimalFormat(WialonIPSUtils.FORMAT, DecimalFormatSymbols.getInstance(Locale.ROOT));
        StringJoiner adc = new StringJoiner(",");
        // TreeMap sorts by input index, so {2=1.5, 1=0.25} gives the adc values in the order 1, 2,
        // whatever the source map's order is.
        for (Float value : new TreeMap<>(aPacket.getAnalogIns()).values()) {
            adc.add(format.format(value));
        }
        StringJoiner params = new StringJoiner(",");
        for (Map.Entry<Integer, Integer> entry : new TreeMap<>(aPacket.getImpulseIns()).entrySet()) {
            // Impulse index 1 with count 42 becomes "impulse1:1:42"; all impulse params come
            // before the CAN params.
            params.add("impulse" + entry.getKey() + ":1:" + entry.getValue());
        }
        for (Map.Entry<Integer, Long> entry : new TreeMap<>(aPacket.getCanIns()).entrySet()) {
            params.add("can" + entry.getKey() + ":1:" + entry.getValue());
        }
        // ibutton is always NA; an empty adc or params list also becomes NA, so no field is left
        // blank.
        return "#" + WialonIPSUtils.TYPE_DATA + "#" + getShortFields(aPacket)
                + ";" + ((aPacket.getHdop() == null) ? WialonIPSUtils.NA : format.format(aPacket.getHdop()))
                + ";" + getBits(aPacket.getDiscretteIns()) + ";" + getBits(aPacket.getDiscretteOuts())
                + ";" + ((adc.length() == 0) ? WialonIPSUtils.NA : adc) + ";" + WialonIPSUtils.NA
                + ";" + ((params.length() == 0) ? WialonIPSUtils.NA : params);
    }

    /**
     * date;time;lat;N|S;lon;E|W;speed;course;height;sats, time in UTC, coordinates as DDMM.MMMM.
     */
    protected static String getShortFields(PositioningPacket aPacket) {
        String dateTime = WialonIPSUtils.NA + ";" + WialonIPSUtils.NA;
        if (aPacket.getTime() != null) {
            // A time of 1 March 2024 10:05:09 UTC gives "010324;100509".
            SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTime = format.format(aPacket.getTime());
        }
        // The sign goes into the hemisphere letter. getCoord gets the absolute value, with 2
        // degree digits for latitude and 3 for longitude.
        return dateTime + ";" + getCoord(aPacket.getLatitude(), 2) + ";" + ((aPacket.getLatitude() < 0) ? "S" : "N")
                + ";" + getCoord(aPacket.getLongtitude(), 3) + ";" + ((aPacket.getLongtitude() < 0) ? "W" : "E")
                + ";" + Math.round(aPacket.getSpeed()) + ";" + Math.round(aPacket.getAzimuth())
                + ";" + ((aPacket.getAltitude() == null) ? WialonIPSUtils.NA : String.valueOf(Math.round(aPacket.getAltitude())))
                + ";" + aPacket.getSattelitesCount();
    }

    private static String getCoord(float aDegrees, int aDegreeDigits) {
        // Rounding once to whole ten-thousandths of a minute keeps the minutes below 60. For
        // example, 55.75 gives 33450000, which is 55 degrees with 450000 left over, so the result
        // is "5545.0000"; longitude 37.616665 gives "03736.9999".
        long tenThousandthsOfMinute = Math.round(Math.abs((double) aDegrees) * 60 * 10000);
        return String.format(Locale.ROOT, "%0" + aDegreeDigits + "d%07.4f", tenThousandthsOfMinute / 600000, (tenThousandthsOfMinute % 600000) / 10000.0);
    }

    /**
     * An empty map gives NA, while a map whose entries are all false gives "0"; {0=true, 1=false,
     * 3=true} gives 1|8 = 9.
     */
    private static String getBits(Map<Integer, Boolean> aValues) {
        if (aValues.isEmpty()) {
            return WialonIPSUtils.NA;
        }
        long bits = 0;
        for (Map.Entry<Integer, Boolean> entry : aValues.entrySet()) {
            if (entry.getValue()) {
                // The shift uses the key modulo 64, so only keys 0-63 get a bit of their own.
                bits |= 1L << entry.getKey();
            }
        }
        return String.valueOf(bits);
    }

    protected static void write(ProtocolEncoderOutput aOut, String aLine) throws Exception {
        aOut.write(IoBuffer.wrap((aLine + LINE_END).getBytes(WialonIPSUtils.LELL_CHARSET)));
    }
}
