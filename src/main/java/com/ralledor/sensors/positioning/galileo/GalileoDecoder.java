/*
 * Turns incoming bytes into PositioningPacket objects. tryDecode hands the stream to
 * GalileoUtils.CheckPack, which checks one frame and queues its CRC on the session. It then passes
 * the frame body to parseProto and writes the resulting packet downstream. The session's imei
 * attribute carries the IMEI from the frame that sent it to later frames that omit it.
 */
package com.ralledor.sensors.positioning.galileo;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.exceptions.BadCrcException;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.DataInputStream;
import java.io.InputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class GalileoDecoder extends PositioningProtocolDecoder
{

    protected static final int PACKET_HEADER_SIZE = 4;
    protected static final int IMEI_DATA_PACKET_SIZE = 15;
    protected static final int IMEI_DATA_PACKET_HEAD_SIZE = 2;
    /**
     * Polynomial passed to CrcCalculator.calcCrc16IBM, with initial value 0xFFFF, when CheckPack
     * verifies a frame.
     */
    protected static final int CRC_POLY = 0xA001;
    
    
    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput output) throws Exception
    {
        InputStream sensdata = aBuffer.asInputStream();
        DataInputStream di = new DataInputStream(sensdata);
        // The start byte, two size bytes and two CRC bytes make 5, so at least one more byte is
        // required here; a 5-byte frame with an empty body waits for more data.
        if( di.available() > 5) {
            try {
                DataInputStream pkg = GalileoUtils.CheckPack(di, is);
                // datapack is present and is valid
                PositioningPacket psPack = new PositioningPacket();
                if (GalileoUtils.parseProto(pkg, psPack))
                {
                   // An IMEI found in this frame is stored on the session. A frame without one
                   // borrows the stored value, and if none has been seen yet the packet is marked
                   // invalid, so the handler does not pass it on but still acknowledges it.
                   if (psPack.getImei() != null) {
                       is.setAttribute("imei", psPack.getImei());
                   } else {
                       if (is.getAttribute("imei") != null) {
                           psPack.setImei((String)is.getAttribute("imei"));
                       }
                       else {
                           psPack.setValidity(false);
                       }
                   } 
                   output.write(psPack);
                } 
                else {
                    // A read failure inside parseProto still yields a written packet, marked
                    // invalid, so the handler still acknowledges the frame.
                    psPack.setValidity(false);
                    output.write(psPack);
                    }
                // True once a frame has been taken from the buffer; false when too few bytes were
                // present.
                return true;
            } catch (NotAllBytesException nabEx)
            { return false; }
              catch (BadCrcException ex) {
                  return true;
              }
        }
        else
         {
            return false;
         }   
     }

    
}
