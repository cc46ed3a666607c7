/*
 * Header-name constants shared by the codec, the handler and the session helpers; they are
 * mixed-case, so lookups on decoded responses apply toLowerCase to match the decoder's lower-cased
 * keys.
 */
package com.ralledor.sensors.retranslate.http;

public class HttpHeaders {
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    public static final String HEADER_PRAGMA = "Pragma";
    public static final String HEADER_CONNECTION = "Connection";
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LANGUAGE = "Content-Language";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * A Connection header value rather than a name, equal ignoring case to
     * FullHttpRequest.KEEP_ALIVE.
     */
    public static final String HEADER_KEEP_ALIVE = "keep-alive";

}
