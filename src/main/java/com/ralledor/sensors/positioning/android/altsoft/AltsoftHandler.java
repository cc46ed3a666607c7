/*
 * Unpacks the List the Altsoft decoder emits and passes each packet whose validity flag is set to
 * the shared receiver; messages that are not a List are ignored.
 */
package com.ralledor.sensors.positioning.android.altsoft;

import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.List;

import org.apache.mina.core.session.IoSession;

public class AltsoftHandler extends PositioningIoHandler {

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {        
        // The element type is not checked, so a list of anything else fails with
        // ClassCastException when an element is read.
        if (o instanceof List) {
            List<PositioningPacket> ps_packets = (List<PositioningPacket>)o;
            for (int i = 0; i < ps_packets.size(); i++)
                if (ps_packets.get(i).getValidity())
                    reciever.received( ps_packets.get(i) );                                
        }         
    }    
}
