/*
 * HTTP server stand-in for the "push" and "pushs" retranslation targets: not a real receiving
 * service. It prints every request it gets (method, target, Authorization, body) and answers
 * 200. Started with a user and password it first answers 401 with a Basic (or, when asked,
 * Digest) WWW-Authenticate challenge and accepts only requests whose credentials check out;
 * others get 401 again and a "refused" line. With "https" it serves TLS with a certificate it
 * makes with the JDK's keytool, and writes the certificate into push-truststore.p12 (password
 * changeit) in the current folder, for the server's -Djavax.net.ssl.trustStore.
 *
 * Run: java stubs/HttpPushStandIn.java <port> [http|https] [basic|digest <user> <password>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpPushStandIn {

    private static final String PASS = "changeit";
    private static final String REALM = "push";
    private static final Pattern DIRECTIVE = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    /**
     * Issued nonces are kept for the life of the process and check() never looks at nc, so one
     * nonce is accepted for any number of requests, where a Digest server that tracks nc would
     * refuse a repeated count.
     */
    private static final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private static String scheme;
    private static String user;
    private static String password;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || (args.length > 2 && args.length != 5)) {
            System.err.println("usage: java stubs/HttpPushStandIn.java <port> [http|https] [basic|digest <user> <password>]");
            System.exit(2);
        }
        InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length > 1 && args[1].equals("https")) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(makeTls()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        if (args.length == 5) {
            scheme = args[2].equals("digest") ? "Digest" : "Basic";
            user = args[3];
            password = args[4];
        }
        server.createContext("/", HttpPushStandIn::handle);
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange aExchange) throws java.io.IOException {
        String body = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = aExchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("request " + aExchange.getRequestMethod() + " " + aExchange.getRequestURI()
                + (authorization == null ? "" : " authorization: " + authorization) + " body: " + body);
        int code = 200;
        if (scheme != null) {
            String refusal = check(aExchange.getRequestMethod(), aExchange.getRequestURI().toString(), authorization);
            if (refusal != null) {
                if (authorization != null) {
                    System.out.println("refused: " + refusal);
                }
                code = 401;
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                String hex = HexFormat.of().formatHex(nonce);
                nonces.add(hex);
                aExchange.getResponseHeaders().set("WWW-Authenticate", scheme.equals("Basic")
                        ? "Basic realm=\"" + REALM + "\""
                        : "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + hex + "\", opaque=\"" + REALM + "\"");
            } else {
                System.out.println("accepted " + user);
            }
        }
        byte[] answer = (code == 200 ? "OK" : "Unauthorized").getBytes(StandardCharsets.US_ASCII);
        aExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
        aExchange.sendResponseHeaders(code, answer.length);
        aExchange.getResponseBody().write(answer);
        aExchange.close();
    }

    /**
     * Returns why the credentials are refused, or null when they check out.
     */
    private static String check(String aMethod, String aUri, String aAuthorization) {
        if (aAuthorization == null || !aAuthorization.startsWith(scheme + " ")) {
            return "no " + scheme + " credentials";
        }
        String credentials = aAuthorization.substring(scheme.length() + 1).trim();
        if (scheme.equals("Basic")) {
            String given = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
            return given.equals(user + ":" + password) ? null : "wrong user or password";
        }
        Map<String, String> d = new HashMap<>();
        Matcher m = DIRECTIVE.matcher(credentials);
        while (m.find()) {
            d.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!user.equals(d.get("username")) || !nonces.contains(d.get("nonce"))) {
            return "unknown user or nonce";
        }
        if (!aUri.equals(d.get("uri"))) {
            return "uri " + d.get("uri") + " is not the request's " + aUri;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(aMethod + ":" + d.get("uri"));
        String expected = d.containsKey("qop")
                ? md5(ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + d.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + d.get("nonce") + ":" + ha2);
        return expected.equals(d.get("response")) ? null : "wrong digest response";
    }

    private static String md5(String aText) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Makes a key pair for localhost with keytool, exports its certificate into
     * push-truststore.p12, and returns a TLS context serving the key.
     */
    private static SSLContext makeTls() throws Exception {
        Path dir = Files.createTempDirectory("push-stand-in");
        String keyStore = dir.resolve("key.p12").toString();
        String cert = dir.resolve("cert.der").toString();
        File trustStore = new File("push-truststore.p12");
        trustStore.delete();
        keytool("-genkeypair", "-alias", REALM, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", PASS);
        keytool("-exportcert", "-alias", REALM, "-keystore", keyStore, "-storepass", PASS, "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", REALM, "-file", cert,
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        System.out.println("certificate for localhost written to " + trustStore.getAbsolutePath() + " (password " + PASS + ")");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... aArgs) throws Exception {
        String[] command = new String[aArgs.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(aArgs, 0, command, 1, aArgs.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
