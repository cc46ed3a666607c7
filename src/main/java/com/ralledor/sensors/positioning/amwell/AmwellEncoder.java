package com.ralledor.sensors.positioning.amwell;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Sends an empty buffer for every message; the string is cast but its content is not written.
 */
public class AmwellEncoder extends ProtocolEncoderAdapter
{

    @Override
    public void encode (IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception
    {
        // The assert only runs when assertions are on; otherwise a non-string object fails at the
        // cast.
        assert (o instanceof String);
        String data = (String) o;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        peo.write(IoBuffer.wrap(output.toByteArray()));
    }

}
