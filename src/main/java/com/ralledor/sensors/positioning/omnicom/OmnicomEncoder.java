/*
 * Builds the server's replies with OmnicomUtils.generateAnswer for command codes the handler
 * passes on as Short values; codes without a case produce no output.
 */
package com.ralledor.sensors.positioning.omnicom;

import static com.ralledor.sensors.positioning.omnicom.OmnicomConstants.*;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class OmnicomEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        if (o instanceof Short) {
            assert o instanceof Short;
            short inCom = (short) o;
            int cmd = 0;
            switch (inCom) {
                case REG_TO_KC_REG_ID:
                    // Registration is answered with a data request whose argument is zero.
                    cmd = KC_TO_REG_DATA_REQUEST;
                    peo.write(IoBuffer.wrap(OmnicomUtils.generateAnswer(cmd, 0)));
                    break;
                case REG_TO_KC_ARCHIV_DATA:
                case REG_TO_KC_DATA_KEEP_SESSION:
                    cmd = KC_TO_REG_DEL_ARCH_REC;
                    long recNum;
                    // The decoder stores the number of each record in turn, so the delete reply
                    // names the last record of the frame.
                    recNum = (Long) is.getAttribute(OmnicomDecoder.RECORD_NUM);
                    peo.write(IoBuffer.wrap(OmnicomUtils.generateAnswer(cmd, (int) recNum)));
                    break;
            }
        }
    }
}
