/*
 * Takes the decoder's output for an Azimuth session. Packet lists and single packets go to the
 * shared receiver with invalid ones skipped, and any other object is written back to the device.
 */
package com.ralledor.sensors.positioning.azimuth;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * Passes the valid packets on and sends the confirmation text that the decoder writes after them.
 */
public class AzHandler extends PositioningIoHandler {

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        if (o instanceof List) {
            for (PositioningPacket packet : (List<PositioningPacket>) o) {
                if (packet.getValidity()) {
                    reciever.received(packet);
                }
            }
        } else if (o instanceof PositioningPacket) {
            if (((PositioningPacket) o).getValidity()) {
                reciever.received((PositioningPacket) o);
            }
        } else {
            // The write passes through the codec filter's encoder, so the object must be a String
            // for AzEncoder.
            is.write(o);
        }
    }
}
