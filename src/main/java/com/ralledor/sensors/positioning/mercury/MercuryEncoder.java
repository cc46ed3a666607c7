/*
 * Encoder whose encode writes nothing to the output, so any object passed to it produces no bytes.
 */
package com.ralledor.sensors.positioning.mercury;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MercuryEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
    }
}
