/*
 * Base MINA handler for retranslation sessions: it sets a ten-minute idle interval when a session
 * opens, closes sessions idle for an hour, and removes closed sessions from a shared storage map
 * keyed by each session's sessionId attribute. Connection settings and the storage maps are
 * injected through setters, and RetranslatePacketFactory sets the session storage right after
 * creating a handler.
 */
package com.ralledor.sensors.retranslate;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class RetranslateIoHandler extends IoHandlerAdapter {

    /**
     * Both-idle interval in seconds; each time it elapses MINA fires sessionIdle once.
     */
    protected static final int IDLE_TIME_EVENT = 600; // times in secs
    protected static final int SESSION_TIME_OUT = 60 * 60; // times in secs
    /**
     * Shared between handlers made from the same map by the factory; it must be set before any
     * session closes, since sessionClosed dereferences it.
     */
    private Map<String, IoSession> sessionStorage; // map where id -> SESSION
    private Map<String, IoConnector> connectorStorage; // connectors storage
    protected String path;
    private String query;
    protected String user;
    protected String password;
    protected String host;
    protected String port;

    public void setPath(String aPath) {
        this.path = aPath;
    }

    public void setUser(String aUser) {
        this.user = aUser;
    }

    public void setPassword(String aPassword) {
        this.password = aPassword;
    }

    public void setHost(String aHost) {
        this.host = aHost;
    }

    public void setPort(String aPort) {
        this.port = aPort;
    }

    public String getPath() {
        return path;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    @Override
    public void sessionCreated(IoSession session) {
    }

    @Override
    public void sessionOpened(IoSession session) {
        session.getConfig().setBothIdleTime(IDLE_TIME_EVENT);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        sessionStorage.remove(session.getAttribute("sessionId"));
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // The both-idle count rises by one per 600-second interval, so the sixth consecutive event
        // (6 × 600 = 3600) closes the session; close(false) lets queued writes flush first.
        if (session.getBothIdleCount() * IDLE_TIME_EVENT >= SESSION_TIME_OUT) {
            session.close(false);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        // Logs the failure at WARNING with the session's sessionId attribute and the cause
        // message.
        Logger.getLogger(RetranslateIoHandler.class.getName()).log(Level.WARNING, "Session with id={0} has been closed because {1}", new Object[]{session.getAttribute("sessionId"), cause.getMessage()});
    }

    public Map<String, IoSession> getSessionStorage() {
        return sessionStorage;
    }

    public void setSessionStorage(Map<String, IoSession> aSessionStorage) {
        this.sessionStorage = aSessionStorage;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String aQuery) {
        this.query = aQuery;
    }

    public Map<String, IoConnector> getConnectorStorage() {
        return connectorStorage;
    }

    public void setConnectorStorage(Map<String, IoConnector> aValue) {
        this.connectorStorage = aValue;
    }
}
