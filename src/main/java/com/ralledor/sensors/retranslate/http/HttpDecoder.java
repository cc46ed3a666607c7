/*
 * Turns bytes accumulated on a MINA session into FullHttpResponse objects. Each call reads
 * everything buffered as ISO-8859-1, so one character stands for one byte, splits headers from
 * body at the blank line, and parses the status line and headers. A response is emitted only once
 * the buffered body reaches Content-Length; otherwise the decoder rewinds and waits. The body is
 * then re-decoded with the charset from Content-Type, or UTF-8.
 */
package com.ralledor.sensors.retranslate.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.http.ArrayUtil;
import org.apache.mina.http.api.HttpStatus;
import org.apache.mina.http.api.HttpVersion;

public class HttpDecoder extends CumulativeProtocolDecoder {
    public final static Pattern RAW_VALUE_PATTERN = Pattern.compile("\\r\\n\\r\\n");
    public final static Pattern HEADERS_BODY_PATTERN = Pattern.compile("\\r\\n");
    public final static Pattern HEADER_VALUE_PATTERN = Pattern.compile(":\\s*");
    public final static Pattern RESPONSE_LINE_PATTERN = Pattern.compile(" ");

    @Override
    protected boolean doDecode(IoSession session, IoBuffer buffer, ProtocolDecoderOutput out) throws Exception {
        int start = buffer.position();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        String raw = new String(data, "ISO-8859-1");
        String[] headersAndBody = RAW_VALUE_PATTERN.split(raw, -1);
        // Fewer than two parts means the blank line ending the headers has not arrived yet.
        if (headersAndBody.length > 1) { // Test if we have full headers set
            String[] headerFields = HEADERS_BODY_PATTERN.split(headersAndBody[0]);
            headerFields = ArrayUtil.dropFromEndWhile(headerFields, "");
            Map<String, String> generalHeaders = new HashMap<>();

            for (int i = 1; i < headerFields.length; i++) {
                // Splits at the first colon and the whitespace after it only, so values containing
                // colons stay whole; names are lower-cased for later lookups.
                String[] header = HEADER_VALUE_PATTERN.split(headerFields[i], 2);

                // [0] = HeaderName ; [1] = HeaderValue
                generalHeaders.put(header[0].toLowerCase(), header[1]);
            }
            String[] elements = RESPONSE_LINE_PATTERN.split(headerFields[0]);
            HttpStatus status = null;
            // The status line is split on spaces, so element 1 is the numeric code, e.g. HTTP/1.1
            // 200 OK gives 200; a code with no HttpStatus constant fails decoding.
            int statusCode = Integer.valueOf(elements[1]);
            for (HttpStatus value: HttpStatus.values()) {
                if (statusCode == value.code()) 
                    status = value;
            }
            if (status == null)
                throw new ProtocolDecoderException("Unknown status " + statusCode);
            HttpVersion version = HttpVersion.fromString(elements[0]);
            FullHttpResponse response = new FullHttpResponse(version, status, generalHeaders);
            String contentCharset = HttpSessionUtils.getContentCharsetFromResponse(response);
            int contentLength = response.getContentLength();
            String body = headersAndBody[1];
            if (body == null) {
                if (contentLength == 0) {
                    out.write(response);
                    return true;
                }
            } else {
                if (contentLength == body.length()) {
                    response.setBody(new String(headersAndBody[1].getBytes("ISO-8859-1"), contentCharset));
                    out.write(response);
                    return true;
                } else if (contentLength < body.length()) {
                    response.setBody(new String(headersAndBody[1].getBytes("ISO-8859-1"), 0, contentLength, contentCharset));
                    // Consumes exactly the headers, the 4-character blank-line separator and the
                    // body, so any following response stays buffered; e.g. 100 header characters
                    // and Content-Length 10 leave the position at start + 114.
                    buffer.position(start + headersAndBody[0].length() + 4 + contentLength);
                    out.write(response);
                    return true;
                }
            }
        }
        // Rewinding leaves the partial data unconsumed, so the cumulative decoder keeps it and
        // calls again once more bytes arrive.
        buffer.position(start);
        return false;
    }
}
