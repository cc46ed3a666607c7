/*
 * Delivers valid Omnicom records to the inherited receiver and sends each echoed command code back
 * through the encoder.
 */
package com.ralledor.sensors.positioning.omnicom;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.List;

import org.apache.mina.core.session.IoSession;

public class OmnicomHandler extends PositioningIoHandler {
    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        if (o instanceof List) {
            List<PositioningPacket> ps_packets =(List) o;
            for (int i = 0; i < ps_packets.size(); i++) {
                if (ps_packets.get(i).getValidity()) {
                    reciever.received(ps_packets.get(i));
                }
            }
        } else {
            assert o instanceof Integer;
            int cmd = (int) o;
            // The decoder's Integer is narrowed to short so that OmnicomEncoder's instanceof Short
            // check matches; 0x86 stays 0x86.
            is.write((short) cmd);
        }
    }
}
