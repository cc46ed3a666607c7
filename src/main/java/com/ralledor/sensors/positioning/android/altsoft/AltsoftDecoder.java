/*
 * Decodes a buffer holding one or more fixes from the Android client by calling
 * AltsoftUtils.parseFix until the buffer is drained. All fixes that parsed as complete are written
 * as a single List, which AltsoftHandler then unpacks.
 */
package com.ralledor.sensors.positioning.android.altsoft;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class AltsoftDecoder extends PositioningProtocolDecoder {

    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput output) throws Exception {
        InputStream sensdata = aBuffer.asInputStream();        	
        DataInputStream di = new DataInputStream(sensdata); 
        
        int packLen = di.available();

        List<PositioningPacket> psPackets = new ArrayList<>();

        try {
        // Each parseFix call stops at the next IMEI key, so one iteration yields at most one fix.
        while (di.available() > 0) { 
            PositioningPacket aPack = new PositioningPacket();
            if( AltsoftUtils.parseFix(di, aPack, is) ){
                aPack.setValidity(true);
                psPackets.add(aPack);
            }
            else
                aPack.setValidity(false);
        }
        
        // The list is written even when empty, for instance when no bytes were available.
        output.write( psPackets );
        return true;
        }
        catch (NotAllBytesException nabEx) {
            return false;
        }
        catch(IOException ioEx) {
            return true;
        }
        
    }       
    
}
