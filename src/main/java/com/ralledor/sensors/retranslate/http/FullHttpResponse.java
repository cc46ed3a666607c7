/*
 * Decoded HTTP response with a text body; its header lookups use lower-case names because the
 * decoder stores every header name lower-cased.
 */
package com.ralledor.sensors.retranslate.http;

import java.util.Map;

import org.apache.mina.http.api.DefaultHttpResponse;
import org.apache.mina.http.api.HttpStatus;
import org.apache.mina.http.api.HttpVersion;

public class FullHttpResponse extends DefaultHttpResponse {
    private String body;
    
    public FullHttpResponse(HttpVersion version, HttpStatus status, Map<String, String> headers) {
        super(version, status, headers);
    }

    public FullHttpResponse(String body, HttpVersion version, HttpStatus status, Map<String, String> headers) {
        super(version, status, headers);
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String aBody) {
        body = aBody;
    }

    public boolean isKeepAlive () {
        return FullHttpRequest.KEEP_ALIVE.equalsIgnoreCase(getHeader(HttpHeaders.HEADER_CONNECTION.toLowerCase()));
    }
    public String getContentType () {
        return getHeader(HttpHeaders.HEADER_CONTENT_TYPE.toLowerCase());
    }
    
    /**
     * Returns the declared body length in bytes, or 0 when the header is missing or empty; a
     * non-numeric value makes Integer.valueOf throw NumberFormatException. The decoder compares
     * this against the body it has buffered so far.
     */
    public int getContentLength () {
        String contentLength = getHeader(HttpHeaders.HEADER_CONTENT_LENGTH.toLowerCase());
        if (contentLength == null || contentLength.isEmpty())
            return 0;
        return Integer.valueOf(contentLength);
    }
}
