/*
 * Tests the omnicom listener and the byte-stuffing helpers it shares. A frame starts with an
 * unstuffed c0; inside it, c0 is sent as db dc and db as db dd. Registration is answered with a
 * 10-byte data request, and an archive with a 10-byte delete reply naming its last record number.
 * positionOf wraps any record body in an archive frame for record 11, adds the CRC-CCITT, stuffs
 * it, sends it after registration and returns the printed line. The group tests therefore vary
 * only the body and expect the same printed fields, showing that fields of any length or tag are
 * skipped without disturbing the navigation group.
 */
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
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
    /** Record body parts: the timer event, the general group with the time 10:00:00, and the navigation group of the frames above. */
    static final String EVENT = "0a0101";
    static final String GENERAL = "1308a0bf96e40114";
    /**
     * NAV is the unstuffed form: the frames above carry its db byte as db dd.
     */
    static final String NAV = "2b08f0dbd7930410ccf6e0e602187b20ac02280830b8172c";
    /**
     * The fields every positionOf body built with GENERAL's time and NAV must print.
     */
    static final String PRINTED = "time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423 speed=12.3 azimuth=300.0 altitude=150.0 valid=true";

    @Test
    public void registrationGetsTheDataRequestAndAnArchiveTheDeleteReply() throws Exception {
        try (ServerFixture fixture = new ServerFixture("omnicom.port=0"); Socket device = fixture.connect("omnicom")) {
            send(device, REG_FRAME);
            assertEquals("c0850400000000003125", read(device, 10));
            send(device, ARCHIVE_FRAME);
            assertEquals("delete archive up to record 42", "c08704002a000000371a", read(device, 10));
            // The id 12345 is printed as a 15-character imei filled with O. Both records are
            // printed, and the 10:01 one is awaited first.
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
            // The escape db dc stays intact while the other CRC byte changes from 23 to 24, so
            // only the CRC check fails.
            send(device, CRC_ESCAPE_FRAME.substring(0, CRC_ESCAPE_FRAME.length() - 2) + "24");
            assertTrue(silent(device));
            send(device, CRC_ESCAPE_FRAME);
            // The delete reply names record 0b = 11, so the escaped CRC was unstuffed before the
            // check.
            assertEquals("c08704000b000000cd5b", read(device, 10));
        }
    }

    @Test
    public void stuffingRoundTripsAndAShortFrameWaits() throws Exception {
        // command, length 2, payload c0 db, CRC c0 db
        byte[] frame = hex("0102 00 c0db c0db");
        byte[] stuffed = ByteStuffing.staffPack(frame, START_BYTE, STUFF_BYTE, UNSTAFF_START, UNSTAFF_STUFF);
        // Each c0 became db dc and each db became db dd; the bytes 01 02 00 pass unchanged.
        assertEquals("010200dbdcdbdddbdcdbdd", HexFormat.of().formatHex(stuffed));
        byte[] sent = hex("c0" + HexFormat.of().formatHex(stuffed));
        // unstaffPack returns the frame with the start byte c0 in front.
        assertArrayEquals(hex("c0" + "0102 00 c0db c0db"), unstuff(sent));
        try {
            // Without its last byte the stuffed frame ends in a lone db and is incomplete, so
            // NotAllBytesException is expected instead of a result.
            unstuff(Arrays.copyOf(sent, sent.length - 1));
            throw new AssertionError("a frame without its last byte is not whole");
        } catch (NotAllBytesException expected) {
        }
    }

    @Test
    public void southernAndWesternCoordinatesKeepTheirSign() throws Exception {
        // -55.751244 and -37.618423, zigzag-encoded as 1115024879 and 752368459
        String line = positionOf(EVENT + GENERAL + "2b08efdbd7930410cbf6e0e602187b20ac02280830b8172c");
        assertTrue(line, line.contains("lat=-55.751244 lon=-37.618423 "));
    }

    @Test
    public void driverIdInTheGeneralGroupIsSkippedByItsLength() throws Exception {
        // driver id "12345" (field 3, bytes) after the time
        String line = positionOf(EVENT + "1308a0bf96e4011a05313233343514" + NAV);
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void phoneInTheGeneralGroupIsSkippedByItsLength() throws Exception {
        // phone "89161234567" (field 11, bytes) after the time
        String line = positionOf(EVENT + "1308a0bf96e4015a0b383931363132333435363714" + NAV);
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void aGroupOfAnotherTagIsSkipped() throws Exception {
        // group 9 holding the values 40 and 8, after the navigation group
        String line = positionOf(EVENT + GENERAL + NAV + "4b082810084c");
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void canFieldsWithTwoByteKeysAreRead() throws Exception {
        // CAN group: SPN 190 = 5124 and SPN 244 = 1000
        String line = positionOf(EVENT + GENERAL + NAV + "3bf00b8428a00fe8073c");
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void fuelFieldsOfTheSixthSensorAreRead() throws Exception {
        // fuel group: sensor 6 level (field 17) 5124 and state (field 18) 0
        String line = positionOf(EVENT + GENERAL + NAV + "438801842890010044");
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void aRepeatedCanFieldIsSkippedWhole() throws Exception {
        // CAN group: SPN 582 packed, the values 40, 16 and 8
        String line = positionOf(EVENT + GENERAL + NAV + "3bb224032810083c");
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void aPhotoBlockOf128BytesIsSkipped() throws Exception {
        // photo group holding a block of 128 bytes (its length the varint 80 01)
        String block = HexFormat.of().formatHex("0123456789".repeat(13).substring(0, 128).getBytes());
        // 23 = 4 × 8 + 3 opens group 4. 22 = 4 × 8 + 2 is followed by the varint 80 01 = 128, and
        // 24 closes the group.
        String line = positionOf(EVENT + GENERAL + "23228001" + block + "24" + NAV);
        assertTrue(line, line.contains(PRINTED));
    }

    @Test
    public void theLogGroupIsRead() throws Exception {
        // group 16 holding the debug string "Restart, reason 2"
        String line = positionOf(EVENT + GENERAL + NAV + "83010a11526573746172742c20726561736f6e20328401");
        assertTrue(line, line.contains(PRINTED));
    }

    /**
     * Registers, sends an archive of record 11 with the given record body, and returns the printed
     * position line.
     */
    private static String positionOf(String aBody) throws Exception {
        byte[] body = hex(aBody);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(REG_TO_KC_ARCHIV_DATA);
        // 11 = 4 bytes of record number + 4 time bytes + 1 byte + 2 bytes of body length, plus the
        // body.
        LENumbers.writeInt(11 + body.length, frame, 2);
        LENumbers.writeInt(11, frame, 4);
        // The same four bytes as each record in ARCHIVE_FRAME, a0 9f 85 1c once written low byte
        // first.
        LENumbers.writeInt(0x1c859fa0, frame, 4);
        frame.write(0);
        LENumbers.writeInt(body.length, frame, 2);
        frame.write(body);
        // The CRC covers every byte written so far, is appended low byte first, and is then
        // stuffed along with the rest.
        LENumbers.writeInt(CrcCalculator.calcCRC16CCITT(frame.toByteArray(), frame.size()), frame, 2);
        byte[] stuffed = ByteStuffing.staffPack(frame.toByteArray(), START_BYTE, STUFF_BYTE, UNSTAFF_START, UNSTAFF_STUFF);
        try (ServerFixture fixture = new ServerFixture("omnicom.port=0"); Socket device = fixture.connect("omnicom")) {
            send(device, REG_FRAME);
            read(device, 10);
            send(device, "c0" + HexFormat.of().formatHex(stuffed));
            assertEquals("c08704000b000000cd5b", read(device, 10));
            // String.valueOf turns a null line into the text "null", so a missing line fails the
            // contains assertion.
            return String.valueOf(fixture.awaitLine("position"));
        }
    }

    private static byte[] unstuff(byte[] aSent) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(aSent));
        return ByteStuffing.unstaffPack(in, START_BYTE, STUFF_BYTE, UNSTAFF_START, UNSTAFF_STUFF, (byte) 2, true);
    }
}
