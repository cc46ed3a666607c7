package com.ralledor.sensors.positioning.mercury;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.exceptions.BadCrcException;

import java.io.DataInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes a main record and the additional records that follow it into one packet. Every record
 * starts with its type byte and ends with the marker 20 01. Returns false until the main record
 * and each additional record begun are complete.
 */
public class MercuryDecoder extends PositioningProtocolDecoder {

    // type, id, flag, time, latitude, longitude, altitude, two speeds, odometer, satellites,
    // status, azimuth, end marker
    protected static final int MAIN_LENGTH = 1 + 8 + 1 + 4 + 4 + 4 + 2 + 4 + 4 + 1 + 1 + 2 + 2;
    // type, id, time
    protected static final int ADD_HEAD_LENGTH = 1 + 8 + 4;
    // the rest of an additional record by its type without the blackbox bit: analog, fuel,
    // driver card, more data, event; 0 is not an additional record
    protected static final int[] ADD_LENGTHS = {0, 0, 14, 10, 75, 5, 3};

    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput pdo) throws Exception {
        // A main record is 38 bytes. A shorter buffer waits for more data, and nothing is
        // consumed.
        if (aBuffer.remaining() < MAIN_LENGTH) {
            return false;
        }
        // Reads through di move aBuffer's position, so remaining() below counts only unread bytes.
        DataInputStream di = new DataInputStream(aBuffer.asInputStream());
        // The first byte is consumed here. If it is an additional record type, the whole buffer is
        // discarded.
        if (additionalLength(di.readByte()) > 0) {
            // an additional record with no main record before it: the bytes are dropped
            aBuffer.position(aBuffer.limit());
            return true;
        }
        PositioningPacket packet = new PositioningPacket();
        packet.setImei(MercuryUtils.getImei(di));
        boolean complete = MercuryUtils.parseData(di, packet);
        while (aBuffer.hasRemaining()) {
            // Peeked without advancing, so a type byte that ends the loop stays in the buffer.
            byte type = aBuffer.get(aBuffer.position());
            int length = additionalLength(type);
            if (length == 0) {
                break;
            }
            // For example, type 2 needs 13 + 14 = 27 bytes. With fewer, the packet is not written
            // in this call.
            if (aBuffer.remaining() < ADD_HEAD_LENGTH + length) {
                return false;
            }
            // Skips the type byte already peeked above.
            di.readByte();
            MercuryUtils.getImeiTimeInAddPack(di, packet);
            try {
                MercuryUtils.switchAndParse(di, packet, type);
            } catch (BadCrcException ex) {
                Logger.getLogger(MercuryDecoder.class.getName()).log(Level.WARNING, "Record of type {0} with a wrong end marker dropped", type);
            }
        }
        // A wrong main end marker drops the packet, but its bytes stay consumed.
        if (complete) {
            pdo.write(packet);
        } else {
            Logger.getLogger(MercuryDecoder.class.getName()).log(Level.WARNING, "Main record with a wrong end marker dropped");
        }
        return true;
    }

    private static int additionalLength(byte aType) {
        // The blackbox bit 0x80 is masked off, so 0x82 and 0x02 both map to 14 bytes.
        int kind = aType & 0x7F;
        // Types 0, 1 and 7 to 127 give 0, which ends the additional records.
        return kind < ADD_LENGTHS.length ? ADD_LENGTHS[kind] : 0;
    }
}
