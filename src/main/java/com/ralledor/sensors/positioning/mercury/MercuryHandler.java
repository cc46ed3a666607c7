/*
 * Forwards each decoded packet whose validity flag is set to the receiver and drops the rest;
 * nothing is written back.
 */
package com.ralledor.sensors.positioning.mercury;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import org.apache.mina.core.session.IoSession;

/**
 * Passes the valid packets on. The device is not answered.
 */
public class MercuryHandler extends PositioningIoHandler {

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        // The cast throws ClassCastException for any message that is not a PositioningPacket.
        PositioningPacket packet = (PositioningPacket) o;
        if (packet.getValidity()) {
            reciever.received(packet);
        }
    }
}
