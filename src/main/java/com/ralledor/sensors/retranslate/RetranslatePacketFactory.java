/*
 * Maps a protocol name to the MINA codec pieces and handler used to retranslate packets in that
 * protocol. Static registries filled once at class load hold the classes, and each lookup
 * lowercases the name and creates a fresh instance by reflection. Callers use isServiceSupport to
 * check a name, getPacketHandler to get a handler wired to the shared session storage, and
 * constructFiltersChain to add the optional TLS filter and the codec filter to a session's chain.
 */
package com.ralledor.sensors.retranslate;

import com.ralledor.sensors.positioning.egts.MinTransDecoder;
import com.ralledor.sensors.retranslate.egts.EGTSHandler;
import com.ralledor.sensors.retranslate.egts.client.EGTSEncoder;
import com.ralledor.sensors.retranslate.egts.server.EGTSServerEncoder;
import com.ralledor.sensors.retranslate.http.HttpDecoder;
import com.ralledor.sensors.retranslate.http.push.HttpPushEncoder;
import com.ralledor.sensors.retranslate.http.push.HttpPushHandler;
import com.ralledor.sensors.retranslate.wialonips.WialonIPSServiceDecoder;
import com.ralledor.sensors.retranslate.wialonips.WialonIPSServiceEncoder;
import com.ralledor.sensors.retranslate.wialonips.WialonIPSServiceHandler;
import com.ralledor.sensors.retranslate.wialonips.shortdata.WialonIPSServiceEncoderShort;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.ssl.SslFilter;

public class RetranslatePacketFactory {

    public static final String WIALON_IPS_PROTOCOL_NAME = "wialonips";
    public static final String WIALON_IPS_SHORT_PROTOCOL_NAME = "wialonipss";
    public static final String PUSH_PROTOCOL_NAME = "push";
    public static final String PUSHS_PROTOCOL_NAME = "pushs";
    public static final String EGTS_PROTOCOL = "egts";
    public static final String EGTS_SERVER_PROTOCOL = "egtsserver";
    /**
     * Registries of classes, not instances, keyed by lowercase protocol name, so every successful
     * lookup yields a new object.
     */
    protected static final Map<String, Class<? extends ProtocolEncoder>> encoders = new HashMap();
    protected static final Map<String, Class<? extends ProtocolDecoder>> decoders = new HashMap();
    protected static final Map<String, Class<? extends RetranslateIoHandler>> handlers = new HashMap();
    protected static final Map<String, Class<? extends RetranslateIoHandler>> serverHandlers = new HashMap();

    static {
        // Wialon IPS protocol initialize
        decoders.put(WIALON_IPS_PROTOCOL_NAME, WialonIPSServiceDecoder.class);
        handlers.put(WIALON_IPS_PROTOCOL_NAME, WialonIPSServiceHandler.class);
        encoders.put(WIALON_IPS_PROTOCOL_NAME, WialonIPSServiceEncoder.class);
        // Wialon IPS short data packet protocol initialize
        decoders.put(WIALON_IPS_SHORT_PROTOCOL_NAME, WialonIPSServiceDecoder.class);
        handlers.put(WIALON_IPS_SHORT_PROTOCOL_NAME, WialonIPSServiceHandler.class);
        // The short variant reuses the full-protocol decoder and handler and differs only in the
        // encoder.
        encoders.put(WIALON_IPS_SHORT_PROTOCOL_NAME, WialonIPSServiceEncoderShort.class);
        // Push protocol initialize
        decoders.put(PUSH_PROTOCOL_NAME, HttpDecoder.class);
        handlers.put(PUSH_PROTOCOL_NAME, HttpPushHandler.class);
        encoders.put(PUSH_PROTOCOL_NAME, HttpPushEncoder.class);
        // Push over secured protocol initialize
        decoders.put(PUSHS_PROTOCOL_NAME, HttpDecoder.class);
        handlers.put(PUSHS_PROTOCOL_NAME, HttpPushHandler.class);
        // Same classes as push; the secured variant differs only by the TLS filter
        // constructFiltersChain adds for it.
        encoders.put(PUSHS_PROTOCOL_NAME, HttpPushEncoder.class);
        // EGTS protocol initialization
        decoders.put(EGTS_PROTOCOL, MinTransDecoder.class);
        handlers.put(EGTS_PROTOCOL, EGTSHandler.class);
        encoders.put(EGTS_PROTOCOL, EGTSEncoder.class);
        // EGTS protocol initialization for server
        decoders.put(EGTS_SERVER_PROTOCOL, MinTransDecoder.class);
        handlers.put(EGTS_SERVER_PROTOCOL, EGTSHandler.class);
        // The server variant shares the EGTS decoder and handler and swaps in the server encoder.
        encoders.put(EGTS_SERVER_PROTOCOL, EGTSServerEncoder.class);
    }

    /**
     * Looks the handler class up case-insensitively, creates it through its no-argument
     * constructor and injects aSessionStorage, so all handlers made from one map share it. Returns
     * null for a null or empty name, an unregistered name (logged), or a failed instantiation
     * (logged).
     */
    public static RetranslateIoHandler getPacketHandler(String aProtocolName, Map aSessionStorage) {
        if ((aProtocolName == null) || (aProtocolName.isEmpty())) {
            return null;
        }
        try {
            Class<? extends RetranslateIoHandler> handlerClass = handlers.get(aProtocolName.toLowerCase());
            if (handlerClass != null) {
                RetranslateIoHandler handler = handlerClass.newInstance();
                handler.setSessionStorage(aSessionStorage);
                return handler;
            } else {
                Logger.getLogger(RetranslatePacketFactory.class.getName()).log(Level.SEVERE, "\"{0}\" protocol has no a handler.", aProtocolName);
                return null;
            }
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(RetranslatePacketFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Builds a client-mode TLS filter using the platform's default key and trust managers;
     * needClientAuth is off, and the filter is added under the name ssl.
     */
    private static void addSSLFilter(DefaultIoFilterChainBuilder aFiltersChain) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // default trust managers validate the server certificate chain
        sc.init(null, null, new SecureRandom());
        final SslFilter filter = new SslFilter(sc);
        filter.setUseClientMode(true);
        filter.setNeedClientAuth(false);
        aFiltersChain.addLast("ssl", filter);
    }

    /**
     * Does nothing for a null or empty name or a null chain. For pushs the TLS filter is added
     * first, so incoming bytes are decrypted before the codec decodes them and encoded replies are
     * encrypted last; the codec filter is named after aProtocolName as given, not lowercased.
     */
    public static void constructFiltersChain(DefaultIoFilterChainBuilder aFiltersChain, String aProtocolName) throws NoSuchAlgorithmException, KeyManagementException {
        if ((aProtocolName == null) || (aProtocolName.isEmpty())) {
            return;
        }
        if (aFiltersChain != null) {
            switch (aProtocolName.toLowerCase()) {
                case PUSHS_PROTOCOL_NAME: {
                    addSSLFilter(aFiltersChain);
                    break;
                }
            }
            aFiltersChain.addLast(aProtocolName, new ProtocolCodecFilter(getPacketEncoder(aProtocolName), getPacketDecoder(aProtocolName)));
        }
    }

    /**
     * Case-insensitive lookup that instantiates a new decoder per call; returns null, after
     * logging, when the name is unregistered or the class cannot be instantiated.
     */
    private static ProtocolDecoder getPacketDecoder(String aProtocolName) {
        try {
            Class<? extends ProtocolDecoder> decoderClass = decoders.get(aProtocolName.toLowerCase());
            if (decoderClass != null) {
                return decoderClass.newInstance();
            } else {
                Logger.getLogger(RetranslatePacketFactory.class.getName()).log(Level.SEVERE, "\"{0}\" protocol has no a decoder.", aProtocolName);
            }
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(RetranslatePacketFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Encoder counterpart of getPacketDecoder with the same lookup, instantiation and
     * null-on-failure behaviour.
     */
    private static ProtocolEncoder getPacketEncoder(String aProtocolName) {
        try {
            Class<? extends ProtocolEncoder> encoderClass = encoders.get(aProtocolName.toLowerCase());
            if (encoderClass != null) {
                return encoderClass.newInstance();
            } else {
                Logger.getLogger(RetranslatePacketFactory.class.getName()).log(Level.SEVERE, "\"{0}\" protocol has no an encoder.", aProtocolName);
            }
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(RetranslatePacketFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * A name counts as supported when a handler is registered for it, matched case-insensitively;
     * null or empty gives false.
     */
    public static boolean isServiceSupport(String aProtocolName) {
        if ((aProtocolName != null) && (!aProtocolName.isEmpty())) {
            return handlers.containsKey(aProtocolName.toLowerCase());
        }
        return false;
    }

    /**
     * Case-insensitive membership test against serverHandlers rather than handlers; null or empty
     * gives false.
     */
    public static boolean isServerProtocol(String aProtocolName) {
        if ((aProtocolName != null) && (!aProtocolName.isEmpty())) {
            return serverHandlers.containsKey(aProtocolName.toLowerCase());
        }
        return false;
    }
}
