/*
 * Splits and reads Galileo frames. CheckPack reads one frame: a start byte, a 2-byte size with its
 * top bit masked off, the body and a CRC-16 over everything before it. On success it queues that
 * CRC on the session and returns a stream over the body alone. parseProto then walks the body as a
 * run of one-byte tags, each followed by a fixed number of value bytes, filling a
 * PositioningPacket. The decoder calls them in that order, and the handler later takes the queued
 * CRC.
 */
package com.ralledor.sensors.positioning.galileo;

import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.exceptions.BadCrcException;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;

import org.apache.mina.core.session.IoSession;

public class GalileoUtils
{


    /**
     * Keeps the low 15 bits of the size field; for example, a raw 0x8010 becomes 0x0010, a 16-byte
     * body.
     */
    private static final int SIZE_MASK = 0x7fff;

    
    /**
     * Validates one frame and returns a stream over its body only. Queues the frame CRC on the
     * session.
     */
    public static DataInputStream CheckPack(DataInputStream aInfo,IoSession is) throws NotAllBytesException, BadCrcException {
        try {
            // Taken before anything is read, so length counts the whole frame, including header
            // and CRC.
            int length = aInfo.available();
            if (aInfo.markSupported()) {
               // The mark lets the header bytes be read a second time after the size check, so
               // that the CRC covers the start and size bytes too.
               aInfo.mark(length);
            }        

            int start = LENumbers.readInt(aInfo, 1);
            if (start != GalileoConstants.START) {
                // A wrong start byte is reported as a CRC failure, which the decoder handles the
                // same way: nothing is written and nothing is acknowledged.
                throw new BadCrcException();
            }
            // так я уже перескочил байт начала и первые два байта номера
            short size = (short)LENumbers.readInt(aInfo, 2);
            size &= SIZE_MASK;   // обрезал фаги
    
            // For example, a size of 16 needs at least 21 bytes available before the frame is
            // read.
            if (length < size+5) { // это размер данных + байт начала, два байта размера и два байта CRC 
                throw new NotAllBytesException();
            };
            if (aInfo.markSupported()) { aInfo.reset();} // возвращаюсь к начальной позиции
            
            byte[] msg = new byte[size+3];// размер данных + байт начала и два байта размера
            for (int i=0; i< size+3;i++) {
                msg[i] = aInfo.readByte();
            }
            // The CRC covers the start byte, both size bytes and the body, excluding the two CRC
            // bytes, and starts from 0xFFFF.
            int crc = CrcCalculator.calcCrc16IBM(msg, 0, msg.length, GalileoDecoder.CRC_POLY, 0xFFFF);
            // The two bytes right after the body hold the frame's CRC.
            int realCrc = LENumbers.readInt(aInfo, 2);
            if (crc != realCrc) {
                throw new BadCrcException();
            }
            // Stored only after the CRC matches, so the handler acknowledges with the verified
            // value; queued, as all frames of one read are decoded before the handler runs.
            is.setAttributeIfAbsent(GalileoConstants.SESSION_CRC, new ArrayDeque<Integer>());
            ((Queue<Integer>) is.getAttribute(GalileoConstants.SESSION_CRC)).add(crc);
            // Offset 3 skips the start and size bytes, so the returned stream begins at the first
            // tag and ends at the last body byte, with the CRC excluded.
            return new DataInputStream (new ByteArrayInputStream (msg,3,size));
        } catch (IOException ex) 
        {
            // Any IOException while reading the frame is reported as BadCrcException, so the
            // decoder drops those bytes without writing a packet.
            throw new BadCrcException();
        }    
    }
    /**
     * Reads tag and value pairs until the body stream is empty. Returns false only when a read
     * fails, after marking the packet invalid. Otherwise returns true, including early when the
     * coordinates tag reports an invalid fix.
     */
    public static final boolean parseProto(DataInputStream aInfo, PositioningPacket aPack)
    {
    
        try {
        while (aInfo.available() > 0) {
            // Masked to the range 0 to 255 so that tags above 0x7F, such as IBUTTON (0x90), match
            // their case constants.
            int tag = aInfo.readByte() & 0xff;
            // A tag with no case reads no value bytes, so the byte after it is taken as the next
            // tag.
            switch(tag)
            {   
                case GalileoConstants.HARDWARE_VER:
                {
                    int hwVer = aInfo.readByte();
                    aPack.setDeviceModel(hwVer);
                    break;
                }
                case GalileoConstants.SOFTWARE_VER:
                {
                    int swVer = aInfo.readByte() & 0xff;
                    break;
                }
                case GalileoConstants.IMEI:
                {
                    // Filled from the end backwards, so the first IMEI byte received becomes the
                    // last character of the string.
                    byte[] imeibytes = new byte[15];
                    for (int i = 14; i>=0; i--) {
                        imeibytes[i] = aInfo.readByte(); 
                    }
                  
                    String imei = new String(imeibytes, "US-ASCII");
                    aPack.setImei(imei);
                    break;
                }
                case GalileoConstants.ID:
                {
                    int devId = LENumbers.readInt(aInfo,2);
                    aPack.setDeviceNumber(devId);
                    break;
                }
                case GalileoConstants.NUM_OF_PACKS:
                {
                    int packNum = LENumbers.readInt(aInfo,2);
                    // TODO: something with the packet number???
                    break;
                }
                case GalileoConstants.TIME_DATE:
                {
                    // Held as long so that multiplying by 1000 cannot overflow an int; for
                    // example, 86400 seconds becomes 86400000 ms before the offset is added.
                    long timeInSec = LENumbers.readInt(aInfo,4);
                    long dt= timeInSec*1000L;
                    dt += GalileoConstants.MS_FROM_1970_TO_2007;
                    aPack.setTime(new Date(dt));
                    break;
                }
                case GalileoConstants.COORDINATES:
                {
                    // Low nibble is the satellite count and high nibble a validity code; for
                    // example, status 0x07 means 7 satellites and code 0, while 0x37 gives code 3.
                    int stat = aInfo.readByte();
                    byte nSat = (byte)(stat & 0x0f);
                    aPack.setSattelitesCount(nSat);
                    byte valid = (byte)((stat >> 4) & 0x0f);
                    // Only code 0 reads the two coordinate values. Any other code marks the packet
                    // invalid and returns at once, leaving the coordinate bytes and all later tags
                    // unread.
                    if (valid == 0) {
                        aPack.setValidity(true);
                        float delim = 1000000;
                        // Values are in millionths; for example, raw 55751244 divided by 1000000
                        // gives about 55.751244, within float precision.
                        float latitude = LENumbers.readInt(aInfo,4) / delim;
                        float longitude = LENumbers.readInt(aInfo,4) / delim;
                        aPack.setLatitude(latitude);
                        aPack.setLongtitude(longitude);
                    } else {
                        aPack.setValidity(false);
                        return true;
                    }
                    break;
                }
                case GalileoConstants.SPEED_COURSE:
                {
                    // Both values are in tenths; for example, raw speed 123 gives 12.3 and raw
                    // azimuth 1800 gives 180.0.
                    float speed = LENumbers.readInt(aInfo,2);
                    float azimuth = LENumbers.readInt(aInfo,2);
                    aPack.setSpeed(speed/10.0f);
                    aPack.setAzimuth(azimuth/10.0f);
                    break;
                }
                case GalileoConstants.HEIGHT:
                {
                    // The cast to short makes values above 32767 negative; for example, raw 0xFFF6
                    // gives -10.
                    short heigth = (short) LENumbers.readInt(aInfo,2);
                    aPack.setAltitude(heigth);
                    break;
                }
                case GalileoConstants.HDOP:
                {
                    // Read as a signed byte and scaled by one tenth; for example, raw 12 gives
                    // 1.2.
                    float hdop = aInfo.readByte();
                    aPack.setHdop(hdop / 10.0f);
                    break;
                }
                case GalileoConstants.STATUS:
                {
                    
                    int status = LENumbers.readInt(aInfo,2);
                    // TODO: here should be the work with device status
                    break;
                }
                case GalileoConstants.VSOURCE:
                {
                    float uSource = LENumbers.readInt(aInfo,2) / 1000.0f;
                    // TODO: here shold be the assignment to aPack
                    break;
                }
                case GalileoConstants.UBAT:
                {
                    // Divided by 1000; for example, raw 3700 gives 3.7.
                    float uBat = LENumbers.readInt(aInfo,2) / 1000.0f;
                    aPack.setUBattery(uBat);
                    break;
                }
                case GalileoConstants.TEMPERATURE:
                {
                    // Read as a signed byte, so 0xFB gives -5.
                    int temp = aInfo.readByte();
                    aPack.setTemperature(temp);
                    break;
                }
                case GalileoConstants.ACC:
                {
                    int acc = LENumbers.readInt(aInfo,4);
                    // TODO: here shold be the assignment to aPack
                    break;
                }
                case GalileoConstants.OUTS:
                {
                    // Bit i of the 16-bit value becomes entry i in the outputs map, lowest bit
                    // first; for example, 0x0005 sets entries 0 and 2 to true and the other 14 to
                    // false.
                    int outs = LENumbers.readInt(aInfo,2);
                    for (int i = 0; i < 16; i++) {
                        aPack.getDiscretteOuts().put(i, (outs & 0x0001) > 0);
                        outs >>>= 1;
                    }
                    break;
                }
                case GalileoConstants.INS:
                {
                    // The same bit-to-map expansion as OUTS, applied to the inputs map.
                    int ins = LENumbers.readInt(aInfo,2);
                    for (int i = 0; i < 16; i++) {
                        aPack.getDiscretteIns().put(i, (ins & 0x0001) > 0);
                        ins >>>= 1;
                    }
                    break;
                }
                case GalileoConstants.AIN0:
                {
                    int ain0 = LENumbers.readInt(aInfo,2);
                    // todo: assignment to aPack
                    break;
                }
                case GalileoConstants.AIN1:
                {
                    int ain1 = LENumbers.readInt(aInfo,2);
                    // todo: assignment to aPack
                    break;
                }
                case GalileoConstants.AIN2:
                {
                    int ain2 = LENumbers.readInt(aInfo,2);
                    // todo: assignment to aPack
                    break;
                }
                case GalileoConstants.AIN3:
                {
                    int ain3 = LENumbers.readInt(aInfo,2);
                    break;
                }
                // Tags 0x54 to 0x57 have no named constant; their 4 or 2 value bytes are read here
                // so that the next byte read is a tag.
                case 0x54:
                {
                    LENumbers.readInt(aInfo,4);
                    break;
                }
                case 0x55:
                {
                    LENumbers.readInt(aInfo,2);
                    break;
                }
                case 0x56:
                {
                    LENumbers.readInt(aInfo,2);
                    break;
                }
                case 0x57:
                {
                    LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.OMNICOM:
                {
                    int omn = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.CAN0:
                {
                    // The 4-byte CAN value is stored under key 0; CAN1 to CAN3 use keys 1 to 3 in
                    // the same map.
                    long can = LENumbers.readInt(aInfo,4);
                    aPack.getCanIns().put(0, can);
                    break;
                }
                case GalileoConstants.CAN1:
                {
                    long can = LENumbers.readInt(aInfo,4);
                    aPack.getCanIns().put(1, can);
                    break;
                }
                case GalileoConstants.CAN2:
                {
                    long can = LENumbers.readInt(aInfo,4);
                    aPack.getCanIns().put(2, can);
                    break;
                }
                case GalileoConstants.CAN3:
                {
                    long can = LENumbers.readInt(aInfo,4);                    
                    aPack.getCanIns().put(3, can);
                    break;
                }
                case GalileoConstants.EXT_TEMP_0:
                {
                    // Each external temperature tag carries 2 value bytes, read here so that the
                    // next byte read is a tag.
                    int ex0 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_1:
                {
                    int ex1 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_2:
                {
                    int ex2 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_3:
                {
                    int ex3 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_4:
                {
                    int ex4 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_5:
                {
                    int ex5 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_6:
                {
                    int ex6 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.EXT_TEMP_7:
                {
                    int ex7 = LENumbers.readInt(aInfo,2);
                    break;
                }
                case GalileoConstants.IBUTTON:
                {
                    // The iButton tag carries 4 value bytes.
                    long iButton = LENumbers.readInt(aInfo,4);
                    break;
                }
                
            }    
        }
        } catch (IOException ex)
        {
            // Reached when a body ends in the middle of a value; the packet is marked invalid, and
            // false makes the decoder write it as invalid.
            aPack.setValidity(false);
            return false;
        }
        // Only a valid coordinates tag marks the packet valid; a frame without one is not a
        // position.
        return true;
        }

        
}
