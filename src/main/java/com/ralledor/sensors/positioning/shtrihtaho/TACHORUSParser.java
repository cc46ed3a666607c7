/*
 * Parses the device ID message body, a comma followed by digits such as ",123456", into the
 * packet's IMEI and marks the packet not valid. ShtrihDecoder uses it on the first line of each
 * group, before any position data is parsed.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import com.ralledor.sensors.arithmetic.GenerateImeiFromId;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.utils.nmea.NmeaParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Парсер мнемоники TACHORUS с device ID
 *
 */
public class TACHORUSParser implements NmeaParser {

    protected static final String DEVICE_ID = "deviceId";
    protected static final String IMEI_LEAD_SIMBOL = "S";
    protected final static String TACHORUS_PATTERN = ",(?<" + DEVICE_ID + ">[0-9]{1,})$";
    protected static Pattern PACK_COMPILLED = Pattern.compile(TACHORUS_PATTERN);

    @Override
    public boolean parseMessage(String aInfo, PositioningPacket aPacket) {
        Matcher pkg = PACK_COMPILLED.matcher(aInfo);

        if (pkg.matches()) {
            // Парсится IMIE устройства
            if (!pkg.group(DEVICE_ID).isEmpty()) {
                // The digits are passed with length 15 and lead symbol "S" to
                // GenerateImeiFromId.appendLeadSymbol.
                String imei = GenerateImeiFromId.appendLeadSymbol(pkg.group(DEVICE_ID), 15, IMEI_LEAD_SIMBOL);
                aPacket.setImei(imei);
                aPacket.setValidity(false);
            }
            return true;
        } else {
            return false;
        }
    }
}
