/*
 * Casts each outgoing message to String, appends CRLF, encodes it with WialonIPSUtils.LELL_CHARSET
 * and writes it as one wrapped buffer; a non-String message fails with ClassCastException.
 */
package com.ralledor.sensors.positioning.wialonips;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes an answer as a US-ASCII line ending in CRLF.
 */
public class WialonIPSEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        String data = (String) o + "\r\n";
        peo.write(IoBuffer.wrap(data.getBytes(WialonIPSUtils.LELL_CHARSET)));
    }
}
