/*
 * Low-level readers for the protobuf-like encoding that AltsoftUtils parses. They split a one-byte
 * key into wire type and tag, and read little-endian doubles and floats, strings and byte arrays
 * with a one-byte length, and base-128 variants. readDouble, readFloat, readLengthDelimited and
 * readVariant check available() first and throw NotAllBytesException when the value is not fully
 * in the stream, which the decoder turns into a wait for more data.
 */
package com.ralledor.sensors.positioning.android.altsoft;

import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ProtobufReader {
    
    private static final byte WIRE_MASK = 0x7;
    private static final int BYTE_MASK = 127;
    private static final int VAR_BYTE_MASK = 128;
    private static final int ONE_BYTE_MASK = 255;
    
    private static final int TYPE_VARIANT = 0x0;
    private static final int TYPE_LENGTH_DELIM = 0x2;
    
    private static final String ALTSOFT_CHARSET = "US-ASCII";

    /**
     * The low three bits hold the wire type; e.g. 0x29 gives 1.
     */
    public static byte getType (byte aInfo) {
        return (byte)(aInfo & WIRE_MASK);
    }
    
    /**
     * Bit 7 is cleared before the shift, so a one-byte key yields tags 0 to 15; e.g. 0x29 gives 5.
     */
    public static byte getTag (byte aInfo) {
        return (byte)((aInfo & BYTE_MASK) >>> 3);
    }
    
    public static double readDouble (DataInputStream aInfo) throws NotAllBytesException, IOException {
        if(aInfo.available() >= 8) {
            byte[] bytes = new byte[8];
            aInfo.read(bytes, 0, 8);
            // Little-endian byte order, as in the protobuf fixed 64-bit encoding.
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        } 
        else
            throw new NotAllBytesException();
    }
    
    public static float readFloat (DataInputStream aInfo) throws NotAllBytesException, IOException {
        if(aInfo.available() >= 4) {
            byte[] bytes = new byte[4];
            aInfo.read(bytes, 0, 4);
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        }
        else
            throw new NotAllBytesException();
        
    }
    
    /**
     * The bytes are decoded as US-ASCII.
     */
    public static String readString (DataInputStream aInfo) throws NotAllBytesException, IOException, NumberFormatException {
        byte[] strBytes = readLengthDelimited (aInfo);
        return new String (strBytes, ALTSOFT_CHARSET);
    }
    
    public static byte[] readLengthDelimited (DataInputStream aInfo) throws NotAllBytesException, IOException, NumberFormatException {
        if( aInfo.available() >= 1 ) {
            // The length is one unsigned byte, so at most 255 bytes follow, and the whole value
            // must already be available.
            int len = aInfo.readUnsignedByte();
            if(aInfo.available() >= len) {
                byte[] strBytes = new byte[len];
                aInfo.read(strBytes, 0, len);                
                return strBytes;
            }
            else 
                throw new NotAllBytesException();
            
        }
        else
            throw new NotAllBytesException();
    }
    
    /**
     * Collects bytes until one has bit 7 clear, then joins their low seven bits with the first
     * byte lowest; e.g. 0xAC 0x02 gives 44 | 2<<7 = 300.
     */
    public static long readVariant (DataInputStream aInfo) throws NotAllBytesException, IOException {
        ArrayList<Long> msg = new ArrayList<>();

        while(true) {
            if(aInfo.available() >= 1) {                
                // Masking with 255 keeps a negative byte from sign-extending into the long.
                long firstByte  = aInfo.readByte() & ONE_BYTE_MASK;
                msg.add( firstByte );                
                if( (firstByte & VAR_BYTE_MASK) == 0 ) {                    
                    break;
                }
            }
            else
                throw new NotAllBytesException();
        } 
        
        long result = 0x0L;     
        
        for( int i = 0; i < msg.size(); ++i) {
            long oneByte = msg.get(i);
            oneByte &= ONE_BYTE_MASK;
            // Drops the continuation bit, so only the seven payload bits are shifted in.
            oneByte &= BYTE_MASK;
            result |= oneByte << (7*i);
        }
        return result;
    }
    
    /**
     * Reads a key and returns its value as a list: a single variant for wire type 0, otherwise a
     * one-byte length followed by variants packed into that many bytes.
     */
    public static ArrayList<Long> readPackRepeated(DataInputStream aInfo) throws NotAllBytesException, IOException { 
        byte firstInfoByte = aInfo.readByte();
        int type = getType(firstInfoByte);       
        int tag = getTag(firstInfoByte);
        
        ArrayList<Long> result = new ArrayList<Long>();
        switch(type) {
            case TYPE_VARIANT:
                result.add(readVariant(aInfo));
                return result;

            default:
                if( aInfo.available() >= 1 ) {
                    int len = aInfo.readUnsignedByte();
                    if(aInfo.available() >= len) {
                        byte[] temp = new byte[len];
                        aInfo.read(temp, 0, len);
                        DataInputStream dis = new DataInputStream( new ByteArrayInputStream (temp) );                                               
                        
                        // Variants are read until the length-limited block is empty, so a variant
                        // truncated at the block's end throws NotAllBytesException.
                        while( dis.available() > 0 ){
                            result.add( readVariant(dis) );
                        }   
                        return result;
                    }
                    else 
                        throw new NotAllBytesException(); 

                }
                else
                    throw new NotAllBytesException(); 
        }      
    }
    
}
