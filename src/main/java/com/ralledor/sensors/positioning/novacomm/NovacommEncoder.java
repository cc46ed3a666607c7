/*
 * Turns the handler's replies into bytes: an Integer becomes four big-endian bytes, and any other
 * message is cast to Byte and sent as one byte.
 */
package com.ralledor.sensors.positioning.novacomm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class NovacommEncoder extends ProtocolEncoderAdapter{
    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        if(o instanceof Integer)
        {
            assert o instanceof Integer;
            int data = (Integer)o;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(output);
            // DataOutputStream writes the int big-endian, so a record count of 3 goes out as 00 00
            // 00 03.
            out.writeInt(data);
            peo.write(IoBuffer.wrap(output.toByteArray()));
        }
        else
        {
            // Byte replies are the login acknowledgements 0x01 or 0x00.
            assert o instanceof Byte;
            byte data = (Byte)o;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(data);
            peo.write(IoBuffer.wrap(output.toByteArray()));
        }
    }
}
