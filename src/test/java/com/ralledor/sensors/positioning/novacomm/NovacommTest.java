/*
 * Tests the novacom listener. A login made of a two-byte length and the IMEI digits is answered
 * with 01. A data frame is four zero bytes, a four-byte payload length, the payload and a
 * four-byte CRC, and it is answered with its record count in four bytes. A wrong CRC gets no
 * answer and prints nothing, and data sent before any login closes the connection. One test builds
 * a record with 128 one-byte IO values and computes its CRC-16/IBM, to show the IO section is read
 * to its end.
 */
package com.ralledor.sensors.positioning.novacomm;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;
import com.ralledor.sensors.arithmetic.CrcCalculator;

import java.net.Socket;
import java.util.HexFormat;

import org.junit.Test;

public class NovacommTest {

    /**
     * 000f = 15, the number of ASCII digits that follow.
     */
    static final String LOGIN = "000f333536393338303335363433383039";
    /**
     * Codec 8, two records: 2024-03-01 10:00:00 at 55.751244 37.618423 and 10:01:00 at 55.752 37.619,
     * altitude 150, course 300, 7 and 8 satellites, speed 45, input 1 on, external voltage 12.4 V.
     */
    static final String DATA = "000000000000004908020000018df974d50000166c1da6213af6f80096012c07002d00020101010142307000000000018df975bf6000166c3430213b14800096012c08002d000201010101423070000002000000c5";

    @Test
    public void loginThenTwoRecordsAreAnsweredAndPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("novacom.port=0"); Socket device = fixture.connect("novacom")) {
            send(device, LOGIN);
            assertEquals("01", read(device, 1));
            send(device, DATA);
            // Two records give the answer 00000002.
            assertEquals("00000002", read(device, 4));
            String line = fixture.awaitLine("time=2024-03-01T10:01:00Z");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=356938035643809 time=2024-03-01T10:01:00Z lat=55.751999 lon=37.618999 speed=45.0 azimuth=300.0 altitude=150.0 valid=true ins={1=true}"));
            assertTrue(fixture.printed().contains("imei=356938035643809 time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423"));
        }
    }

    @Test
    public void dataWithWrongCrcIsDropped() throws Exception {
        try (ServerFixture fixture = new ServerFixture("novacom.port=0"); Socket device = fixture.connect("novacom")) {
            send(device, LOGIN);
            assertEquals("01", read(device, 1));
            // Only the last CRC byte changes, from c5 to c6.
            send(device, DATA.substring(0, DATA.length() - 2) + "c6");
            assertTrue(silent(device));
            assertFalse(fixture.printed().contains("position"));
        }
    }

    @Test
    public void recordWith128OneByteValuesIsReadToItsEnd() throws Exception {
        // One record as in DATA: 128 one-byte values (id 1 = 1, then ids 200..), one two-byte value (id 66 = 12.4 V).
        StringBuilder io = new StringBuilder("0081800101");
        // Adds 127 pairs of an id byte and a 00 value. The ids run 200 to 249 and then repeat,
        // because of i % 50.
        for (int i = 0; i < 127; i++) {
            io.append(String.format("%02x00", 200 + i % 50));
        }
        // DATA.substring(20, 68) skips 8 preamble bytes plus the 2 bytes 08 02 and takes the first
        // record's next 24 bytes. 0801 replaces 08 02 with a count of one, and the tail ends the
        // IO section and repeats the count 01.
        byte[] avl = ServerFixture.hex("0801" + DATA.substring(20, 68) + io + "01423070000001");
        // CRC-16 with polynomial 0xA001 and initial value 0, printed as 8 hex digits to fill the
        // four-byte CRC field.
        String crc = String.format("%08x", CrcCalculator.calcCrc16IBM(avl, 0, avl.length, 0xA001, 0));
        try (ServerFixture fixture = new ServerFixture("novacom.port=0"); Socket device = fixture.connect("novacom")) {
            send(device, LOGIN);
            assertEquals("01", read(device, 1));
            // Four zero bytes and the payload length, then the payload and the CRC.
            send(device, String.format("00000000%08x", avl.length) + HexFormat.of().formatHex(avl) + crc);
            // One record gives the answer 00000001.
            assertEquals("00000001", read(device, 4));
            assertNotNull(fixture.awaitLine("imei=356938035643809 time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423 speed=45.0 azimuth=300.0 altitude=150.0 valid=true ins={1=true}"));
        }
    }

    @Test
    public void dataBeforeLoginClosesTheConnection() throws Exception {
        try (ServerFixture fixture = new ServerFixture("novacom.port=0"); Socket device = fixture.connect("novacom")) {
            send(device, DATA);
            // read returns -1 at end of stream, meaning the server closed the connection.
            assertEquals(-1, device.getInputStream().read());
            assertFalse(fixture.printed().contains("position"));
        }
    }
}
