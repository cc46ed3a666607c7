/*
 * Outgoing HTTP request that adds a text body to MINA's request object; the encoder serializes it,
 * and the session keeps it so the handler can resend it with credentials after a 401.
 */
package com.ralledor.sensors.retranslate.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.http.HttpRequestImpl;
import org.apache.mina.http.api.HttpMethod;
import org.apache.mina.http.api.HttpVersion;

public class FullHttpRequest extends HttpRequestImpl {

    public static final String KEEP_ALIVE = "keep-alive";
    private String body;

    public FullHttpRequest(HttpVersion version, HttpMethod method, String requestedPath, String queryString, Map<String, String> headers) {
        super(version, method, requestedPath, queryString, headers);
    }

    /**
     * Defaults to an HTTP/1.1 GET with an empty path and query, which the encoder then leaves out
     * of the request line.
     */
    public FullHttpRequest() {
        super(HttpVersion.HTTP_1_1, HttpMethod.GET, "", "", new HashMap<String, String>());
    }

    public String getBody() {
        return body;
    }

    public void setBody(String aBody) {
        body = aBody;
    }

    public boolean isKeepAlive () {
        return KEEP_ALIVE.equalsIgnoreCase(getHeader(HttpHeaders.HEADER_CONNECTION));
    }
    public String getContentType () {
        return getHeader(HttpHeaders.HEADER_CONTENT_TYPE);
    }
}
