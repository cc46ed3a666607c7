package com.ralledor.sensors.retranslate.wialonips;

import com.ralledor.sensors.positioning.wialonips.WialonIPSUtils;

import java.nio.charset.Charset;

import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineDecoder;

/**
 * Splits the server's answers ("#AL#1", "#AD#1", "#ASD#1", "#AP#") into lines without their line
 * ends.
 */
public class WialonIPSServiceDecoder extends TextLineDecoder {

    public WialonIPSServiceDecoder() {
        // AUTO accepts CR, LF or CRLF as the line end.
        super(Charset.forName(WialonIPSUtils.LELL_CHARSET), LineDelimiter.AUTO);
    }
}
