/*
 * Keeps per-connection HTTP state as IoSession attributes, so the encoder and handler can share it
 * between writes and responses: the last sent request, whether later requests need the saved
 * Authorization header, that header, the NTLM handshake stage and the body charset. Each getter
 * checks the attribute's type and falls back to null, false or UTF-8 when it is missing, has
 * another type, or the session is null. Setters do nothing for a null session or a null or empty
 * value, so a stored string cannot be cleared through them.
 */
package com.ralledor.sensors.retranslate.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.http.api.DefaultHttpResponse;
import org.apache.mina.http.api.HttpResponse;

public class HttpSessionUtils {
    private static final String MESSAGE = "message";
    private static final String NEED_AUTH = "need-auth";
    private static final String AUTH_HEADER = "auth-header";
    private static final String AUTH_HANDSHAKE_STATE = "handshake-state";
    private static final String CONTENT_CHARSET = "charset";
    private static final String CHARSET_NAME = "charsetname";
    /**
     * Captures everything after the last "; charset=" (with optional spaces after the semicolon)
     * to the end of the value; the match is case-sensitive, so Charset= does not match.
     */
    private static final Pattern CHARSET = Pattern.compile(".*;\\s*charset=(?<"+CHARSET_NAME+">.*)");

    public static FullHttpRequest getMessage(IoSession aSession) {
        if (aSession != null) {
            Object message = aSession.getAttribute(MESSAGE);
            if (message instanceof FullHttpRequest) {
                return (FullHttpRequest) message;
            }
        }
        return null;
    }

    public static void setMessage(IoSession aSession, FullHttpRequest aMessage) {
        if ((aSession != null)&&(aMessage != null)) {
            aSession.setAttribute(MESSAGE, aMessage);
        }
    }

    public static boolean isNeedAuth(IoSession aSession) {
        if (aSession != null) {
            Object needAuth = aSession.getAttribute(NEED_AUTH);
            if (needAuth instanceof Boolean) {
                // Unset means false, so the encoder adds no Authorization header until the handler
                // stores one.
                return (Boolean) needAuth;
            }
        }
        return false;
    }

    public static void setNeedAuth(IoSession aSession, boolean aAuth) {
        if (aSession != null) {
            aSession.setAttribute(NEED_AUTH, aAuth);
        }
    }
    public static String getAuthHeader(IoSession aSession) {
        if (aSession != null) {
            Object authHeader = aSession.getAttribute(AUTH_HEADER);
            if (authHeader instanceof String) {
                return (String) authHeader;
            }
        }
        return null;
    }

    public static void setAuthHeader(IoSession aSession, String aAuthHeader) {
        if ((aSession != null)&&(aAuthHeader != null)&&(!aAuthHeader.isEmpty())) {
            aSession.setAttribute(AUTH_HEADER, aAuthHeader);
        }
    }

    public static String getHandshakeState(IoSession aSession) {
        if (aSession != null) {
            Object state = aSession.getAttribute(AUTH_HANDSHAKE_STATE);
            if (state instanceof String) {
                return (String) state;
            }
        }
        return null;
    }

    public static void setHandshakeState(IoSession aSession, String aState) {
        if ((aSession != null)&&(aState != null)&&(!aState.isEmpty())) {
            aSession.setAttribute(AUTH_HANDSHAKE_STATE, aState);
        }
    }
    public static String getContentCharset(IoSession aSession) {
        if (aSession != null) {
            Object charset = aSession.getAttribute(CONTENT_CHARSET);
            if (charset instanceof String) {
                return (String) charset;
            }
        }
        // UTF-8 when no charset was stored; the encoder uses this for request bodies.
        return HttpEncoder.DEFAULT_CONTENT_CHARSET;
    }

    public static void setContentCharset(IoSession aSession, String aCharset) {
        if ((aSession != null)&&(aCharset != null)&&(!aCharset.isEmpty())) {
            aSession.setAttribute(CONTENT_CHARSET, aCharset);
        }
    }

    /**
     * e.g. text/html; charset=windows-1251 gives windows-1251, while text/html, or a response not
     * extending DefaultHttpResponse, gives UTF-8.
     */
    public static String getContentCharsetFromResponse (HttpResponse aResponse) {
        if ((aResponse != null)&&(aResponse instanceof DefaultHttpResponse)) {
            // Lower-cased name because the decoder stores header names lower-cased.
            String contentType = aResponse.getHeader(HttpHeaders.HEADER_CONTENT_TYPE.toLowerCase());
            if (contentType != null)
            {
                Matcher m = CHARSET.matcher(contentType);
                if (m.matches()) {
                    String charset = m.group(CHARSET_NAME);
                    if ((charset != null)&&(!charset.isEmpty()))
                        return charset;
                }
            }
        }
        return HttpEncoder.DEFAULT_CONTENT_CHARSET;
    }
}
