package com.ralledor.sensors.retranslate.wialonips.shortdata;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.wialonips.WialonIPSUtils;
import com.ralledor.sensors.retranslate.wialonips.WialonIPSServiceEncoder;

/**
 * Same login and order as WialonIPSServiceEncoder, but each packet goes out as a "#SD#" line.
 */
public class WialonIPSServiceEncoderShort extends WialonIPSServiceEncoder {

    @Override
    protected String getDataLine(PositioningPacket aPacket) {
        // A short data line has no hdop, inputs, outputs, adc or params, so those values are not
        // sent.
        return "#" + WialonIPSUtils.TYPE_SHORT_DATA + "#" + getShortFields(aPacket);
    }
}
