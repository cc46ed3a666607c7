package com.ralledor.sensors.positioning;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Base of the device handlers: each decoded message goes to doMessageReceive, which hands the
 * positions to the shared receiver and answers the device.
 */
public abstract class PositioningIoHandler extends IoHandlerAdapter {

    /**
     * Null until setReciever is called; Server sets it before the acceptor binds.
     */
    protected DevicesCommunication reciever;

    public void setReciever(DevicesCommunication aReciever) {
        this.reciever = aReciever;
    }

    public abstract void doMessageReceive(IoSession aSession, Object aMessage) throws Exception;

    @Override
    public void messageReceived(IoSession aSession, Object aMessage) throws Exception {
        // Every object the decoder writes arrives here, positions and replies alike.
        doMessageReceive(aSession, aMessage);
    }
}
