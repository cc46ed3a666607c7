/*
 * Handles responses from an HTTP server and answers 401 challenges by resending the last request
 * with credentials. The encoder stores every request it sends in the session. On a 401 this
 * handler reads WWW-Authenticate and picks Basic, Digest or NTLM from its first word. It adds an
 * Authorization header to the stored request and writes it again through the encoder. Session
 * attributes from HttpSessionUtils carry the shared state: whether later requests need the saved
 * Basic header, and which NTLM stage was reached. Other responses go to the subclass's
 * processResponse.
 */
package com.ralledor.sensors.retranslate.http;

import com.ralledor.sensors.retranslate.RetranslateIoHandler;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.http.api.HttpResponse;
import org.apache.mina.http.api.HttpStatus;
import org.apache.mina.proxy.handlers.http.digest.DigestUtilities;
import org.apache.mina.proxy.handlers.http.ntlm.NTLMUtilities;
import org.apache.mina.proxy.utils.StringUtilities;
import org.apache.mina.util.Base64;

public abstract class HttpHandler extends RetranslateIoHandler {
    private final String BASIC_AUTH_METHOD = "Basic";
    private final String DIGEST_AUTH_METHOD = "Digest";
    private final String DIGEST_USERNAME_DIRECTIVE = "username";
    private final String DIGEST_REALM_DIRECTIVE = "realm";
    private final String DIGEST_URI_DIRECTIVE = "uri";
    private final String DIGEST_OPAQUE_DIRECTIVE = "opaque";
    private final String DIGEST_NONCE_DIRECTIVE = "nonce";
    private final String DIGEST_ALGORITHM_DIRECTIVE = "algorithm";
    private final String DIGEST_QOP_DIRECTIVE = "qop";
    private final String DIGEST_CNONCE_DIRECTIVE = "cnonce";
    private final String DIGEST_NONCE_COUNT_DIRECTIVE = "nc";
    private final String DIGEST_RESPONSE_DIRECTIVE = "response";
    private final String NTLM_AUTH_METHOD = "NTLM";
    private final String NTLM_AUTH_SECOND_STATE = "second";
    private final String NTLM_AUTH_THIRD_STATE = "third";

    private final String METHOD = "METHOD";
    private final String CHALLENGE = "CHALLENGE";
    /**
     * Captures the leading word of a WWW-Authenticate value as the scheme, e.g. Digest realm="r",
     * nonce="n" gives Digest; DOTALL lets the rest span lines.
     */
    private final Pattern AUTH_METHOD = Pattern.compile("(?<" + METHOD + ">^\\w+).*", Pattern.DOTALL);
    /**
     * Captures everything after the scheme word and its whitespace as the challenge, e.g.
     * realm="r", nonce="n" for the value above; for NTLM this is the Base64 server message.
     */
    private final Pattern SERVER_AUTH_CHALLENGE = Pattern.compile("^\\w+\\s*(?<" + CHALLENGE + ">.*)", Pattern.DOTALL);

    /**
     * Set at the first NTLM stage from the local address, and workstation is reused for the type 3
     * message; they live on the handler, not the session, so a handler serving several sessions
     * keeps the values of the most recent first stage.
     */
    private String domain;
    private String workstation;

    /**
     * Shared generator for Digest client nonces; if SHA1PRNG is not available, class
     * initialization fails with a RuntimeException.
     */
    private static SecureRandom rnd;

    static {
        try {
            rnd = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message instanceof HttpResponse) {
            HttpResponse responce = (HttpResponse)message;
            if (HttpStatus.CLIENT_ERROR_UNAUTHORIZED.equals(responce.getStatus())) {
                // Looked up lower-cased because the decoder stores header names that way.
                String authRealm = responce.getHeader(HttpHeaders.HEADER_WWW_AUTHENTICATE.toLowerCase());
                String authMethod = getAuthMethod(authRealm);
                // Without both a user name and a password no scheme can be answered, so the
                // connection is closed.
                if ((user == null)||(user.isEmpty())||(password == null)||(password.isEmpty())) {
                    // User name or password is not specified.
                    Logger.getLogger(HttpHandler.class.getName()).log(Level.SEVERE, "Could not find user credentials for server {0}.", host);
                    session.close(false);
                } else {
                    // The request last written by the encoder; without it there is nothing to
                    // resend.
                    FullHttpRequest request = HttpSessionUtils.getMessage(session);
                    if (request != null) {
                        // A switch on a null string throws NullPointerException, so a missing
                        // scheme is mapped to an empty string and falls to default.
                        switch((authMethod == null) ? "" : authMethod) {
                            case BASIC_AUTH_METHOD:
                                // Base64 of user:password, e.g. user a and password b give Basic
                                // YTpi.
                                String auth = BASIC_AUTH_METHOD + " " + new String(Base64.encodeBase64((user + ":" + password).getBytes()), HttpEncoder.DEFAULT_HEADER_CHARSET);
                                request.getHeaders().put(HttpHeaders.HEADER_AUTHORIZATION, auth);
                                // Flagging the session and saving the header makes the encoder add
                                // it to every later request, so Basic credentials go out without
                                // waiting for another 401.
                                HttpSessionUtils.setNeedAuth(session, true);
                                HttpSessionUtils.setAuthHeader(session, auth);
                                session.write(request);
                                break;
                            case DIGEST_AUTH_METHOD: {
                                // Trimmed so leading whitespace in the header does not stop the
                                // challenge pattern from matching.
                                String challenge = getServerChalenge(authRealm.trim());
                                // Server directives such as realm, nonce and qop, parsed from the
                                // challenge text.
                                HashMap<String, String> serverDirectives = StringUtilities.parseDirectives(challenge.getBytes(HttpEncoder.DEFAULT_HEADER_CHARSET));
                                HashMap<String, String> clientDirectives = new HashMap<>();

                                // add credentials
                                clientDirectives.put(DIGEST_USERNAME_DIRECTIVE, user);
                                // The uri must match the request line the encoder writes: the
                                // path, plus ?query only when the query is non-empty.
                                clientDirectives.put(DIGEST_URI_DIRECTIVE, request.getRequestPath() + ("".equals(request.getQueryString()) ? "" : "?" + request.getQueryString()));

                                // realm, opaque, nonce, and algorithm directive values must be
                                // copied unchanged from the server-specified value.
                                StringUtilities.copyDirective(serverDirectives, clientDirectives, DIGEST_REALM_DIRECTIVE);
                                StringUtilities.copyDirective(serverDirectives, clientDirectives, DIGEST_OPAQUE_DIRECTIVE);
                                StringUtilities.copyDirective(serverDirectives, clientDirectives, DIGEST_NONCE_DIRECTIVE);
                                StringUtilities.copyDirective(serverDirectives, clientDirectives, DIGEST_ALGORITHM_DIRECTIVE);

                                // qop handling
                                String qop = serverDirectives.get(DIGEST_QOP_DIRECTIVE);
                                if (qop != null) {
                                    String[] qops = qop.split(",");
                                    // use the first one as we don't support other qops other than "auth".
                                    clientDirectives.put(DIGEST_QOP_DIRECTIVE, qops[0]);

                                    // Generate a pseudo-random client challenge
                                    byte[] nonce = new byte[8];
                                    // 8 random bytes give a 12-character Base64 cnonce.
                                    rnd.nextBytes(nonce);
                                    try {
                                        String cnonce = new String(Base64.encodeBase64(nonce), HttpEncoder.DEFAULT_HEADER_CHARSET);
                                        clientDirectives.put(DIGEST_CNONCE_DIRECTIVE, cnonce);
                                    } catch (UnsupportedEncodingException ex) {
                                        Logger.getLogger(HttpHandler.class.getName()).log(Level.SEVERE, "Unable to encode cnonce.");
                                        session.close(false);
                                    }

                                    // We only support qop == 'auth' for now. So nc == '00000001'
                                    clientDirectives.put(DIGEST_NONCE_COUNT_DIRECTIVE, "00000001");
                                }

                                // Compute suitable response value & build digest authorization header
                                clientDirectives.put(DIGEST_RESPONSE_DIRECTIVE, DigestUtilities.computeResponseValue(
                                        session, clientDirectives, request.getMethod().name(),
                                        password, HttpEncoder.DEFAULT_HEADER_CHARSET, request.getBody()));

                                // The response value was computed from the finished directive set,
                                // so this header is built last; collectAuthHeader applies the
                                // quoting.
                                request.getHeaders().put(HttpHeaders.HEADER_AUTHORIZATION ,
                                        DIGEST_AUTH_METHOD + " " + collectAuthHeader(clientDirectives));
                                // Digest answers only this challenge: need-auth is set false, so
                                // later requests do not carry the stored header.
                                HttpSessionUtils.setNeedAuth(session, false);
                                session.write(request);
                                break;
                            }
                            case NTLM_AUTH_METHOD:
                                /*
                                 * The NTLM authentication process has 3 stages
                                 * ---------------------1.CLIENT--------2.SERVER
                                 * NTLM Negotiate message ->
                                 * <- NTLM Challenge message
                                 * NTLM Auth message ->
                                 */

                                String state = HttpSessionUtils.getHandshakeState(session);
                                // Second stage: the 401 carries the server's type 2 message, whose
                                // challenge, flags and target name feed the type 3 message built
                                // with the credentials.
                                if (NTLM_AUTH_SECOND_STATE.equalsIgnoreCase(state)) {
                                    String sMessage = getServerChalenge(authRealm.trim());
                                    if ((sMessage == null) || (sMessage.isEmpty())) {
                                        Logger.getLogger(HttpHandler.class.getName()).log(Level.SEVERE, "Could not get sever challenge {0}.", host);
                                        session.close(false);
                                    } else {
                                        // The challenge is Base64 text; decoding yields the binary
                                        // type 2 message read by the NTLMUtilities calls below.
                                        byte[] bMessage = Base64.decodeBase64(sMessage.getBytes("US-ASCII"));
                                        byte[] challenge = NTLMUtilities.extractChallengeFromType2Message(bMessage);
                                        int flags = NTLMUtilities.extractFlagsFromType2Message(bMessage);
                                        String targetName = NTLMUtilities.extractTargetNameFromType2Message(bMessage, flags);
                                        byte[] negotiationPacket = NTLMUtilities.createType3Message(user, password, challenge, targetName, workstation, flags, null);
                                        request.getHeaders().put(HttpHeaders.HEADER_AUTHORIZATION, NTLM_AUTH_METHOD + " " + new String(Base64.encodeBase64(negotiationPacket), HttpEncoder.DEFAULT_HEADER_CHARSET));
                                        // Recording the third stage means another 401 after this
                                        // reply is treated as a failed login.
                                        HttpSessionUtils.setHandshakeState(session, NTLM_AUTH_THIRD_STATE);
                                        HttpSessionUtils.setNeedAuth(session, false);
                                        session.write(request);
                                    }
                                } else if (NTLM_AUTH_THIRD_STATE.equalsIgnoreCase(state)) {
                                    Logger.getLogger(HttpHandler.class.getName()).log(Level.SEVERE, "Could not login on sever {0}.", host);
                                    session.close(false);
                                } else { // Handshake is started. Send first message
                                    if (!request.isKeepAlive()) { // NTLM authentication requires persistent connection
                                        request.getHeaders().put(HttpHeaders.HEADER_CONNECTION, HttpHeaders.HEADER_KEEP_ALIVE);
                                    }
                                    SocketAddress local = session.getLocalAddress();
                                    if (local instanceof InetSocketAddress) {
                                        InetAddress localAddress = ((InetSocketAddress)local).getAddress();
                                        // For a resolved address, the host name and canonical name
                                        // may involve a reverse lookup; an unresolved one uses its
                                        // host string for both.
                                        if (!((InetSocketAddress)local).isUnresolved()) {
                                            workstation = localAddress.getHostName();
                                            domain = localAddress.getCanonicalHostName();
                                        } else {
                                            workstation = ((InetSocketAddress)local).getHostString();
                                            domain = ((InetSocketAddress)local).getHostString();
                                        }
                                    }
                                    // Type 1 negotiate message; setting the second stage makes the
                                    // next 401 be read as carrying the server's type 2 reply.
                                    byte[] negotiationPacket = NTLMUtilities.createType1Message(workstation, domain, null, null);
                                    request.getHeaders().put(HttpHeaders.HEADER_AUTHORIZATION, NTLM_AUTH_METHOD + " " + new String(Base64.encodeBase64(negotiationPacket), HttpEncoder.DEFAULT_HEADER_CHARSET));
                                    HttpSessionUtils.setHandshakeState(session, NTLM_AUTH_SECOND_STATE);
                                    session.write(request);
                                }
                                break;
                            default:
                                // Covers schemes other than the three handled, including a missing
                                // header.
                                Logger.getLogger(HttpHandler.class.getName()).log(Level.SEVERE, "Could not find a supported authentication method for server {0}: {1}.", new Object[]{host, authRealm});
                                session.close(false);
                        }
                    } else {
                        // Request is not stored.
                        Logger.getLogger(HttpHandler.class.getName()).log(Level.SEVERE, "Could not find request for sending to server {0}.", host);
                        session.close(false);
                    }
                }
            } else { // Otherwise we can handle request
                // Any non-401 response, including the one that follows a successful
                // authentication, goes to the subclass.
                processResponse(session, responce);
            }
        }
    }

    public abstract void processResponse(IoSession aSession, HttpResponse aResponse);


    /**
     * Returns the scheme word of a WWW-Authenticate value, or null for null or empty input or a
     * value not starting with a word character.
     */
    protected String getAuthMethod(String aAuthRealm) {
        if ((aAuthRealm == null)||aAuthRealm.isEmpty()) {
            return null;
        }
        Matcher auth = AUTH_METHOD.matcher(aAuthRealm);
        if (auth.matches()) {
            return auth.group(METHOD);
        }
        return null;
    }
    /**
     * Returns the text after the scheme word, which may be empty, e.g. NTLM alone gives an empty
     * string; returns null for null or empty input.
     */
    protected String getServerChalenge(String aAuthRealm) {
        if ((aAuthRealm == null)||aAuthRealm.isEmpty()) {
            return null;
        }
        Matcher auth = SERVER_AUTH_CHALLENGE.matcher(aAuthRealm);
        if (auth.matches()) {
            return auth.group(CHALLENGE);
        }
        return null;
    }
    /**
     * Joins directives as key=value pairs separated by commas, quoting every value except qop and
     * nc; e.g. username bob, qop auth and nc 00000001 give username="bob",qop=auth,nc=00000001,
     * though the order follows the map's iteration. Returns null for null or empty input.
     */
    protected String collectAuthHeader (Map<String, String> aDirectives) {
        if ((aDirectives == null)||aDirectives.isEmpty()) {
            return null;
        }
        String delimeter = "";
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> entry:aDirectives.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if ((key.equalsIgnoreCase(DIGEST_QOP_DIRECTIVE))||(key.equalsIgnoreCase(DIGEST_NONCE_COUNT_DIRECTIVE))) {
                // Do not surround those values with quotes as per rfc
            } else {
                value = "\"" + value + "\"";
            }
            header.append(delimeter).append(key).append("=").append(value);
            delimeter = ",";
        }
        return header.toString();
    }
}
