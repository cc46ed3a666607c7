/*
 * Writes byte arrays, such as the 3-byte acknowledgements from GalileoHandler, to the session
 * unchanged; any other message object produces no output.
 */
package com.ralledor.sensors.positioning.galileo;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class GalileoEncoder extends ProtocolEncoderAdapter
{

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception
    {
        if (o instanceof byte[]) {
            assert (o instanceof byte[]);
            byte[] data = (byte[])o;
            // Passing the data through a ByteArrayOutputStream means the wrapped buffer holds a
            // copy rather than the caller's array.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(data);
            peo.write(IoBuffer.wrap(output.toByteArray()));
        }
    }

}
