/*
 * Builds the four-byte reply body from an AmwellResponse, fills its checksum byte in place,
 * prefixes the header, the reply type and the length, and writes the result as one buffer.
 */
package com.ralledor.sensors.positioning.amwell;

import com.ralledor.sensors.arithmetic.CrcCalculator;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes an AmwellResponse as a frame: 0x2929, type, length, the answered packet's CRC and type,
 * checksum, 0x0D.
 */
public class AmwellEncoder extends ProtocolEncoderAdapter
{

    @Override
    public void encode (IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception
    {
        // Any other message type fails this cast with ClassCastException.
        AmwellResponse data = (AmwellResponse) o;
        byte[] body = {data.getReceivedPacketCRC(), data.getReceivedPacketType(), 0, 0x0D};
        // amwellCRC runs over the array while the checksum slot is still 0.
        body[2] = CrcCalculator.amwellCRC(body);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The length high byte is always 0 and the low byte is 4, which makes a nine-byte frame.
        output.write(new byte[] {0x29, 0x29, data.getType(), 0, (byte) body.length});
        output.write(body);
        peo.write(IoBuffer.wrap(output.toByteArray()));
    }

}
