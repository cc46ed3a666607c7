/*
 * Decodes groups of a protobuf-encoded device record into a PositioningPacket and builds the
 * acknowledgement frame sent back. Each parse method takes a stream positioned inside one group
 * and reads key after key. It splits each key into wire type and field number, then either stores
 * a converted value on the packet or reads the value and drops it, until it meets a key of
 * end-group wire type. The methods share no state apart from the stream and packet passed in, so
 * the caller picks which group parser to run and in what order. skipField discards a value by its
 * wire type, and generateAnswer stands apart from the parsers.
 */
package com.ralledor.sensors.positioning.omnicom;

import com.ralledor.sensors.arithmetic.ByteStuffing;
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.android.altsoft.ProtobufReader;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Holds only constants and static methods, so nothing is kept between calls.
 */
public class OmnicomUtils 
{
    /**
     * Field numbers of the record's protobuf schema: each public *_GROUP value is the number of a
     * top-level group, and the private values after it, up to the next group, are the field
     * numbers inside that group. Field numbers repeat across groups, so a tag only has meaning
     * inside the parser for its own group.
     */
    private final static int REPEATED_MID_UINT32 = 1;
    public final static int GENERAL_GROUP = 2;
    private final static int TIME_UINT32 = 1;
    private final static int IDFAS_UINT32 = 2;
    private final static int IDDRV_BYTES = 3;
    private final static int FLG_UINT32 = 4;
    private final static int MILEAGE_UINT32 = 5;
    private final static int VIMP_UINT32 = 6;
    private final static int TIMP_UINT32 = 7;
    private final static int UBOARD_UINT32 = 8;
    private final static int BATLIFE_UINT32 = 9;
    private final static int SUMACC_SINT32 = 10;
    private final static int PHONE_BYTES = 11;
    private final static int AMTRX_SINT32 = 12;
    private final static int AMTRY_SINT32 = 13;
    private final static int AMTRZ_SINT32 = 14;
    public final static int PHOTO_GROUP = 4;
    private final static int POSBLK_UINT32 = 1;
    private final static int SZPHOTO_UINT32 = 2;
    private final static int SIZE_UINT32 = 3;
    private final static int BUF_BYTES = 4;
    private final static int IDPH_UINT32 = 5;
    private final static int IMGSTAT_UINT32 = 6;
    public final static int NAV_GROUP = 5;
    private final static int LAT_SINT32 = 1;
    private final static int LON_SINT32 = 2;
    private final static int GPSVEL_UINT32 = 3;
    private final static int GPSDIR_UINT32 = 4;
    private final static int GPSNSAT_UINT32 = 5;
    private final static int GPSALT_SINT32 = 6;
    public final static int UNIDT_GROUP = 6;
    private final static int UNIVAL0_SINT32 = 1;
    private final static int UNIVAL1_SINT32 = 2;
    private final static int UNIVAL2_SINT32 = 3;
    private final static int UNIVAL3_SINT32 = 4;
    public final static int CANDT_GROUP = 7;
    /**
     * In this group the field numbers are the SPN numbers themselves, so every SPN field key needs
     * two varint bytes, from 560 for field 70 to 14848 for field 1856 with wire type 0.
     */
    private final static int SPN70_UINT32 = 70;
    private final static int SPN91_UINT32 = 91;
    private final static int SPN100_UINT32 = 100;
    private final static int SPN110_UINT32 = 110;
    private final static int SPN174_UINT32 = 174;
    private final static int SPN175_UINT32 = 175;
    private final static int SPN182_UINT32 = 182;
    private final static int SPN184_UINT32 = 184;
    private final static int SPN190_UINT32 = 190;
    private final static int SPN244_UINT32 = 244;
    private final static int SPN245_UINT32 = 245;
    private final static int SPN247_UINT32 = 247;
    private final static int SPN250_UINT32 = 250;
    private final static int SPN521_UINT32 = 521;
    private final static int SPN522_UINT32 = 522;
    private final static int SPN527_UINT32 = 527;
    private final static int REPEATED_SPN582_UINT32 = 582;
    private final static int SPN597_UINT32 = 597;
    private final static int SPN598_UINT32 = 598;
    private final static int SPN914_UINT32 = 914;
    private final static int SPN916_UINT32 = 916;
    private final static int REPEATED_SPN928_UINT32 = 928;    
    private final static int SPN1624_UINT32 = 1624;    
    private final static int SPN1821_UINT32 = 1821;    
    private final static int SPN1856_UINT32 = 1856;    
    public final static int LLSDT_GROUP = 8;
    /**
     * Fuel-level fields come in threes for sensors 1 to 6 (T, C, F), numbered 3n-2, 3n-1 and 3n;
     * fields 16 to 18 of sensor 6 need two-byte keys.
     */
    private final static int TLLS1_SINT32 = 1;
    private final static int CLLS1_UINT32 = 2;
    private final static int FLLS1_SINT32 = 3;
    private final static int TLLS2_SINT32 = 4;
    private final static int CLLS2_UINT32 = 5;
    private final static int FLLS2_SINT32 = 6;
    private final static int TLLS3_SINT32 = 7;
    private final static int CLLS3_UINT32 = 8;
    private final static int FLLS3_SINT32 = 9;
    private final static int TLLS4_SINT32 = 10;
    private final static int CLLS4_UINT32 = 11;
    private final static int FLLS4_SINT32 = 12;
    private final static int TLLS5_SINT32 = 13;
    private final static int CLLS5_UINT32 = 14;
    private final static int FLLS5_SINT32 = 15;
    private final static int TLLS6_SINT32 = 16;
    private final static int CLLS6_UINT32 = 17;
    private final static int FLLS6_SINT32 = 18;
    public final static int LOG_GROUP = 16;
    private final static int REPEATED_DEBUG_STRING = 1;
    /**
     * Protobuf wire types 3 and 4 mark the start and end of a group; every parse loop stops on a
     * key of wire type 4, whatever its field number.
     */
    public final static int TYPE_START_GROUP = 3;
    private final static int TYPE_END_GROUP = 4;
    // Device time is counted in seconds from 2009-01-01 00:00:00 UTC
    private final static int BASE_TIME = 1230768000;
    /**
     * Coordinates arrive as integers in units of 1e-7 degree, so 10000000 is 1 degree.
     */
    private final static double COORD_MUL = 1e-7;
    private final static int NUM_OF_IMP_INS = 4;
    /**
     * Status codes compared with the FLLS values in parseFuel, which acts only on CODE_LLC_ERROR.
     */
    private final static byte CODE_LLC_OFF = 0;
    private final static byte CODE_LLC_NOT_READY = 1;
    private final static byte CODE_LLC_READY = 2;
    private final static byte CODE_LLC_ERROR = 3;
    /**
     * Bit masks over the general group's status word, one per bit from bit 0 upward; parseGeneral
     * tests only the GPS, SOS and discrete bits.
     */
    private final static byte FLAG_FIRE = 1;
    private final static byte FLAG_GSM_SIGNAL = 1 << 1;
    private final static byte FLAG_GPS_CORRECT = 1 << 2;
    private final static byte FLAG_ROUMING = 1 << 3;
    private final static byte FLAG_POWER = 1 << 4;
    private final static byte FLAG_SOS = 1 << 5;
    private final static byte FLAG_OPEN = 1 << 6;
    /**
     * This mask is an int because 1 << 7 = 128 is above the byte range of -128 to 127; as a byte
     * it would become -128.
     */
    private final static int FLAG_DISCRETE = 1 << 7;
    
    /**
     * Reads the general group into psPacket: the time, the validity and SOS flags plus discrete
     * output 0 from the status word, and the board voltage, while every other listed field is read
     * and dropped. Returns true once the end-group key is read, and false if reading throws
     * IOException or NotAllBytesException, in which case fields already set stay set on the
     * packet.
     */
    public static boolean parseGeneral(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            // One key and its value per pass; the only normal exit is the end-group check below,
            // so the stream must contain that key.
            while (true)
            {
                // Every field in this group has a number up to 14, so each key fits one byte as
                // field number times 8 plus wire type; for example 0x08 is field 1 (time) with
                // varint type 0.
                byte firstInfoByte = aInfo.readByte();

                int type = ProtobufReader.getType(firstInfoByte);
                int tag = ProtobufReader.getTag(firstInfoByte);

                // The wire type is tested before the tag because the end key carries the group's
                // own number: here it is 2 × 8 + 4 = 20, whose tag 2 equals IDFAS and would
                // otherwise be read as a varint.
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                // A tag with no case leaves its value unread, so every field the group can carry
                // needs a case that consumes its value before the next key is read.
                switch (tag)
                {
                    case TIME_UINT32:
                    {
                        // The sum is done in long, since timeInS is long, before scaling to
                        // milliseconds; for example timeInS = 100 gives (1230768000 + 100) × 1000
                        // = 1230768100000 ms.
                        long timeInS = ProtobufReader.readVariant(aInfo);
                        Date time = new Date((BASE_TIME + timeInS) *1000);
                        psPacket.setTime(time);
                    }
                    break;

                    case IDFAS_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case IDDRV_BYTES:
                    {
                        // Length-delimited fields are consumed with readLengthDelimited rather
                        // than readVariant, so the stream lands on the next key.
                        ProtobufReader.readLengthDelimited(aInfo);
                    }
                    break;

                    case FLG_UINT32:
                    {
                        // Each flag is one masked bit; for example status 164 (128 + 32 + 4) sets
                        // validity, SOS and discrete output 0 all true, while status 0 sets all
                        // three false.
                        long status = ProtobufReader.readVariant(aInfo);
                        psPacket.setValidity((status & FLAG_GPS_CORRECT) > 0);
                        psPacket.setSOS((status & FLAG_SOS) > 0);
                        psPacket.getDiscretteOuts().put(0, (status & FLAG_DISCRETE) > 0);
                    }
                    break;

                    case MILEAGE_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case VIMP_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case TIMP_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case UBOARD_UINT32:
                    {
                        // The voltage arrives in tenths: raw 125 becomes 12.5.
                        float uBoard = (float) (ProtobufReader.readVariant(aInfo) * 0.1);
                        psPacket.setUIn(uBoard);
                    }
                    break;

                    case BATLIFE_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SUMACC_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case PHONE_BYTES:
                    {
                        ProtobufReader.readLengthDelimited(aInfo);
                    }
                    break;

                    case AMTRX_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case AMTRY_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case AMTRZ_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;
                }    
            }
            // Reached only through the end-group key.
            return true;
        }
        catch (IOException ioEx)
        {
            // DataInputStream.readByte throws EOFException, an IOException, when the stream ends
            // before the end-group key.
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Walks the photo group to its end key without storing anything on psPacket, so its effect is
     * to move the stream past the group; keys and the result follow the same rules as
     * parseGeneral.
     */
    public static boolean parsePhoto(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            while (true)
            {
                // Photo field numbers stop at 6, so a one-byte key is enough here too.
                byte firstInfoByte = aInfo.readByte();        
                int type = ProtobufReader.getType(firstInfoByte);
                int tag = ProtobufReader.getTag(firstInfoByte);
                
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                
                switch (tag)
                {
                    case POSBLK_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SZPHOTO_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SIZE_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case BUF_BYTES:
                    {
                        // The image buffer is length-delimited, not a varint, so it has to be
                        // skipped by its length prefix, itself a varint (two bytes from a block
                        // of 128 bytes on).
                        skipField(aInfo, 2);
                    }
                    break;

                    case IDPH_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case IMGSTAT_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;
                }
            }    
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Stores latitude, longitude, speed, azimuth, satellite count and altitude on psPacket; keys,
     * end detection and the result work as in parseGeneral.
     */
    public static boolean parseNAV(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            while (true)
            {
                // Navigation field numbers stop at 6, so each key fits one byte.
                byte firstInfoByte = aInfo.readByte();        
                int type = ProtobufReader.getType(firstInfoByte);
                int tag = ProtobufReader.getTag(firstInfoByte);
                
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                
                switch (tag)
                {
                    case LAT_SINT32:
                    {
                        long lat = ProtobufReader.readVariant(aInfo);
                        // Sint32 fields are zigzag-encoded: n >= 0 is sent as 2n and n < 0 as
                        // -2n - 1. The integer is decoded before scaling. For example, raw
                        // 1111111110 gives 555555555 × 1e-7 = 55.5555555 degrees, raw 1111111109
                        // gives -55.5555555.
                        psPacket.setLatitude((float) (((lat >>> 1) ^ -(lat & 1)) * COORD_MUL));
                    }
                    break;

                    case LON_SINT32:
                    {
                        long lon = ProtobufReader.readVariant(aInfo);
                        // Decoded and scaled like latitude; for example raw 3 gives -2 × 1e-7 =
                        // -0.0000002 degrees.
                        psPacket.setLongtitude((float) (((lon >>> 1) ^ -(lon & 1)) * COORD_MUL));
                    }
                    break;

                    case GPSVEL_UINT32:
                    {
                        long spd = ProtobufReader.readVariant(aInfo);
                        // Speed arrives in tenths: raw 605 becomes 60.5.
                        psPacket.setSpeed((float) (spd * 0.1));
                    }
                    break;

                    case GPSDIR_UINT32:
                    {
                        long azimuth = ProtobufReader.readVariant(aInfo);
                        // The azimuth is stored as the raw varint, with no scaling.
                        psPacket.setAzimuth(azimuth);
                    }
                    break;

                    case GPSNSAT_UINT32:
                    {
                        long sats = ProtobufReader.readVariant(aInfo);
                        // The count is narrowed to int before it is stored.
                        psPacket.setSattelitesCount((int) sats);
                    }
                    break;

                    case GPSALT_SINT32:
                    {
                        long altitude = ProtobufReader.readVariant(aInfo);
                        // The value is zigzag-decoded the same way as the coordinates, then scaled
                        // by tenths. For example, raw 2000 gives 1000 × 0.1 = 100.0.
                        psPacket.setAltitude((float) (((altitude >>> 1) ^ -(altitude & 1)) * 0.1));
                    }
                    break;
                }
            }    
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Copies the group's four values into psPacket's impulse inputs under keys 0 to 3, each as the
     * raw varint narrowed to int; keys, end detection and the result work as in parseGeneral.
     */
    public static boolean parseInputs(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            while (true)
            {
                byte firstInfoByte = aInfo.readByte();        
                int type = ProtobufReader.getType(firstInfoByte);
                int tag = ProtobufReader.getTag(firstInfoByte);
                
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                
                switch (tag)
                {
                    case UNIVAL0_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(0, (int) input);
                    }
                    break;

                    case UNIVAL1_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(1, (int) input);
                    }
                    break;

                    case UNIVAL2_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(2, (int) input);
                    }
                    break;

                    case UNIVAL3_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(3, (int) input);
                    }
                    break;
                }
            }    
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Reads the six fuel-level sensors: the count of sensor n goes to impulse input n + 3 (keys 4
     * to 9), and that entry is removed when the sensor's flag equals CODE_LLC_ERROR. The T fields
     * are read and dropped, and the result follows the same rules as parseGeneral.
     */
    public static boolean parseFuel(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            while (true)
            {
                // Field numbers above 15 take keys of more than one byte.
                long key = ProtobufReader.readVariant(aInfo);
                // Casting the key to byte keeps its low 8 bits, which still hold the 3-bit wire
                // type, and the tag is the key shifted right by 3; for example key 128, sent as
                // 0x80 0x01, is field 16 with wire type 0.
                int type = ProtobufReader.getType((byte) key);
                int tag = (int) (key >>> 3);
                
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                
                switch (tag)
                {
                    case TLLS1_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case CLLS1_UINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        // Sensor 1's count is stored under input 4; sensors 2 to 6 follow at 5 to
                        // 9.
                        psPacket.getImpulseIns().put(4, (int) input); 
                    }
                    break;

                    case FLLS1_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        // Only code 3 removes the entry: CLLS1 = 500 followed by FLLS1 = 3 leaves
                        // key 4 absent, while FLLS1 = 2 keeps 500. A count that arrives after the
                        // error flag is stored anyway, since the removal only affects what is
                        // already there.
                        if (input == CODE_LLC_ERROR)
                            psPacket.getImpulseIns().remove(4);
                    }
                    break;

                    case TLLS2_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case CLLS2_UINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(5, (int) input); 
                    }
                    break;

                    case FLLS2_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        if (input == CODE_LLC_ERROR)
                            psPacket.getImpulseIns().remove(5);
                    }
                    break;

                    case TLLS3_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case CLLS3_UINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(6, (int) input); 
                    }
                    break;

                    case FLLS3_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        if (input == CODE_LLC_ERROR)
                            psPacket.getImpulseIns().remove(6);
                    }
                    break;

                    case TLLS4_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case CLLS4_UINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(7, (int) input);
                    }
                    break;

                    case FLLS4_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        if (input == CODE_LLC_ERROR)
                            psPacket.getImpulseIns().remove(7);
                    }
                    break;

                    case TLLS5_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case CLLS5_UINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(8, (int) input);
                    }
                    break;

                    case FLLS5_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        if (input == CODE_LLC_ERROR)
                            psPacket.getImpulseIns().remove(8);
                    }
                    break;

                    case TLLS6_SINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case CLLS6_UINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        psPacket.getImpulseIns().put(9, (int) input);
                    }
                    break;

                    case FLLS6_SINT32:
                    {
                        long input = ProtobufReader.readVariant(aInfo);
                        if (input == CODE_LLC_ERROR)
                            psPacket.getImpulseIns().remove(9);
                    }
                    break;
                }
            }    
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Reads the CAN group and stores nothing on psPacket; single-valued SPN fields are read as one
     * varint each and the two repeated ones are skipped by wire type. Keys, end detection and the
     * result work as in parseGeneral.
     */
    public static boolean parseCan(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            while (true)
            {
                // Field numbers above 15 take keys of more than one byte.
                long key = ProtobufReader.readVariant(aInfo);
                int type = ProtobufReader.getType((byte) key);
                // For example field 70 with wire type 0 is key 560, sent as 0xB0 0x04, and gives
                // tag 70.
                int tag = (int) (key >>> 3);
                
                // This group's own end key is 7 × 8 + 4 = 60, a single byte, which the varint read
                // takes just the same.
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                
                switch (tag)
                {
                    // These cases read one varint whatever the key's wire type, so the sender is
                    // expected to use wire type 0 for them.
                    case SPN174_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN175_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN100_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN110_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN247_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN250_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN182_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN184_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN190_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN244_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN245_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN521_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN522_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN527_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case REPEATED_SPN582_UINT32:
                    {
                        // A repeated field may arrive packed or as single varints, so it is skipped
                        // by its wire type.
                        skipField(aInfo, type);
                    }
                    break;

                    case SPN597_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN598_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN70_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN91_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN1624_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN1821_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN1856_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN914_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case SPN916_UINT32:
                    {
                        ProtobufReader.readVariant(aInfo);
                    }
                    break;

                    case REPEATED_SPN928_UINT32:
                    {
                        skipField(aInfo, type);
                    }
                    break;
                }
            }    
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Moves past the log group, reading each debug string and dropping it; a repeated string
     * arrives as separate key and value pairs, each matching the one case.
     */
    public static boolean parseLog(DataInputStream aInfo, PositioningPacket psPacket)
    {
        try
        {
            while (true)
            {
                // Field numbers above 15 take keys of more than one byte.
                long key = ProtobufReader.readVariant(aInfo);
                int type = ProtobufReader.getType((byte) key);
                int tag = (int) (key >>> 3);
                
                if (type == OmnicomUtils.TYPE_END_GROUP)
                    break;
                
                switch (tag)
                {
                    case REPEATED_DEBUG_STRING:
                    {
                        ProtobufReader.readLengthDelimited(aInfo);
                    }
                    break;
                }
            }    
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }
    
    /**
     * Skips the value of a field by its wire type: a varint, 8 bytes, a length-delimited value, a
     * group up to its end key, or 4 bytes. It returns false under the same conditions as
     * parseGeneral.
     */
    public static boolean skipField(DataInputStream aInfo, int aType)
    {
        try
        {
            // Cases follow the protobuf wire types; types 4, 6 and 7 match no case, so nothing is
            // read and the method still returns true.
            switch (aType)
            {
                case 0:
                    ProtobufReader.readVariant(aInfo);
                    break;
                // Wire type 1 is a fixed 64-bit value.
                case 1:
                    aInfo.skipBytes(8);
                    break;
                // The length prefix is a varint; for example bytes 0x85 0x01 give 5 + 1 × 128 =
                // 133, so 133 bytes are skipped.
                case 2:
                    aInfo.skipBytes((int) ProtobufReader.readVariant(aInfo));
                    break;
                // A group is skipped key by key: the low 3 bits of each key are its wire type,
                // each value is skipped by a recursive call, and the loop stops at the first
                // end-group key. A nested group is consumed by the inner call up to its own end
                // key, so the outer loop then goes on.
                case TYPE_START_GROUP:
                    int type;
                    while ((type = (int) (ProtobufReader.readVariant(aInfo) & 7)) != TYPE_END_GROUP)
                        skipField(aInfo, type);
                    break;
                // Wire type 5 is a fixed 32-bit value.
                case 5:
                    aInfo.skipBytes(4);
                    break;
            }
            return true;
        }
        catch (IOException ioEx)
        {
            return false;
        }
        catch (NotAllBytesException nabEx)
        {
            return false;
        }
    }

    /**
     * Builds the acknowledgement for record recordNum. The frame is 1 command byte, a 2-byte
     * length of 4, the 4-byte record number, and a 2-byte CRC over the first 7 bytes. Then the
     * whole frame is byte-stuffed and the start byte put before it.
     */
    public static byte[] generateAnswer(int aCmd, int recordNum)
    {
        ByteArrayOutputStream output;
        DataOutputStream out;
        try
        {
            output = new ByteArrayOutputStream();
            out = new DataOutputStream(output);

            // DataOutputStream.write(int) writes only the low 8 bits of aCmd.
            out.write(aCmd);
            // The length field is the constant 4, the size of the record number that follows it.
            LENumbers.writeInt(4, out, 2);
            LENumbers.writeInt(recordNum, out, 4);
            // The CRC covers the 7 bytes written so far (command, length and record number); the
            // cast keeps its low 16 bits, which are then written in 2 bytes.
            short crc = (short) CrcCalculator.calcCRC16CCITT(output.toByteArray(), output.toByteArray().length);
            LENumbers.writeInt(crc,  out, 2);

            // Stuffing runs after the CRC is appended, so the CRC is computed on unstuffed bytes
            // and its own bytes are stuffed along with the rest.
            byte[] result = ByteStuffing.staffPack(output.toByteArray(), OmnicomConstants.START_BYTE, OmnicomConstants.STUFF_BYTE, OmnicomConstants.UNSTAFF_START, OmnicomConstants.UNSTAFF_STUFF);
            // The buffer is reused for the final frame; the stuffed bytes are already held in
            // result, so clearing it loses nothing.
            output.reset();
            // The start byte is written after stuffing, so it is not itself stuffed.
            output.write(OmnicomConstants.START_BYTE);
            output.write(result);
            return output.toByteArray();        
        }
        catch (IOException ex)
        {
            // On failure callers get a one-byte array holding 0 rather than null or an exception.
            return new byte[]{0};
        }        
    }
}
