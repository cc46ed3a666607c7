/*
 * For each decoded packet, forwards valid ones to the receiver and answers every packet, valid or
 * not, with a 3-byte acknowledgement built from the next CRC in the session queue.
 */
package com.ralledor.sensors.positioning.galileo;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.Queue;

import org.apache.mina.core.session.IoSession;

public class GalileoHandler extends PositioningIoHandler
{
    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception 
    {
        assert (o instanceof PositioningPacket);
        PositioningPacket packet = (PositioningPacket)o;
        if (packet.getValidity()) {
            reciever.received(packet);
        }
        // Reply layout: byte 0 is 2, then the CRC low byte, then the high byte; for example, CRC
        // 0x1A2B is sent as 02 2B 1A.
        byte[] answer = new byte[3];
        answer[0] = 2;
        // Queued by CheckPack, one per frame, in the order the packets reach this handler.
        int crc = ((Queue<Integer>)is.getAttribute(GalileoConstants.SESSION_CRC)).poll();
        
        answer[1] = (byte )(crc&0xff);
        answer[2] = (byte)((crc>>>8)&0xff);
        is.write(answer);
    }


}
