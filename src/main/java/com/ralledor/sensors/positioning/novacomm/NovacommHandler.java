/*
 * Acknowledges decoded Novacomm frames and passes valid records to the receiver inherited from
 * PositioningIoHandler.
 */
package com.ralledor.sensors.positioning.novacomm;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.List;

import org.apache.mina.core.session.IoSession;

public class NovacommHandler extends PositioningIoHandler{
    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        if (o instanceof List) {
            List<PositioningPacket> ps_packets =(List) o;
            // The count is sent before delivery and includes records marked invalid, so a list of
            // 5 with one invalid record still sends 5.
            is.write(ps_packets.size());
            for (int i = 0; i < ps_packets.size(); i++) {
                if (ps_packets.get(i).getValidity()) {
                    reciever.received(ps_packets.get(i));
                }
            }
        } else {
            assert o instanceof PositioningPacket;
            PositioningPacket packet = (PositioningPacket) o;
            // Login packets with an empty or null IMEI get no reply at all.
            if (packet.getImei() != null && !packet.getImei().isEmpty()) {
                if (packet.getValidity()) {
                    is.write((byte) 0x01);
                } else {
                    is.write((byte) 0x00);
                }
            }
        }
    }
}
