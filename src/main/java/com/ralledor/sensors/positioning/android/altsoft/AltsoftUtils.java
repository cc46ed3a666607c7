/*
 * Parses one position fix from a protobuf-like stream of single-byte keys and their values,
 * filling a PositioningPacket field by field. The decoder calls parseFix repeatedly on one
 * DataInputStream. A fix ends where the next IMEI key begins, and the stream is rewound to that
 * key so the following call starts on it. Tags map to packet setters, and the value reader is
 * picked from the tag alone.
 */
package com.ralledor.sensors.positioning.android.altsoft;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.mina.core.session.IoSession;

public class AltsoftUtils {
    
    private static final int BYTE_MASK = 127;
    
    private static final byte TYPE_VARIANT = 0x0;
    private static final byte TYPE_DOUBLE = 0x1;
    private static final byte TYPE_LDELIM = 0x2;
    private static final byte TYPE_START_GROUP = 0x3;
    private static final byte TYPE_END_GROUP = 0x4;
    private static final byte TYPE_32BIT = 0x5;
    
    /**
     * Field numbers as returned by ProtobufReader.getTag; the wire type does not take part in
     * choosing a reader.
     */
    private static final byte TAG_IMEI = 1;
    private static final byte TAG_TIME = 2;
    private static final byte TAG_LATITUDE = 3;
    private static final byte TAG_LONGITUDE = 4;
    private static final byte TAG_BATTERY = 5;
    private static final byte TAG_ACCURACY = 6;
    private static final byte TAG_SAT_COUNT = 7;
    private static final byte TAG_ALTITUDE = 8;
    private static final byte TAG_AZIMUTH = 9;
    private static final byte TAG_SPEED = 10;
    private static final byte TAG_IS_CHARGING = 11;
    private static final byte TAG_IS_ALARM = 12;

    /**
     * Reads protobuf-style fields until a second IMEI tag starts the next fix. A fix counts as
     * complete only if a battery field was seen; otherwise it gives false when the next fix
     * follows, and NotAllBytesException is thrown at the end of the buffer.
     */
    public static boolean parseFix(DataInputStream aInfo, PositioningPacket aPack, IoSession is) throws NotAllBytesException, IOException {
        boolean nessFull = false;
        
        while(aInfo.available() > 0) {               
            // Marking before each key lets the IMEI check below rewind over the key byte; the
            // limit covers everything still available.
            if (aInfo.markSupported())
                aInfo.mark(aInfo.available());
            byte firstInfoByte = aInfo.readByte();

            // E.g. key 0x0A gives type 2 and tag 1 (IMEI), and key 0x29 gives type 1 and tag 5
            // (battery).
            byte type = ProtobufReader.getType(firstInfoByte);
            int tag = ProtobufReader.getTag(firstInfoByte);       

            // A tag outside these cases consumes only its key byte, and any value bytes are then
            // read as further keys.
            switch (tag) {
                case TAG_IMEI:
                    // An IMEI that is already set means this key opens the next fix, so the fix
                    // ends here and the stream is put back to the key.
                    if( aPack.getImei() != null ){
                        if ( aInfo.markSupported())
                            aInfo.reset();
                        return nessFull ;
                    }
                    else{
                        try {
                            String imei = ProtobufReader.readString (aInfo);                        
                            is.setAttribute("imei", imei );
                            aPack.setImei( imei );
                        }
                        catch (NumberFormatException nfEx) {
                            return false;
                        }
                    }
                    break;
                case TAG_TIME:
                    // The variant is taken as milliseconds since the epoch, as the Date(long)
                    // constructor expects.
                    aPack.setTime( new Date (ProtobufReader.readVariant(aInfo)) );
                    break;
                case TAG_LATITUDE:
                    // Coordinates arrive as eight-byte doubles and are narrowed to float.
                    aPack.setLatitude( (float) ProtobufReader.readDouble(aInfo) );
                    break;
                case TAG_LONGITUDE:
                    aPack.setLongtitude( (float) ProtobufReader.readDouble(aInfo));   
                    break;  
                case TAG_BATTERY:
                    aPack.setUBattery((float)ProtobufReader.readDouble(aInfo) );
                    // The battery field is the one that marks the fix as complete.
                    nessFull = true;                    
                    break;
                case TAG_ACCURACY:
                    // Accuracy and charging state are read only to move past their bytes.
                    float accuracy = ProtobufReader.readFloat (aInfo);             
                    break;
                case TAG_SAT_COUNT:
                    aPack.setSattelitesCount((int)ProtobufReader.readVariant(aInfo));
                    break;
                case TAG_ALTITUDE:
                    aPack.setAltitude( (float) ProtobufReader.readDouble(aInfo) );
                    break;
                case TAG_AZIMUTH:
                    aPack.setAzimuth( ProtobufReader.readFloat(aInfo) );
                    break;
                case TAG_SPEED:
                    aPack.setSpeed(ProtobufReader.readFloat(aInfo));                    
                    break;
                case TAG_IS_CHARGING:                    
                    int isCharging = (int) ProtobufReader.readVariant(aInfo);                    
                    break;
                case TAG_IS_ALARM:
                    int isSos = (int) ProtobufReader.readVariant(aInfo);
                    // Any positive value sets SOS; zero clears it.
                    if (isSos > 0)
                        aPack.setSOS( true );
                    else
                        aPack.setSOS( false );
                    break;   
            }           
        }
        // At the end of the buffer a fix with a battery reading is accepted; otherwise the
        // exception tells the decoder to wait for more bytes.
        if( nessFull )
            return true;
        else throw new NotAllBytesException();	// not enough info
    }
}
