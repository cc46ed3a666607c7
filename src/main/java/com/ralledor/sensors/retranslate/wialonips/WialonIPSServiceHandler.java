/*
 * Compares each trimmed line with answer prefixes built by WialonIPSUtils.generateAnswer with an
 * empty payload. A login answer whose remainder is "1" marks the session authorized and re-sends
 * the held packets through the session. Data and short-data answers that do not end in "#1" are
 * only logged, and any other line is ignored.
 */
package com.ralledor.sensors.retranslate.wialonips;

import com.ralledor.sensors.positioning.wialonips.WialonIPSUtils;
import com.ralledor.sensors.retranslate.RetranslateIoHandler;

import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;

/**
 * Reads the Wialon IPS server's answers: "#AL#1" lets the held packets go out, any other login
 * answer is logged and closes the session; refused data lines are logged.
 */
public class WialonIPSServiceHandler extends RetranslateIoHandler {

    private static final String ACCEPTED = "1";

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // Trimming drops stray whitespace so that the comparisons below match exactly.
        String answer = ((String) message).trim();
        String login = WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_LOGIN, "");
        if (answer.startsWith(login)) {
            if (ACCEPTED.equals(answer.substring(login.length()))) {
                // The encoder created this deque when it sent the login, before any answer could
                // arrive.
                Deque<?> held = (Deque<?>) session.getAttribute(WialonIPSServiceEncoder.HELD_ATTRIBUTE);
                synchronized (held) {
                    // The flag is set before draining and under the encoder's lock, so each
                    // re-written packet is encoded as a data line instead of being held again.
                    session.setAttribute(WialonIPSServiceEncoder.AUTHORIZED_ATTRIBUTE, true);
                    while (!held.isEmpty()) {
                        session.write(held.poll());
                    }
                }
            } else {
                Logger.getLogger(WialonIPSServiceHandler.class.getName()).log(Level.SEVERE, "Server {0}:{1} refused the login of session {2}: {3}", new Object[]{host, port, session.getAttribute("sessionId"), answer});
                session.close(true);
            }
        } else if (answer.startsWith(WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_DATA, ""))
                || answer.startsWith(WialonIPSUtils.generateAnswer(WialonIPSUtils.TYPE_SHORT_DATA, ""))) {
            if (!answer.endsWith("#" + ACCEPTED)) {
                Logger.getLogger(WialonIPSServiceHandler.class.getName()).log(Level.WARNING, "Server {0}:{1} refused a packet of session {2}: {3}", new Object[]{host, port, session.getAttribute("sessionId"), answer});
            }
        }
    }
}
