/*
 * Splits the device byte stream into frames: 0x2929, a type byte, a two-byte length, then a body
 * of that length whose first four bytes are a device id. tryDecode picks a parser by type. The
 * private parse helpers read fields in a fixed order from one shared DataInputStream over the body
 * and fill a PositioningPacket. The two bytes that follow the parsed fields are taken as checksum
 * and end marker. When that checksum matches the one computed over the body, the packet is written
 * out with an IMEI built from the id, and a login frame also yields an AmwellResponse.
 */
package com.ralledor.sensors.positioning.amwell;

import com.ralledor.sensors.arithmetic.CoordConverter;
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.GenerateImeiFromId;
import com.ralledor.sensors.arithmetic.Numbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.cyberglx.BCDDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class AmwellDecoder extends PositioningProtocolDecoder
{

    private final short HEADER = 10537;                 //0x2929
    /**
     * Type codes are compared as signed bytes, so -79 is the wire byte 0xB1 and -128 is 0x80.
     */
    private final byte LOGIN_PACKET_TYPE = -79;         //input
    private final byte LOGIN_RESPONSE_TYPE = 33;        //output
    private final byte ONE_MANUAL_POINT_PACKET_TYPE = -127;
    private final byte ONE_POINT_PACKET_TYPE = -128;
    private final byte ONE_POINT_RESEND_PACKET_TYPE = -114;
    private final byte ALARM_PACKET_TYPE = -126;
    private final byte REPLY_PACKET_TYPE = -123;
    private final byte FIRMWARE_VERSION_PACKET_TYPE = -124; //input
    private final byte PRIFERAL_PACKET_TYPE = -93;
    
    @Override
    public boolean tryDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception
    {
        // Remembered so an incomplete frame can be put back and tried again once more bytes
        // arrive.
        int startPosition = in.position();
        // Reads through this stream move the IoBuffer position forward, which is why the position
        // has to be restored by hand for a short frame.
        DataInputStream data = new DataInputStream(in.asInputStream());
        // With fewer than two bytes nothing is consumed, and false asks for more data.
        if (data.available() >= 2)
        {
            // When the first two bytes are not the header, they stay consumed and the call still
            // returns true.
            if (data.readShort() == HEADER)
            {
                PositioningPacket packet = null;
                AmwellResponse response = null;
                byte packetType = data.readByte();
                // The length counts every body byte: for a one-point frame that is 4 id bytes + 18
                // time and position bytes + 13 status bytes + checksum and end byte = 37.
                int packetLength = data.readUnsignedShort();
                if (data.available() < packetLength)
                {
                    // The header, type and length are un-read, so the next attempt starts at the
                    // header again.
                    in.position(startPosition);
                    return false;
                }
                byte[] packetData = new byte[packetLength];
                
                data.readFully(packetData);
                // Computed over the whole copied body, including its two trailing bytes; it is
                // compared with the stored checksum only after parsing.
                byte calcedCRC = CrcCalculator.amwellCRC(packetData);
                
                // A separate stream over the copied body keeps field parsing inside this frame;
                // each parse helper continues where the previous one stopped.
                DataInputStream packetWrapper = new DataInputStream(new ByteArrayInputStream(packetData));
                long id = convertID(packetWrapper.readInt());
                
                // Each case must consume exactly the fields that come before the checksum, because
                // the two reads after the switch take whatever bytes come next.
                switch (packetType)
                {
                    case ONE_POINT_PACKET_TYPE:
                        packet = new PositioningPacket();
                        parseNormalPositionData(packetWrapper, packet);
                        break;
                    case LOGIN_PACKET_TYPE:
                        packetWrapper.readByte();
                        response = new AmwellResponse();
                        response.setType(LOGIN_RESPONSE_TYPE);
                        response.setReceivedPacketType(LOGIN_PACKET_TYPE);
                        response.setReceivedPacketCRC(calcedCRC);
                    case ONE_MANUAL_POINT_PACKET_TYPE:
                        packet = new PositioningPacket();
                        parseNormalPositionData(packetWrapper, packet);
                        break;
                        
                    case ALARM_PACKET_TYPE:
                        packet = new PositioningPacket();
                        parseAlarmPositionData(packetWrapper, packet);
                        parseAlarmData(packetWrapper, packet);
                        break;
                    case FIRMWARE_VERSION_PACKET_TYPE:
                        // The version text lies between the 4-byte id and the two trailing bytes.
                        byte[] firmwareData = new byte[packetLength - 6];
                        packetWrapper.read(firmwareData);
                        String firmwareStr = new String(firmwareData, "ASCII");
                        break;
                    // Peripheral frames carry a normal position block followed by a
                    // length-prefixed block of keyed records.
                    case PRIFERAL_PACKET_TYPE:
                        packet = new PositioningPacket();
                        parseNormalPositionData(packetWrapper, packet);
                        parsePeripheralData(packetWrapper, packet);
                        break;
                    case ONE_POINT_RESEND_PACKET_TYPE:
                        packet = new PositioningPacket();
                        parseNormalPositionData(packetWrapper, packet);
                        break;
                    case REPLY_PACKET_TYPE:
                        packet = new PositioningPacket();
                        parseNormalPositionData(packetWrapper, packet);
                        break;
                    // With an unknown type no fields are read, so the checksum read below takes
                    // the body byte right after the id, and no packet or reply is produced.
                    default:
                        
                }
                
                byte packetCRC = packetWrapper.readByte();
                byte endByte = packetWrapper.readByte();

                // On a mismatch nothing is emitted, not even a login reply, but the frame is still
                // consumed.
                if (packetCRC == calcedCRC)
                {
                    if (packet != null)
                    {
                        // The IMEI is set here rather than in the parsers because the id was read
                        // before the switch.
                        packet.setImei(GenerateImeiFromId.generateImei(id, "w"));
                        out.write(packet);
                    }
                    if (response != null)
                    {
                        out.write(response);
                    }
                }
                else
                {
                    Logger.getLogger(AmwellDecoder.class.getName()).log(Level.WARNING, "CRC does nor equal. Device imei is {0}", GenerateImeiFromId.generateImei(id, "w"));
                }
            }
            // Returned alike for a complete frame, a bad checksum and a start that is not the
            // header.
            return true;
        }
        return false;
    }
    
    /**
     * Treats bit 31 as the sign. For a negative int only the low 29 bits are kept, the rest is
     * BCD-decoded and divided by 10000, then converted by CoordConverter and negated at the end.
     */
    private float processCoord(int aValue)
    {
        float coord;
        long coordByte;
        boolean isNegative;
        isNegative = aValue < 0;
        if (isNegative)
        {
            aValue &= 0b00011111111111111111111111111111;
        }
        // Integer division drops the last four decoded digits before conversion.
        coordByte = BCDDecoder.BCDLongToLong(aValue) / 10000;
        coord = CoordConverter.converCoord2Float(coordByte);
        return !isNegative ? coord : coord * -1;
    }
    
    /**
     * Reads 18 bytes in order: six BCD time bytes, latitude and longitude as four bytes each, then
     * speed and azimuth as two-byte BCD values.
     */
    private void parsePositionData(DataInputStream aData, PositioningPacket aPacket) throws IOException
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GTM-0"));
        // The six BCD bytes are year (two digits, from 2000), month, day, hour, minute and second,
        // and the month is one-based on the wire.
        calendar.set(2000 + BCDDecoder.BCDByteToInt(aData.readByte()), BCDDecoder.BCDByteToInt(aData.readByte()) - 1, BCDDecoder.BCDByteToInt(aData.readByte()), BCDDecoder.BCDByteToInt(aData.readByte()), BCDDecoder.BCDByteToInt(aData.readByte()), BCDDecoder.BCDByteToInt(aData.readByte()));
        // Cleared because Calendar.getInstance starts from the current time, whose milliseconds
        // would otherwise remain in the fix time.
        calendar.set(Calendar.MILLISECOND, 0);
        aPacket.setTime(calendar.getTime());
        // Latitude comes before longitude on the wire.
        aPacket.setLatitude(processCoord(aData.readInt()));
        aPacket.setLongtitude(processCoord(aData.readInt()));
        aPacket.setSpeed(BCDDecoder.BCDLongToLong(aData.readShort()));
        aPacket.setAzimuth(BCDDecoder.BCDLongToLong(aData.readShort()));
    }
    
    /**
     * After the 18 position bytes it reads 13 more: a status byte, four single-byte readings, a
     * two-byte field and six further bytes. Only the fix bit reaches the packet; the rest are read
     * to keep the stream aligned.
     */
    private void parseNormalPositionData(DataInputStream aData, PositioningPacket aPacket) throws IOException
    {
        parsePositionData(aData, aPacket);
        byte status = aData.readByte();
        
        // Bit 7 set means a valid fix; e.g. status 0xA8 gives valid, GPS state 1 and power state
        // 1, masking before the shift so sign extension does not matter.
        aPacket.setValidity((status & 0b10000000) == 0b10000000);
        byte gpsState = (byte) ((status & 0b01100000) >> 5);
        byte powerState = (byte) ((status & 0b00011000) >> 3);
        
        byte gsmSa = aData.readByte();
        byte gsmSq = aData.readByte();
        byte fuel = aData.readByte();
        byte externalBatValue = aData.readByte();
        
        // Bit 7 marks the fix only; a normal position packet carries no SOS.
        aPacket.setSOS(false);
        
        short directive = aData.readShort();
        
        byte temperature = aData.readByte();
        byte karuselRPM = aData.readByte();
        byte bustleFront = aData.readByte();
        byte bustleRear = aData.readByte();
        
        byte hiwayRPM = aData.readByte();
        byte internalBatValue = aData.readByte();
    }
    
    /**
     * Alarm frames use a shorter status block after the 18 position bytes: one status byte and two
     * voltage bytes.
     */
    private void parseAlarmPositionData(DataInputStream aData, PositioningPacket aPacket) throws IOException
    {
        parsePositionData(aData, aPacket);
        byte status = aData.readByte();
        aPacket.setValidity((status & 0b10000000) == 0b10000000);
        // The low four bits give 0 to 15 satellites; e.g. status 0x87 is a valid fix with 7.
        aPacket.setSattelitesCount(status & 0b00001111);
        byte externalBatteryVoltage = aData.readByte();
        byte internalBatteryVoltage = aData.readByte();
    }
    
    /**
     * Consumes nine alarm bytes without storing any, so the checksum is the next byte in the
     * stream.
     */
    private void parseAlarmData(DataInputStream aData, PositioningPacket aPacket) throws IOException
    {
        byte extDevID = aData.readByte();
        byte devID = aData.readByte();
        byte alarmID = aData.readByte();
        byte alarmAttr1 = aData.readByte();
        byte alarmAttr2 = aData.readByte();
        byte alarmAttr3 = aData.readByte();
        byte alarmAttr4 = aData.readByte();
        byte alarmAttr5 = aData.readByte();
        byte alarmAttr6 = aData.readByte();
    }
    
    /**
     * Reads a two-byte block length, copies that block and walks it as records keyed by one byte,
     * so record parsing cannot run into the checksum that follows the block.
     */
    private void parsePeripheralData(DataInputStream aData, PositioningPacket aPacket) throws IOException
    {
        int length = aData.readUnsignedShort();
        byte[] priferalData = new byte[length];
        aData.readFully(priferalData);
        
        DataInputStream priferalDataWrapper = new DataInputStream(new ByteArrayInputStream(priferalData));
        
        // For keys other than 3, 9, 13 and 14 only the key byte is consumed, and the next byte is
        // taken as a new key.
        while (priferalDataWrapper.available() > 0)
        {
            byte key = priferalDataWrapper.readByte();
            
            switch (key)
            {
                case 3:	//RFID
                    // Keys 3 and 9 carry a one-byte length followed by that many bytes.
                    int len = priferalDataWrapper.readUnsignedByte();
                    byte[] RFID = new byte[len];
                    priferalDataWrapper.readFully(RFID);
                    break;
                case 9:
                	int length2 = priferalDataWrapper.readUnsignedByte();
                    byte[] unknown = new byte[length2];	//TODO: write parsing of this unknown stuff
                    priferalDataWrapper.readFully(unknown);
                    break;
                case 13://			XX  -  температура (первый бит - знак + или - , остальные - число)
                    // The byte after key 13 is skipped before the two-byte value.
                    priferalDataWrapper.readByte();
                    short temperature = priferalDataWrapper.readShort();
                    boolean isNegative = temperature < 0;
                    if (isNegative)
                    {
                        temperature &= 0b0111111111111111;
                    }
                    // The compound division truncates to a short: 0x80FB masks to 251, becomes 25
                    // and is stored as -25.
                    temperature /= 10.0;
                    aPacket.setTemperature(!isNegative ? temperature : temperature * -1);
                    break;
                case 14:
                    // A key 14 record is two bytes after the key, and neither is stored.
                    priferalDataWrapper.readByte();
                    byte statos = priferalDataWrapper.readByte();
                    break;
            }
        }
    }
    
    /**
     * Weights byte i of the int by 100^i after taking 128 off the upper two bytes; e.g. bytes 12,
     * 34, 184, 206 become 12, 34, 56, 78 and give 12 + 3400 + 560000 + 78000000 = 78563412.
     */
    private long convertID(int aID) throws IOException
    {
        byte[] intBytes = Numbers.intToByteArray(aID);
        // The subtraction wraps in byte arithmetic, so 184, stored as -72, still ends up as 56.
        intBytes[2] -= 128;
        intBytes[3] -= 128;
        long res = 0L;
        for (int i = 0; i < intBytes.length; ++i)
        {
            long digit = intBytes[i];
            // Math.pow returns a double, and the compound assignment narrows the product back to
            // long.
            digit *= Math.pow(10, i * 2);
            res += digit;
        }
        return res;
    }
}
