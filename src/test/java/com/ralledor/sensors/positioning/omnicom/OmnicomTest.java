package com.ralledor.sensors.positioning.omnicom;

import static com.ralledor.sensors.ServerFixture.hex;
import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static com.ralledor.sensors.positioning.omnicom.OmnicomConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;
import com.ralledor.sensors.arithmetic.ByteStuffing;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class OmnicomTest {

    /** Registration: id 12345, firmware 7. */
    static final String REG_FRAME = "c080080039300000070000009b00";
    /** Archive of records 41 and 42 (60 s apart) at 55.751244 37.618423; the latitude varint holds an escaped 0xDB. */
    static final String ARCHIVE_FRAME = "c0865c0029000000a09f851c0023000a01011308a0bf96e401142b08f0dbddd7930410ccf6e0e602187b20ac02280830b8172c2a000000dc9f851c0023000a01011308dcbf96e401142b08f0dbddd7930410ccf6e0e602187b20ac02280830b8172cc3ae";
    /** Archive of record 11, whose CRC 0x23C0 ends the frame as the escape db dc 23. */
    static final String CRC_ESCAPE_FRAME = "c0862e000b000000a09f851c0023000a01011308a0bf96e401142b08f0dbddd7930410ccf6e0e602187b20ac02280830b8172cdbdc23";

    @Test
    public void registrationGetsTheDataRequestAndAnArchiveTheDeleteReply() throws Exception {
        try (ServerFixture fixture = new ServerFixture("omnicom.port=0"); Socket device = fixture.connect("omnicom")) {
            send(device, REG_FRAME);
            assertEquals("c0850400000000003125", read(device, 10));
            send(device, ARCHIVE_FRAME);
            assertEquals("delete archive up to record 42", "c08704002a000000371a", read(device, 10));
            String line = fixture.awaitLine("10:01:00Z");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=OOOOOOOOOO12345 time=2024-03-01T10:01:00Z lat=55.751244 lon=37.618423 speed=12.3 azimuth=300.0 altitude=150.0 valid=true"));
            assertNotNull(fixture.awaitLine("10:00:00Z"));
        }
    }

    @Test
    public void wrongCrcIsDroppedAndAnEscapedCrcIsRead() throws Exception {
        try (ServerFixture fixture = new ServerFixture("omnicom.port=0"); Socket device = fixture.connect("omnicom")) {
            send(device, REG_FRAME);
            read(device, 10);
            send(device, CRC_ESCAPE_FRAME.substring(0, CRC_ESCAPE_FRAME.length() - 2) + "24");
            assertTrue(silent(device));
            send(device, CRC_ESCAPE_FRAME);
            assertEquals("c08704000b000000cd5b", read(device, 10));
        }
    }

    @Test
    public void stuffingRoundTripsAndAShortFrameWaits() throws Exception {
        // command, length 2, payload c0 db, CRC c0 db
        byte[] frame = hex("0102 00 c0db c0db");
        byte[] stuffed = ByteStuffing.staffPack(frame, START_BYTE, STUFF_BYTE, UNSTAFF_START, UNSTAFF_STUFF);
        assertEquals("010200dbdcdbdddbdcdbdd", HexFormat.of().formatHex(stuffed));
        byte[] sent = hex("c0" + HexFormat.of().formatHex(stuffed));
        assertArrayEquals(hex("c0" + "0102 00 c0db c0db"), unstuff(sent));
        try {
            unstuff(Arrays.copyOf(sent, sent.length - 1));
            throw new AssertionError("a frame without its last byte is not whole");
        } catch (NotAllBytesException expected) {
        }
    }

    private static byte[] unstuff(byte[] aSent) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(aSent));
        return ByteStuffing.unstaffPack(in, START_BYTE, STUFF_BYTE, UNSTAFF_START, UNSTAFF_STUFF, (byte) 2, true);
    }
}
