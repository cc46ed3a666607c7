/*
 * encode leaves the output untouched, so any object written to a session with this encoder
 * produces no bytes.
 */
package com.ralledor.sensors.positioning.soap;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class SoapEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        // Ответы не кодируются
    }
}
