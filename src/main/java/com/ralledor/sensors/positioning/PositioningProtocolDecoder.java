package com.ralledor.sensors.positioning;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Base of the device decoders. A decoder returns false from tryDecode when the frame is not
 * complete yet; whatever it read is then given back, and the frame is tried again once more bytes
 * arrive. The position is kept as an int because the decoders use the buffer's own mark.
 */
public abstract class PositioningProtocolDecoder extends CumulativeProtocolDecoder {

    public abstract boolean tryDecode(IoSession aSession, IoBuffer aBuffer, ProtocolDecoderOutput aOutput) throws Exception;

    @Override
    protected boolean doDecode(IoSession aSession, IoBuffer aBuffer, ProtocolDecoderOutput aOutput) throws Exception {
        // The start is kept so that a frame which is not complete can be read again from its first
        // byte.
        int start = aBuffer.position();
        if (tryDecode(aSession, aBuffer, aOutput)) {
            // Reporting true without consuming anything would make CumulativeProtocolDecoder
            // throw; false waits for more bytes instead.
            return aBuffer.position() > start;
        }
        // Undoes any partial read, so no byte of an incomplete frame is lost.
        aBuffer.position(start);
        return false;
    }
}
