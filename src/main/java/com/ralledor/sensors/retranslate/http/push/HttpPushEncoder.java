/*
 * Builds an HTTP/1.1 POST for each packet from the session's handler settings: the Host header is
 * host:port, and the body is a URL-encoded form in the charset that HttpSessionUtils gives for the
 * session. Null scalar fields are left out, but coordinates are always sent. Each map of inputs
 * adds one field per entry, named by its prefix and index.
 */
package com.ralledor.sensors.retranslate.http.push;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.retranslate.RetranslateIoHandler;
import com.ralledor.sensors.retranslate.http.FullHttpRequest;
import com.ralledor.sensors.retranslate.http.HttpEncoder;
import com.ralledor.sensors.retranslate.http.HttpHeaders;
import com.ralledor.sensors.retranslate.http.HttpSessionUtils;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.http.api.HttpMethod;
import org.apache.mina.http.api.HttpVersion;

/**
 * Turns a packet into a POST to the target's path and query, with the packet's fields as a form
 * body.
 */
public class HttpPushEncoder extends HttpEncoder {

    @Override
    public FullHttpRequest completePackage(IoSession session, Object message) {
        PositioningPacket packet = (PositioningPacket) message;
        RetranslateIoHandler target = (RetranslateIoHandler) session.getHandler();
        // A null or empty path becomes "/", so the request line always has a target.
        String path = ((target.getPath() == null) || target.getPath().isEmpty()) ? "/" : target.getPath();
        String query = (target.getQuery() == null) ? "" : target.getQuery();
        // Charset.forName throws if the session's charset name is unknown or unsupported.
        Charset charset = Charset.forName(HttpSessionUtils.getContentCharset(session));
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.HEADER_HOST, target.getHost() + ":" + target.getPort());
        headers.put(HttpHeaders.HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded; charset=" + charset.name());
        StringJoiner form = new StringJoiner("&");
        add(form, charset, "imei", packet.getImei());
        // An Instant prints as ISO-8601 in UTC, and URL-encoding then turns its colons into %3A:
        // 2024-03-01T10:00:00Z is sent as 2024-03-01T10%3A00%3A00Z.
        add(form, charset, "time", (packet.getTime() == null) ? null : packet.getTime().toInstant());
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 55.75
        // becomes 55.750000.
        add(form, charset, "lat", String.format(Locale.ROOT, "%.6f", packet.getLatitude()));
        add(form, charset, "lon", String.format(Locale.ROOT, "%.6f", packet.getLongtitude()));
        add(form, charset, "speed", packet.getSpeed());
        add(form, charset, "azimuth", packet.getAzimuth());
        add(form, charset, "altitude", packet.getAltitude());
        add(form, charset, "hdop", packet.getHdop());
        add(form, charset, "sats", packet.getSattelitesCount());
        add(form, charset, "valid", packet.getValidity());
        // Entries keyed 1 and 2 become in1 and in2; their order follows the map's own iteration.
        addAll(form, charset, "in", packet.getDiscretteIns());
        addAll(form, charset, "out", packet.getDiscretteOuts());
        addAll(form, charset, "analog", packet.getAnalogIns());
        addAll(form, charset, "impulse", packet.getImpulseIns());
        addAll(form, charset, "can", packet.getCanIns());
        FullHttpRequest request = new FullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, path, query, headers);
        request.setBody(form.toString());
        return request;
    }

    /**
     * Null values are skipped, so absent fields are left out rather than sent as "null"; only the
     * value is URL-encoded, not the name.
     */
    private static void add(StringJoiner aForm, Charset aCharset, String aName, Object aValue) {
        if (aValue != null) {
            aForm.add(aName + "=" + URLEncoder.encode(String.valueOf(aValue), aCharset));
        }
    }

    private static void addAll(StringJoiner aForm, Charset aCharset, String aPrefix, Map<Integer, ?> aValues) {
        for (Map.Entry<Integer, ?> entry : aValues.entrySet()) {
            add(aForm, aCharset, aPrefix + entry.getKey(), entry.getValue());
        }
    }
}
