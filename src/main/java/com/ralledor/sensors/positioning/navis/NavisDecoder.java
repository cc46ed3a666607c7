/*
 * Frames Navis packets from the session buffer: a 16-byte header with an "@NTC" preamble and XOR
 * checksum, then a body whose length the header gives. The first three body bytes select the
 * message type. An identity message stores the device id in the session as "imei", and single or
 * array telemetry messages are parsed through NavisFactory only after that attribute exists.
 * Decoded packets go to the output for NavisHandler, which reads the "event" and "size" attributes
 * set here to build its acknowledgement, so they are set before pdo.write.
 */
package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class NavisDecoder extends PositioningProtocolDecoder {
    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput pdo) throws Exception {
        InputStream sensdata = aBuffer.asInputStream();
        DataInputStream di = new DataInputStream(sensdata);
        int len;
        len = di.available(); 
        // false is returned only where too few bytes are buffered; every other exit returns true,
        // including rejected headers and bodies with unknown tags.
        if (len < NavisConstants.HEADER_SIZE) {
             return false;
        }
        // Получили заголовок
        //  Читаем первые 4 байта - это "@NTC" || 40 4E 54 43
        //  Если пришли не эти данные, то пакет пропускаем
        byte[] bPreambul = new byte[NavisConstants.PREAMBULE.length()];
        di.read(bPreambul, 0, NavisConstants.PREAMBULE.length());
        String sPreambul = new String(bPreambul, NavisConstants.NAVIS_CHARSET);
        // A wrong preamble or checksum drops the packet without writing anything, so no answer is
        // sent.
        if (!sPreambul.equals(NavisConstants.PREAMBULE)) {
            //Проверка невалидного (левого) пакета
            return true;
        }
        // Заголовок - 15 байт вместе с преамбулой, затем байт контрольной суммы
        byte[] header = new byte[15];
        System.arraycopy(bPreambul, 0, header, 0, bPreambul.length);
        di.read(header, bPreambul.length, header.length - bPreambul.length);
        int headerCRC = di.readByte();
        // The checksum is the XOR of the 15 header bytes; both sides are signed bytes, so the
        // comparison also holds for values above 127.
        byte calcCrc = (byte) CrcCalculator.calcCrcSimpleXor(header, header.length);
        if (headerCRC != calcCrc) {
            // проверка невалидного (левого) пакета 
            return true;
        }
        //всё, заголовок пришел успешно, надо получить сайз
        ByteArrayInputStream stream = new ByteArrayInputStream(header, bPreambul.length, header.length - bPreambul.length);
        // The 11 bytes after the preamble are the receiver id (4), sender id (4), body length (2)
        // and a replication byte (1).
        DataInputStream headDI = new DataInputStream(stream);
        long resiverId = headDI.readInt();
        long senderId = headDI.readInt();
        int numOfBytes = headDI.readShort();
        //это байт репликации, его не обрабатываем
        headDI.readByte();
         
        len = di.available();
        if (len < numOfBytes) {
            return false;
        }

        // An empty body produces no output, so the handler sends no acknowledgement.
        if (numOfBytes == 0) {
            //не отсылаем подтверждений
            return true;
        }
       
        
        // A tag that matches no case falls through to the final return with no output and the rest
        // of the body unread.
        byte[] bMsgType = new byte[3];
        di.read(bMsgType, 0, bMsgType.length);
        String msgType = new String(bMsgType, NavisConstants.NAVIS_CHARSET);
        String imei = new String();
        switch (msgType) {
            // IMEI 
            case NavisConstants.ID_MSG: {           // *>S
                //получаем ид, он же имей
                imei = NavisUtils.getId(di, numOfBytes, imei);
                // Later telemetry messages on this session need this attribute. The packet carries
                // no time, and NavisHandler uses that to answer with the identity acknowledgement.
                is.setAttribute("imei", imei);
                PositioningPacket psPacket = new PositioningPacket();
                psPacket.setImei(imei);
                psPacket.setValidity(true);
                pdo.write(psPacket);
                return true;
            }
            case NavisConstants.TELEMETRIK_MSG: {   // *>T
                if (is.getAttribute("imei") != null) {
                    imei = (String)is.getAttribute("imei");
                    PositioningPacket psPacket = new PositioningPacket();
                    long num;
                   try {
                        num = NavisFactory.parseMessage(di, psPacket, imei);
                        // The record number is kept for NavisHandler to echo back. If parsing
                        // throws, nothing is written and the attribute keeps its previous value.
                        is.setAttribute("event", num); 
                        
                    } catch (IOException ex) { 
                        return true;
                    }
                   pdo.write(psPacket);
                } else {
                    // Telemetry that arrives before an identity message is discarded and the
                    // session is closed.
                    di.skip(di.available());
                    is.close(false);
                }
                return true;
            }
            case NavisConstants.TELEMETRIK_ARRAY_MSG: { // *>A
                if (is.getAttribute("imei") != null) {
                    imei = (String)is.getAttribute("imei");
                    List<PositioningPacket> psPackets = new ArrayList<>();
                    int size;
                    try {
                        size = NavisFactory.parseMessageArray(di, psPackets, imei); 
                        // Record count, echoed back by NavisHandler; the whole list is written as
                        // one message.
                        is.setAttribute("size", size);
                    } catch (IOException ex) {
                        return true;
                    }
                    pdo.write(psPackets);
                } else {
                    di.skip(di.available());
                    is.close(false);
                }
                return true;
            }
        }
        return true;
    }
}
