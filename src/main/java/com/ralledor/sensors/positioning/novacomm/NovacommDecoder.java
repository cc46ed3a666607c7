/*
 * Decodes one Novacomm frame per call from a MINA buffer and writes the result for
 * NovacommHandler. A frame whose first two bytes hold 15 is an IMEI login. A frame that starts
 * with four zero bytes is an AVL data frame. The login IMEI is kept as the session attribute
 * "imei" and stamped on each valid record of later data frames. tryDecode returns false when more
 * bytes are needed and true once a frame was handled or dropped.
 */
package com.ralledor.sensors.positioning.novacomm;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.exceptions.BadCrcException;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;
import com.ralledor.sensors.positioning.utils.avl.AVLIOParser;
import com.ralledor.sensors.positioning.utils.avl.ParseAvlUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class NovacommDecoder extends PositioningProtocolDecoder {
    protected static final int PACKET_HEADER_SIZE = 4;
    protected static final int IMEI_DATA_PACKET_SIZE = 15;
    protected static final int IMEI_DATA_PACKET_HEAD_SIZE = 2;
    protected static final int CRC_POLY = 0xA001;

    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput output) throws Exception {
        InputStream sensdata = aBuffer.asInputStream();
        DataInputStream di = new DataInputStream(sensdata);
        //get available data from stream
        int len = di.available();
        // Fewer than four bytes cannot hold either header, so the decoder waits for more input.
        if (len < PACKET_HEADER_SIZE) {
            return false;
        }
        int lenread = 0;
        // parse header of data packet
        int head = di.readShort();
        String imei = "";
        // The big-endian short is the IMEI length, so bytes 00 0F give 15; any other value must be
        // zero to start a data frame.
        if (head == IMEI_DATA_PACKET_SIZE) {
            try {
                imei = ParseAvlUtils.getImei(di);
            } catch (NotAllBytesException nAllBytes) {
                return false;
            } catch (IOException | NumberFormatException iOEx) {
                return true;
            }
            PositioningPacket packet = new PositioningPacket();
            packet.setImei(imei);
            is.setAttribute("imei", imei);
            packet.setValidity(true);
            output.write(packet);
        } else {
            // A nonzero header other than 15 is unknown data: the rest of the available bytes is
            // skipped and the call returns true.
            if (head != 0) {
                di.skip(di.available());
                return true;
            }
            head = di.readShort();
            if (head != 0) {
                di.skip(di.available());
                return true;
            }
            byte[] avlPack;
            try {
                avlPack = ParseAvlUtils.unwrapData(di, CRC_POLY);
            } catch (NotAllBytesException nAllBEx) {
                return false;
            } catch (BadCrcException | IOException bCRC) {
                return true;
            }
            List psPackets = new ArrayList<PositioningPacket>();
            AVLIOParser aIoParser = new NovacommIOParser();
            if (ParseAvlUtils.parseAvlPacket(avlPack, psPackets, aIoParser)) {
                // Records are only delivered after a login; without the IMEI attribute the session
                // is closed and the parsed records are discarded.
                if (is.getAttribute("imei") == null) {
                    is.close(false);
                    return true;
                }
                imei = (String) is.getAttribute("imei");
                for (int i = 0; i < psPackets.size(); i++) {
                    if (((PositioningPacket) psPackets.get(i)).getValidity()) {
                        ((PositioningPacket) psPackets.get(i)).setImei(imei);
                    }
                }
                output.write(psPackets);
            }
        }
        return true;
    }
}
