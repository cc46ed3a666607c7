package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Blocks shared by the Navis models. All numbers are big-endian, as DataInputStream reads them.
 */
public class NavisUtils {

    /**
     * Navigation block, 21 bytes: day, month, year after YEAR_PLUS, hour, minute, second (TIMEZONE);
     * a byte with the satellite count above SAT_SHIFT and the fix in the low bits (0 = no fix);
     * latitude and longitude as int32 millionths of a degree; speed in tenths of km/h, course in
     * degrees (unsigned 16-bit) and altitude in metres (signed 16-bit).
     */
    public static void parseBlock1(DataInputStream aInfo, PositioningPacket aPack) throws IOException {
        // The date fields are interpreted in the device's time zone, not the server's.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(NavisConstants.TIMEZONE));
        // Clears the fields filled by getInstance, so milliseconds end up 0.
        time.clear();
        int day = aInfo.readUnsignedByte();
        int month = aInfo.readUnsignedByte();
        // Java evaluates arguments left to right, so year, hour, minute and second are read in
        // wire order. Month 1 becomes Calendar's 0.
        time.set(NavisConstants.YEAR_PLUS + aInfo.readUnsignedByte(), month - 1, day,
                aInfo.readUnsignedByte(), aInfo.readUnsignedByte(), aInfo.readUnsignedByte());
        aPack.setTime(time.getTime());
        int sat = aInfo.readUnsignedByte();
        aPack.setSattelitesCount(sat >> NavisConstants.SAT_SHIFT);
        // Any nonzero value in the bits below SAT_SHIFT marks the position valid.
        aPack.setValidity((sat & ((1 << NavisConstants.SAT_SHIFT) - 1)) != 0);
        // For example, 55750000 becomes 55.75. A float keeps about 7 significant digits, so the
        // last millionths may round.
        aPack.setLatitude(aInfo.readInt() / 1e6f);
        aPack.setLongtitude(aInfo.readInt() / 1e6f);
        // For example, 1234 becomes 123.4 km/h.
        aPack.setSpeed(aInfo.readUnsignedShort() / 10f);
        aPack.setAzimuth(aInfo.readUnsignedShort());
        aPack.setAltitude(aInfo.readShort());
    }

    /**
     * Voltage block, 4 bytes: main power, then the backup battery, each in millivolts.
     */
    public static void parseBlockUBat(DataInputStream aInfo, PositioningPacket aPack) throws IOException {
        // For example, 12500 becomes 12.5 V.
        aPack.setUIn(aInfo.readUnsignedShort() / 1000f);
        aPack.setUBattery(aInfo.readUnsignedShort() / 1000f);
    }

    /**
     * Temperature block, 1 byte: signed whole degrees.
     */
    public static void parseBlockTemp(DataInputStream aInfo, PositioningPacket aPack) throws IOException {
        aPack.setTemperature(aInfo.readByte());
    }

    /**
     * Reads the device id, the ASCII text that fills the rest of an "*>S" body of aNumOfBytes
     * bytes (the 3-byte type already read), and returns it appended to aImei.
     */
    public static String getId(DataInputStream aInfo, int aNumOfBytes, String aImei) throws IOException {
        // aNumOfBytes must be at least the type's length, or the array size is negative and this
        // throws. A 10-byte body gives 7 id bytes.
        byte[] id = new byte[aNumOfBytes - NavisConstants.ID_MSG.length()];
        aInfo.readFully(id);
        // trim drops padding spaces and control characters at both ends.
        return aImei + new String(id, NavisConstants.NAVIS_CHARSET).trim();
    }
}
