/*
 * Runs the HTTP push retranslator against an in-process JDK HttpServer or HttpsServer, and checks
 * what it posts, how it answers Basic and Digest challenges and what it logs. It also unit-tests
 * HttpDecoder. push() serves handle() at "/", runs a ServerFixture that takes Galileo frames from
 * a device socket and forwards positions to target "p", then stops the server. handle() records
 * each request in requests and challenges according to the fields challenge and accepted. Tests
 * set those two fields before pushing and then poll the requests in arrival order.
 */
package com.ralledor.sensors.retranslate;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.retranslate.WialonIPSRetranslateTest.DATA_FRAME;
import static com.ralledor.sensors.retranslate.WialonIPSRetranslateTest.IMEI_FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;
import com.ralledor.sensors.retranslate.http.FullHttpResponse;
import com.ralledor.sensors.retranslate.http.HttpDecoder;
import com.ralledor.sensors.retranslate.http.HttpHandler;
import com.ralledor.sensors.retranslate.http.push.HttpPushHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class HttpPushRetranslateTest {

    /**
     * Matches one Digest directive as name=value. A quoted value lands in group 2 without its
     * quotes, and a bare value runs up to a comma or whitespace in group 3.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    /** Each request as "METHOD uri|Authorization|body"; answers 401 with the challenge while it is set and the check fails. */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * This value is sent in WWW-Authenticate with each 401. While it is null, every request is
     * answered 200.
     */
    private String challenge;
    /**
     * The only Authorization value handle() accepts while challenge is set.
     */
    private String accepted;

    private void handle(HttpExchange aExchange) throws java.io.IOException {
        String authorization = aExchange.getRequestHeaders().getFirst("Authorization");
        // Records four fields split by "|": method and URI, Authorization, Content-Type and body.
        // A missing header is recorded as the text null.
        requests.add(aExchange.getRequestMethod() + " " + aExchange.getRequestURI() + "|" + authorization + "|"
                + aExchange.getRequestHeaders().getFirst("Content-Type") + "|" + new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int code = 200;
        // A 401 is sent only when challenge is set and the Authorization header is absent or
        // differs from accepted.
        if ((challenge != null) && ((authorization == null) || !authorization.equals(accepted))) {
            aExchange.getResponseHeaders().set("WWW-Authenticate", challenge);
            code = 401;
        }
        // The length 2 matches the two-byte "ok" body.
        aExchange.sendResponseHeaders(code, 2);
        aExchange.getResponseBody().write("ok".getBytes(StandardCharsets.US_ASCII));
        aExchange.close();
    }

    private void push(HttpServer aHttp, String aProtocol, String... aSettings) throws Exception {
        aHttp.createContext("/", this::handle);
        aHttp.start();
        // The five fixed settings come first and the caller's extra ones follow them. Port 0 lets
        // the fixture pick a free Galileo port.
        String[] settings = new String[aSettings.length + 5];
        settings[0] = "galileo.port=0";
        settings[1] = "retranslate.p.protocol=" + aProtocol;
        settings[2] = "retranslate.p.host=localhost";
        settings[3] = "retranslate.p.port=" + aHttp.getAddress().getPort();
        settings[4] = "retranslate.p.path=/track";
        System.arraycopy(aSettings, 0, settings, 5, aSettings.length);
        try (ServerFixture sender = new ServerFixture(settings); Socket device = sender.connect("galileo")) {
            send(device, IMEI_FRAME);
            // Reads the three-byte acknowledgement of each frame before going on.
            read(device, 3);
            send(device, DATA_FRAME);
            read(device, 3);
            // Gives the retranslator a second to post, and to retry after a 401, before the
            // fixture closes and the server stops.
            Thread.sleep(1000);
        } finally {
            // Stopping the server in finally frees its port even when the fixture or the frames
            // fail.
            aHttp.stop(0);
        }
    }

    private static HttpServer http() throws Exception {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    @Test
    public void pushPostsThePositionAsAForm() throws Exception {
        // The query setting is appended to the path after a "?".
        push(http(), "push", "retranslate.p.query=key=42");
        String[] request = requests.poll().split("\\|");
        assertEquals("POST /track?key=42", request[0]);
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", request[2]);
        // The colons in the timestamp are percent-encoded as %3A in the form body.
        assertTrue(request[3], request[3].startsWith("imei=868204005647838&time=2024-03-01T12%3A59%3A59Z&lat=55.751244&lon=37.618423&speed=12.3&azimuth=300.0&altitude=150.0"));
        // One position gives exactly one request, with no retry after a 200.
        assertNull(requests.poll());
    }

    @Test
    public void pushsPostsOverTlsToAServerTheSettingsTrust() throws Exception {
        Path dir = Files.createTempDirectory("pushs");
        String keys = dir.resolve("keys.p12").toString();
        // keytool writes a self-signed RSA key pair for CN=localhost into a fresh PKCS12 file, so
        // the certificate name matches the host the settings use.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "push",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keys, "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The same file becomes the client's default trust store, so the pushing side trusts this
        // certificate. Both properties are cleared in finally so that other tests keep the
        // default.
        System.setProperty("javax.net.ssl.trustStore", keys);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            push(https, "pushs");
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
        String request = requests.poll();
        assertNotNull(request);
        // With no query setting the URI is just /track, and with no challenge set the
        // Authorization is null.
        assertTrue(request, request.startsWith("POST /track|null|") && request.contains("imei=868204005647838"));
    }

    @Test
    public void basicChallengeIsAnsweredWithTheUserAndPassword() throws Exception {
        challenge = "Basic realm=\"push\"";
        // Basic credentials are the Base64 of "user:password", here bob:secret.
        accepted = "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.US_ASCII));
        push(http(), "push", "retranslate.p.user=bob", "retranslate.p.password=secret");
        // The first attempt carries no credentials; only the 401 makes the retry send them.
        assertTrue(requests.poll().contains("|null|"));
        // The retry carries the accepted header and the same body. No third request follows
        // because the retry is answered 200.
        String[] retry = requests.poll().split("\\|");
        assertEquals(accepted, retry[1]);
        assertTrue(retry[3].startsWith("imei=868204005647838&"));
        assertNull(requests.poll());
    }

    @Test
    public void digestChallengeIsAnsweredWithTheResponseTheServerComputes() throws Exception {
        // accepted stays null, so even the Digest retry is answered 401. This test checks only the
        // content of the header that was sent.
        challenge = "Digest realm=\"push\", qop=\"auth\", nonce=\"4f2a9c\", opaque=\"77\"";
        push(http(), "push", "retranslate.p.query=key=42", "retranslate.p.user=bob", "retranslate.p.password=secret");
        assertTrue(requests.poll().contains("|null|"));
        String authorization = requests.poll().split("\\|")[1];
        assertTrue(authorization, authorization.startsWith("Digest "));
        Map<String, String> d = new HashMap<>();
        // Skips the seven characters of "Digest " and collects each directive into d.
        Matcher m = DIRECTIVE.matcher(authorization.substring(7));
        while (m.find()) {
            d.put(m.group(1), (m.group(2) != null) ? m.group(2) : m.group(3));
        }
        assertEquals("bob", d.get("username"));
        assertEquals("4f2a9c", d.get("nonce"));
        assertEquals("77", d.get("opaque"));
        assertEquals("auth", d.get("qop"));
        // Recomputes the RFC 2617 qop=auth response. HA1 is the MD5 of user:realm:password, HA2 is
        // the MD5 of method:uri, and the response is the MD5 of HA1:nonce:nc:cnonce:qop:HA2, using
        // the client's own nc and cnonce.
        String ha1 = md5("bob:push:secret");
        String ha2 = md5("POST:" + d.get("uri"));
        // The digest uri must include the query, the same as the request target.
        assertEquals("the request's target", "/track?key=42", d.get("uri"));
        assertEquals(md5(ha1 + ":4f2a9c:" + d.get("nc") + ":" + d.get("cnonce") + ":auth:" + ha2), d.get("response"));
    }

    @Test
    public void refusedCredentialsAreLoggedAndNotRetried() throws Exception {
        challenge = "Basic realm=\"push\"";
        // No Authorization header ever equals "never", so the retry with credentials is refused
        // too.
        accepted = "never";
        String logged = pushLogged(HttpPushHandler.class, http(), "retranslate.p.user=bob", "retranslate.p.password=wrong");
        // Two requests show that the client stops after one refused set of credentials.
        assertEquals("the request, then once with credentials", 2, requests.size());
        assertTrue(logged, logged.contains("refused"));
    }

    @Test
    public void decoderReadsAResponseWithABodyArrivingInPiecesAndTwoInOneRead() throws Exception {
        HttpDecoder decoder = new HttpDecoder();
        ProtocolCodecSession session = new ProtocolCodecSession();
        session.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true, SocketAddress.class, IoSessionConfig.class, Object.class));
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: 5\r\n\r\n";
        // The head announces a five-byte body, so nothing is emitted until those bytes arrive.
        decoder.decode(session, IoBuffer.wrap(head.getBytes(StandardCharsets.US_ASCII)), session.getDecoderOutput());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        // This buffer completes the first response, holds all of a second one, and ends with the
        // head of a third whose body is still missing.
        decoder.decode(session, IoBuffer.wrap(("hello" + head + "world" + head).getBytes(StandardCharsets.US_ASCII)), session.getDecoderOutput());
        FullHttpResponse first = (FullHttpResponse) session.getDecoderOutputQueue().poll();
        assertEquals(200, first.getStatus().code());
        assertEquals("hello", first.getBody());
        assertEquals("world", ((FullHttpResponse) session.getDecoderOutputQueue().poll()).getBody());
        assertNull(session.getDecoderOutputQueue().poll());
        // The third head, held from the previous buffer, joins these five bytes into one response.
        decoder.decode(session, IoBuffer.wrap("12345".getBytes(StandardCharsets.US_ASCII)), session.getDecoderOutput());
        assertEquals("12345", ((FullHttpResponse) session.getDecoderOutputQueue().poll()).getBody());
    }

    @Test
    public void unauthorizedWithoutAChallengeIsLoggedAndTheSessionClosed() throws Exception {
        HttpServer http = http();
        http.createContext("/track", aExchange -> {
            requests.add(aExchange.getRequestMethod() + " " + aExchange.getRequestURI());
            // The server answers 401 with no body (length -1) and no WWW-Authenticate header, so
            // the client has no scheme to answer.
            aExchange.sendResponseHeaders(401, -1);
            aExchange.close();
        });
        String logged = pushLogged(HttpHandler.class, http, "retranslate.p.user=bob", "retranslate.p.password=secret");
        // Only one request is made: without a challenge there is no retry.
        assertEquals(1, requests.size());
        assertTrue(logged, logged.contains("supported authentication"));
    }

    /**
     * Pushes as push() does and returns what the class's logger logged meanwhile.
     */
    private String pushLogged(Class<?> aLogger, HttpServer aHttp, String... aSettings) throws Exception {
        // Collects each record's raw message, without its parameters filled in.
        StringBuilder logged = new StringBuilder();
        Handler log = new Handler() {
            @Override
            public void publish(LogRecord aRecord) {
                logged.append(aRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(aLogger.getName()); // held here: the log manager keeps loggers only weakly
        logger.addHandler(log);
        try {
            push(aHttp, "push", aSettings);
        } finally {
            // The handler is removed in finally so that later tests do not append to this builder.
            logger.removeHandler(log);
        }
        return logged.toString();
    }

    /**
     * Decodes one complete response in a fresh session and returns the first output, or null if
     * nothing was emitted.
     */
    private static FullHttpResponse decode(byte[] aResponse) throws Exception {
        ProtocolCodecSession session = new ProtocolCodecSession();
        session.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true, SocketAddress.class, IoSessionConfig.class, Object.class));
        new HttpDecoder().decode(session, IoBuffer.wrap(aResponse), session.getDecoderOutput());
        return (FullHttpResponse) session.getDecoderOutputQueue().poll();
    }

    @Test
    public void decoderReadsAUtf8BodyAsItsCharsetSays() throws Exception {
        // "приём ok" is 8 characters but 13 UTF-8 bytes, so Content-Length must count bytes, not
        // characters.
        byte[] body = "приём ok".getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length + "\r\n\r\n";
        // ISO-8859-1 maps each char back to exactly one byte, so the body goes out as its exact
        // UTF-8 bytes.
        byte[] response = (head + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("приём ok", decode(response).getBody());
    }

    @Test
    public void decoderReadsHeadersWithoutASpaceOrAValue() throws Exception {
        // "Content-Length:2" has no space after the colon, and X-Empty has no value at all.
        FullHttpResponse response = decode("HTTP/1.1 200 OK\r\nContent-Length:2\r\nX-Empty:\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ok", response.getBody());
        // Looked up by its lower-case name, the empty header reads as an empty string, not null.
        assertEquals("", response.getHeader("x-empty"));
    }

    private static String md5(String aText) throws Exception {
        // HexFormat.of() gives lower-case hex, which is the form Digest response values take.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8)));
    }
}
