/*
 * Numeric codes for the Galileo decoder. START is the first byte CheckPack expects in each frame.
 * The other ints are tag bytes that parseProto switches on inside a frame body, and the bracket
 * counts in the trailing comments match the number of value bytes parseProto reads after each tag.
 * SESSION_CRC names the session attribute that carries verified frame CRCs from the decoder to the
 * handler, and MS_FROM_1970_TO_2007 is the millisecond offset added to device timestamps.
 */
package com.ralledor.sensors.positioning.galileo;

public class GalileoConstants
{
    /**
     * Frame start marker. It shares the value 0x01 with HARDWARE_VER, but the two are checked in
     * different places: this one at the frame head, the other only as a tag inside a body.
     */
    public static final int START = 0x01;
    public static final int HARDWARE_VER = 0x01;// [1]
    public static final int SOFTWARE_VER = 0x02;// [1]
    public static final int IMEI = 0x03;// [15]
    public static final int ID = 0x04;//, [2]
    public static final int NUM_OF_PACKS = 0x10;//, [2]
    public static final int TIME_DATE = 0x20;//, [4]
    /**
     * No size note here because the payload varies: parseProto reads one status byte, then two
     * 4-byte values only when the fix is valid, so the value takes 9 bytes or 1.
     */
    public static final int COORDINATES = 0x30;
    public static final int SPEED_COURSE = 0x33;//, [4]
    public static final int HEIGHT = 0x34;//, [2]
    public static final int HDOP = 0x35;//, [1]
    public static final int STATUS = 0x40;//, [2]
    public static final int VSOURCE = 0x41;//, [2]
    public static final int UBAT = 0x42;//, [2]
    public static final int TEMPERATURE = 0x43;//, [1]
    public static final int ACC = 0x44;//, [4]
    public static final int OUTS = 0x45;//, [2]
    public static final int INS = 0x46;//, [2]
    public static final int AIN0 = 0x50;//, [2]
    public static final int AIN1 = 0x51;//, [2]
    public static final int AIN2 = 0x52;//, [2]
    public static final int AIN3 = 0x53;//, [2]
    public static final int OMNICOM = 0x58;//, [2]
    public static final int CAN0 = 0x59;//, [4]
    public static final int CAN1 = 0x5a;//, [4]
    public static final int CAN2 = 0x5b;//, [4]
    public static final int CAN3 = 0x5c;//, [4]
    public static final int EXT_TEMP_0 = 0x70;//, [2]
    public static final int EXT_TEMP_1 = 0x71;//, [2]
    public static final int EXT_TEMP_2 = 0x72;//, [2]
    public static final int EXT_TEMP_3 = 0x73;//, [2]
    public static final int EXT_TEMP_4 = 0x74;//, [2]
    public static final int EXT_TEMP_5 = 0x75;//, [2]
    public static final int EXT_TEMP_6 = 0x76;//, [2]
    public static final int EXT_TEMP_7 = 0x77;//, [2]
    public static final int IBUTTON = 0x90;//, [4]
    /**
     * Session attribute key. CheckPack queues each frame's CRC here and GalileoHandler echoes
     * them back in turn.
     */
    public static final String SESSION_CRC = "crc";
    /**
     * Added after TIME_DATE's 4-byte seconds value is multiplied by 1000; for example, a count of
     * 60 becomes 60000 plus this constant.
     */
    public static final long MS_FROM_1970_TO_2007 = 1167609600000L;
    
}
