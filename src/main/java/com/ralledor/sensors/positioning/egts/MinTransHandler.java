package com.ralledor.sensors.positioning.egts;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * Hands the valid positions of a decoded EGTS packet to the receiver; the decoder has already
 * answered the packet.
 */
public class MinTransHandler extends PositioningIoHandler {

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        // Anything other than a List is ignored. Invalid positions are never passed to the
        // receiver.
        if (o instanceof List) {
            // Unchecked cast: an element that is not a PositioningPacket throws ClassCastException
            // here.
            for (PositioningPacket packet : (List<PositioningPacket>) o) {
                if (packet.getValidity()) {
                    reciever.received(packet);
                }
            }
        }
    }
}
