package com.ralledor.sensors.positioning.wialonips;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import org.apache.mina.core.session.IoSession;

/**
 * Passes on the packets of a logged-in device and sends the answers the decoder writes.
 */
public class WialonIPSHandler extends PositioningIoHandler {

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        if (o instanceof PositioningPacket) {
            PositioningPacket packet = (PositioningPacket) o;
            // Before a login the session has no "imei" attribute, so the packet's IMEI is null and
            // the packet is dropped.
            if (packet.getImei() != null) {
                reciever.received(packet);
            }
        } else {
            // Anything that is not a packet is an answer and goes back to the device.
            is.write(o);
        }
    }
}
