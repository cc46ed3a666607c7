/*
 * Builds one outgoing connector from a target's settings and forwards packets through it. The
 * constructor takes the protocol's handler and filters from RetranslatePacketFactory and hands it
 * the session map, so the handler and the target share the same sessions. accept reuses the
 * session stored under the target name and IMEI, and reconnects when that session is missing or
 * closed.
 */
package com.ralledor.sensors.retranslate;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * One retranslation target of the settings ("retranslate.&lt;name&gt;.protocol", host, port,
 * path, query, user, password): a connector with the protocol's filters and handler from
 * RetranslatePacketFactory, and one session per device IMEI, to which each received packet is
 * written.
 */
public class RetranslateTarget implements Consumer<PositioningPacket> {

    /**
     * Milliseconds; bounds each connect, so accept waits at most about this long on an unreachable
     * host.
     */
    private static final long CONNECT_TIMEOUT = 10000; // ms

    private final String name;
    private final NioSocketConnector connector = new NioSocketConnector();
    private final RetranslateIoHandler handler;
    private final Map<String, IoSession> sessionStorage = Collections.synchronizedMap(new HashMap<>());

    public RetranslateTarget(String aName, Properties aSettings) throws Exception {
        this.name = aName;
        // A missing protocol setting makes trim throw NullPointerException, so the target is never
        // built.
        String protocol = aSettings.getProperty(aName + ".protocol").trim();
        handler = RetranslatePacketFactory.getPacketHandler(protocol, sessionStorage);
        if (handler == null) {
            throw new IllegalArgumentException("Unknown retranslation protocol " + protocol);
        }
        handler.setHost(aSettings.getProperty(aName + ".host"));
        handler.setPort(aSettings.getProperty(aName + ".port"));
        handler.setPath(aSettings.getProperty(aName + ".path", ""));
        handler.setQuery(aSettings.getProperty(aName + ".query", ""));
        handler.setUser(aSettings.getProperty(aName + ".user"));
        handler.setPassword(aSettings.getProperty(aName + ".password"));
        RetranslatePacketFactory.constructFiltersChain(connector.getFilterChain(), protocol);
        connector.setHandler(handler);
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
    }

    public NioSocketConnector getConnector() {
        return connector;
    }

    @Override
    public void accept(PositioningPacket aPacket) {
        // A key such as "gps:123" for target gps and IMEI 123, so different targets never share a
        // device's session.
        String sessionId = name + ":" + aPacket.getImei();
        try {
            IoSession session;
            // Holding the lock across the check and the connect stops two packets of one device
            // from opening two sessions; it also makes connects of different devices to this
            // target run one after another.
            synchronized (this) {
                session = sessionStorage.get(sessionId);
                if ((session == null) || !session.isConnected()) {
                    // The port string is parsed on every connect; a non-numeric one throws
                    // NumberFormatException, which the catch logs.
                    ConnectFuture future = connector.connect(new InetSocketAddress(handler.getHost(), Integer.parseInt(handler.getPort().trim())));
                    // On a failed connect getSession throws a runtime exception, which the catch
                    // logs, so this packet is dropped and the next packet tries again.
                    session = future.awaitUninterruptibly().getSession();
                    session.setAttribute("sessionId", sessionId);
                    sessionStorage.put(sessionId, session);
                }
            }
            session.write(aPacket);
        } catch (RuntimeException ex) {
            Logger.getLogger(RetranslateTarget.class.getName()).log(Level.WARNING, "Could not retranslate to " + name, ex);
        }
    }
}
