package com.ralledor.sensors.teplocom;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;

/**
 * Sends 0xFF bytes before each outgoing frame and passes incoming bytes unchanged. The new request
 * keeps the original write future, which the encoder awaits, and the empty buffers the codec
 * filter writes after a message are passed on as they are.
 */
public class FFPrependerIoFilter extends IoFilterAdapter {

    /**
     * Two 0xFF bytes go before each frame.
     */
    private static final int FF_COUNT = 2;

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        Object message = writeRequest.getMessage();
        // Other messages and empty buffers pass through unchanged. Prepending to the empty buffers
        // would send stray 0xFF bytes after each message.
        if (!(message instanceof IoBuffer) || !((IoBuffer) message).hasRemaining()) {
            nextFilter.filterWrite(session, writeRequest);
            return;
        }
        IoBuffer frame = (IoBuffer) message;
        // A heap buffer sized exactly for the prefix plus the frame.
        IoBuffer prepended = IoBuffer.allocate(FF_COUNT + frame.remaining(), false);
        for (int i = 0; i < FF_COUNT; i++) {
            prepended.put((byte) 0xff);
        }
        prepended.put(frame);
        // Flip so the next filter reads from the first 0xFF.
        prepended.flip();
        // Keeping the original future lets whoever waits on the write see it complete.
        nextFilter.filterWrite(session, new DefaultWriteRequest(prepended, writeRequest.getFuture(), writeRequest.getDestination()));
    }
}
