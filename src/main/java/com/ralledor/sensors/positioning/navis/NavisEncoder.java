/*
 * Turns the acknowledgements written by NavisHandler into bytes. An Integer record count becomes
 * one byte followed by "*<A", a Long record number becomes one byte followed by "*<T", and a
 * String becomes its US-ASCII bytes. Any other object writes nothing.
 */
package com.ralledor.sensors.positioning.navis;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class NavisEncoder extends ProtocolEncoderAdapter{
    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        if (o instanceof Integer) {
            assert o instanceof Integer;
            int data = (Integer) o;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a count of 300 goes
            // out as 44.
            output.write(data);
            output.write(NavisConstants.TELEMETRIK_ARRAY_ANSWER.getBytes(NavisConstants.NAVIS_CHARSET));
            peo.write(IoBuffer.wrap(output.toByteArray()));
        } 
        if (o instanceof Long) {
            assert o instanceof Long;
            long data = (Long) o;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Only the low 8 bits of the record number are sent, so 0x1234 goes out as 0x34.
            output.write((int)data);
            output.write(NavisConstants.TELEMETRIK_ANSWER.getBytes(NavisConstants.NAVIS_CHARSET));
            peo.write(IoBuffer.wrap(output.toByteArray()));
        }
        if (o instanceof String) {
            assert o instanceof String;
            String data = (String) o;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(data.getBytes(NavisConstants.NAVIS_CHARSET));
            peo.write(IoBuffer.wrap(output.toByteArray()));
        }
    }
}
