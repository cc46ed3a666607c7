package com.ralledor.sensors.positioning.utils.avl;

import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.exceptions.BadCrcException;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Reads AVL frames: the IMEI login, the data frame with its length and CRC, and the records of an
 * AVL packet.
 */
public class ParseAvlUtils {

    private static final int IMEI_LENGTH = 15;

    /**
     * The 15 ASCII digits of the IMEI that follow the 2-byte length.
     */
    public static String getImei(DataInputStream aData) throws NotAllBytesException, IOException {
        // Throws before reading anything, so no IMEI byte is consumed when fewer than 15 are
        // available.
        if (aData.available() < IMEI_LENGTH) {
            throw new NotAllBytesException();
        }
        byte[] imei = new byte[IMEI_LENGTH];
        aData.readFully(imei);
        String result = new String(imei, "US-ASCII");
        // Called only to reject non-digit text with NumberFormatException. The result is unused.
        Long.parseLong(result);
        return result;
    }

    /**
     * The AVL packet of a data frame: a 4-byte length, that many bytes, then a 4-byte CRC-16 of
     * them.
     */
    public static byte[] unwrapData(DataInputStream aData, int aCrcPoly) throws NotAllBytesException, BadCrcException, IOException {
        if (aData.available() < 4) {
            throw new NotAllBytesException();
        }
        int length = aData.readInt();
        // The + 4 counts the trailing CRC. A length with its top bit set reads negative and is
        // rejected.
        if (length < 0 || aData.available() < length + 4) {
            throw new NotAllBytesException();
        }
        byte[] data = new byte[length];
        aData.readFully(data);
        // The CRC is compared as a whole 4-byte int, so its two high bytes must be zero.
        if (aData.readInt() != CrcCalculator.calcCrc16IBM(data, 0, length, aCrcPoly, 0)) {
            throw new BadCrcException();
        }
        return data;
    }

    /**
     * Adds every record of the AVL packet to aPackets, valid or not; false when the packet is cut
     * short or its closing record count differs from the opening one.
     */
    public static boolean parseAvlPacket(byte[] aData, List aPackets, AVLIOParser aIoParser) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(aData));
        try {
            // The first byte is not checked.
            data.readByte();
            // The record count, 0 to 255, repeated after the last record.
            int count = data.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                PositioningPacket packet = new PositioningPacket();
                // Eight bytes of milliseconds since the epoch.
                packet.setTime(new Date(data.readLong()));
                // One byte skipped unread.
                data.readByte();
                // Longitude comes before latitude, in ten-millionths: 253456789 becomes about
                // 25.3456789.
                packet.setLongtitude((float) (data.readInt() / 1e7));
                packet.setLatitude((float) (data.readInt() / 1e7));
                packet.setAltitude(data.readShort());
                packet.setAzimuth(data.readUnsignedShort());
                int satellites = data.readUnsignedByte();
                packet.setSattelitesCount(satellites);
                packet.setSpeed(data.readUnsignedShort());
                // Records with no satellites or an unreadable IO element are still added, marked
                // invalid.
                packet.setValidity(aIoParser.parseAVLIO(data, packet, (byte) 1) && satellites > 0);
                aPackets.add(packet);
            }
            // Records read before a mismatch or a failure stay in aPackets.
            return data.readUnsignedByte() == count;
        } catch (IOException cutShort) {
            return false;
        }
    }
}
