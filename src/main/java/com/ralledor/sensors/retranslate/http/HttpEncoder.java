/*
 * Serializes outgoing requests into bytes. Anything other than a FullHttpRequest is first turned
 * into one by the subclass's completePackage, and a null result writes nothing. Each encoded
 * request is stored in the session for possible resending. It gets the saved Authorization header
 * when the session is flagged as needing it and is sent with a computed Content-Length.
 */
package com.ralledor.sensors.retranslate.http;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public abstract class HttpEncoder extends ProtocolEncoderAdapter {
    public static final String DEFAULT_HEADER_CHARSET = "US-ASCII";
    public static final String DEFAULT_CONTENT_CHARSET = "UTF-8";

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        FullHttpRequest msg = (message instanceof FullHttpRequest) ? (FullHttpRequest) message : completePackage(session, message);
        if (msg != null) {
            if (HttpSessionUtils.isNeedAuth(session)) {
                msg.getHeaders().put(HttpHeaders.HEADER_AUTHORIZATION, HttpSessionUtils.getAuthHeader(session));
            }
            HttpSessionUtils.setMessage(session, msg);
            // Builds the request line, e.g. method GET, path /data and query x=1 give GET
            // /data?x=1 followed by a space, the protocol version and CRLF.
            StringBuilder requestHeader = new StringBuilder(msg.getMethod().toString());
            requestHeader.append(" ");
            if (!"".equals(msg.getRequestPath()))
                requestHeader.append(msg.getRequestPath());
            if (!"".equals(msg.getQueryString()))
                requestHeader.append("?").append(msg.getQueryString());
            requestHeader.append(" ");
            requestHeader.append(msg.getProtocolVersion());
            requestHeader.append("\r\n");
            // Encoded before the headers are written, so Content-Length counts bytes, not
            // characters: é in UTF-8 adds 2.
            byte[] body = msg.getBody().getBytes(HttpSessionUtils.getContentCharset(session));
            for (Map.Entry<String, String> header : msg.getHeaders().entrySet()) {
                requestHeader.append(header.getKey().toLowerCase());
                requestHeader.append(": ");
                requestHeader.append(header.getValue());
                requestHeader.append("\r\n");
            }
            requestHeader.append(HttpHeaders.HEADER_CONTENT_LENGTH.toLowerCase());
            requestHeader.append(": ");
            requestHeader.append(String.valueOf(body.length));
            requestHeader.append("\r\n");
            requestHeader.append("\r\n");

            // The initial capacity covers only the header text; auto-expand lets the body bytes
            // grow the buffer, and flip prepares it for writing.
            IoBuffer buf = IoBuffer.allocate(requestHeader.length());
            buf.setAutoExpand(true);
            buf.put(requestHeader.toString().getBytes(DEFAULT_HEADER_CHARSET));
            if (!"".equals(msg.getBody())) {
                buf.put(body);
            }
            buf.flip();
            out.write(buf);
        }
    }

    /**
     * Supplies the FullHttpRequest for other message types; returning null drops the message.
     */
    public abstract FullHttpRequest completePackage(IoSession session, Object message);

}
