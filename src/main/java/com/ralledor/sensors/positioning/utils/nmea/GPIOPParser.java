/*
 * Turns an inputs/outputs message into discrete input and output maps. It returns false and leaves
 * the packet untouched when the text does not match.
 */
package com.ralledor.sensors.positioning.utils.nmea;

import com.ralledor.sensors.arithmetic.DigitalPorts;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inputs line: ",&lt;inputs&gt;,&lt;outputs&gt;", each a byte in hex whose bit i is discrete
 * input (output) i.
 */
public class GPIOPParser implements NmeaParser {

    protected static final Pattern GPIOP = Pattern.compile(",(?<ins>[0-9A-Fa-f]{1,2}),(?<outs>[0-9A-Fa-f]{1,2})");

    @Override
    public boolean parseMessage(String aInfo, PositioningPacket aPacket) {
        Matcher ports = GPIOP.matcher(aInfo);
        if (!ports.matches()) {
            return false;
        }
        // One or two hex digits fit in 8 bits, so the byte cast keeps every bit, e.g. "A5" gives
        // 165 and the byte -91.
        aPacket.getDiscretteIns().putAll(DigitalPorts.parseDiscrette((byte) Integer.parseInt(ports.group("ins"), 16)));
        aPacket.getDiscretteOuts().putAll(DigitalPorts.parseDiscrette((byte) Integer.parseInt(ports.group("outs"), 16)));
        return true;
    }
}
