/*
 * Routes decoded Amwell messages: position packets go to the shared receiver, and login replies
 * are written back to the same device session to be encoded.
 */
package com.ralledor.sensors.positioning.amwell;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import org.apache.mina.core.session.IoSession;

public class AmwellHandler extends PositioningIoHandler
{

    @Override
    public void doMessageReceive (IoSession session, Object message) throws Exception
    {
        if (message instanceof PositioningPacket)
        {
            PositioningPacket packet = (PositioningPacket) message;
            reciever.received(packet);
        }
        // The two checks are independent, and an object of neither type is ignored.
        if (message instanceof AmwellResponse)
        {
            session.write(message);
        }
    }
    
}
