/*
 * Encodes each outgoing String, such as the replies set by ShtrihDecoder and ShtrihHandler, as
 * US-ASCII bytes in one IoBuffer.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import static com.ralledor.sensors.positioning.shtrihtaho.ShtrihConstants.SHTRIX_CHARSET;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ShtrihEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        assert (o instanceof String);
        // The assert runs only when assertions are enabled; a non-String still fails here with a
        // ClassCastException.
        String data = (String) o;
        peo.write(IoBuffer.wrap(data.getBytes(SHTRIX_CHARSET)));
    }
}
