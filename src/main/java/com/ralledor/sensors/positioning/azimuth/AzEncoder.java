/*
 * Turns the confirmation string that AzDecoder writes and AzHandler sends back into bytes; any
 * object other than a String fails the cast.
 */
package com.ralledor.sensors.positioning.azimuth;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes the confirmation text as US-ASCII.
 */
public class AzEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        String data = (String) o;
        peo.write(IoBuffer.wrap(data.getBytes(AzUtils.AZIMUTH_CHARSET)));
    }
}
