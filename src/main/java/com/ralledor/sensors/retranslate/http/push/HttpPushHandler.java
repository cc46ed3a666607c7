/*
 * Sits in front of HttpHandler. Only a 401 can stop a message here; every other message goes to
 * super.messageReceived. processResponse only logs, so a packet answered with a non-2xx status is
 * not resent.
 */
package com.ralledor.sensors.retranslate.http.push;

import com.ralledor.sensors.retranslate.http.FullHttpRequest;
import com.ralledor.sensors.retranslate.http.HttpHandler;
import com.ralledor.sensors.retranslate.http.HttpHeaders;
import com.ralledor.sensors.retranslate.http.HttpSessionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.http.api.HttpResponse;
import org.apache.mina.http.api.HttpStatus;

/**
 * Answers the server's challenges through HttpHandler; a 401 to a request that already carried
 * Basic or Digest credentials is logged as refused and closes the session instead of retrying.
 */
public class HttpPushHandler extends HttpHandler {

    /**
     * NTLM is exempt because its handshake answers the first Authorization with another 401 that
     * carries the next challenge.
     */
    private static final String NTLM_AUTH_METHOD = "NTLM";

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if ((message instanceof HttpResponse) && HttpStatus.CLIENT_ERROR_UNAUTHORIZED.equals(((HttpResponse) message).getStatus())) {
            FullHttpRequest request = HttpSessionUtils.getMessage(session);
            String challenge = ((HttpResponse) message).getHeader(HttpHeaders.HEADER_WWW_AUTHENTICATE.toLowerCase());
            if ((request != null) && (request.getHeader(HttpHeaders.HEADER_AUTHORIZATION) != null) && !NTLM_AUTH_METHOD.equals(getAuthMethod(challenge))) {
                Logger.getLogger(HttpPushHandler.class.getName()).log(Level.SEVERE, "Server {0}:{1} refused the credentials of user {2}.", new Object[]{host, port, user});
                // Closing the session ends the retry; RetranslateTarget opens a new session on the
                // device's next packet, because this one is no longer connected.
                session.close(true);
                return;
            }
        }
        super.messageReceived(session, message);
    }

    @Override
    public void processResponse(IoSession aSession, HttpResponse aResponse) {
        int code = aResponse.getStatus().code();
        // Codes 200-299 pass silently; a 500, for example, logs the host, port, code and the
        // "target:IMEI" sessionId.
        if ((code < 200) || (code >= 300)) {
            Logger.getLogger(HttpPushHandler.class.getName()).log(Level.WARNING, "Server {0}:{1} answered {2} to {3}.", new Object[]{host, port, code, aSession.getAttribute("sessionId")});
        }
    }
}
