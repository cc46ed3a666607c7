/*
 * Forwards decoded Navis packets and answers the terminal. For a list from an array message, each
 * valid packet is passed to reciever, and then the session's "size" count is written back even
 * when some or none of the packets are valid. A single packet needs a non-empty imei and validity
 * set before anything happens. With a time, it is forwarded and answered with the session's
 * "event" number; without one, it is answered with the identity acknowledgement. Other single
 * packets get no answer. The Integer and Long answers rely on NavisEncoder's type checks to pick
 * the reply tag.
 */
package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.List;

import org.apache.mina.core.session.IoSession;

public class NavisHandler extends PositioningIoHandler {

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        // события в момент, когда сообщение получено       
       if (o instanceof List) {
            List<PositioningPacket> ps_packets = (List<PositioningPacket>)o;
            
            // Если это пакеты телеметрии в виде массива, то обрабатываем в цикле каждый пакет
            // и передаем валидные получателю
            
            int numOfPack = 0;
            for (int i = 0; i < ps_packets.size(); i++){
                numOfPack++;
                if (ps_packets.get(i).getValidity()) {
                    reciever.received(ps_packets.get(i));
                }
            }
            int size = (int)is.getAttribute("size");
 
            is.write(size);
        } else {
            assert o instanceof PositioningPacket;
            PositioningPacket packet = (PositioningPacket) o;
            if (packet.getImei() != null && !packet.getImei().isEmpty() && packet.getValidity()) {
                if (packet.getTime() != null) {
                    reciever.received(packet);
                    long evId = (long)is.getAttribute("event");
                    is.write(evId);
                } else {
                    is.write(NavisConstants.ID_ANSWER);
                }
            }
        }
    }

   
    
}
