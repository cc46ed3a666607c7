/*
 * Drives the azimuth listener with ASCII text messages, converted to hex by ascii because send
 * takes hex. An accepted message is answered with a 17-byte confirmation carrying its type and
 * checksum, and each of its records becomes a printed position line. A message whose checksum is
 * altered gets neither a reply nor output, and it does not block the message after it.
 */
package com.ralledor.sensors.positioning.azimuth;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

public class AzimuthTest {

    /** Device 1, type 00: 55.751244 37.618423, speed 60, course 300, height 150, 2024-03-01 10:00:00, three analog inputs, inputs 1 and 3 set. */
    static final String MESSAGE_00 = "!0001,00,1,A1B2,210D1CC8,16465ECA,3C,96,0096,2A7FA6A0,00A0FF123,05,00,1,0,1,21*C6";
    /** Device 1, type 03, two records with new fixes: height 100 and course 180, then height 101 and course 90 a minute later. */
    static final String MESSAGE_03 = "!0001,03,00000321,210D1CC8,16465ECA,2A7FA6A0,1F4,a0064,b5A,z0A;"
            + "00000321,210D2E80,164683C0,2A7FA6DC,064,a0065,b2D*F6";

    /**
     * Hex of the US-ASCII bytes, so "!0" becomes "2130". This is the form send expects and read
     * returns.
     */
    static String ascii(String aText) {
        return HexFormat.of().formatHex(aText.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void message00IsPrintedAndConfirmed() throws Exception {
        try (ServerFixture fixture = new ServerFixture("azimuth.port=0"); Socket device = fixture.connect("azimuth")) {
            send(device, ascii(MESSAGE_00));
            // The reply is 17 bytes long, exactly the length of the expected text. It echoes type
            // 00 and the message's own checksum C6.
            assertEquals(ascii("!0001,FF,00,C6*AA"), read(device, 17));
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=aaaaaaaaaaaaaa1 time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423 speed=60.0 azimuth=300.0 altitude=150.0 valid=true"));
            assertTrue(line, line.contains("analog={0=10.0, 1=255.0, 2=291.0}"));
        }
    }

    @Test
    public void wrongChecksumIsDroppedAndMessage03PrintsEachRecord() throws Exception {
        try (ServerFixture fixture = new ServerFixture("azimuth.port=0"); Socket device = fixture.connect("azimuth")) {
            // Changing only the final checksum character, from C6 to C7, makes the message invalid
            // while its body stays intact.
            send(device, ascii(MESSAGE_00.replace("*C6", "*C7")));
            send(device, ascii(MESSAGE_03));
            // the first answer is that of the 03 message
            assertEquals(ascii("!0001,FF,03,F6*B0"), read(device, 17));
            assertNotNull(fixture.awaitLine("time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423 speed=92.6 azimuth=180.0 altitude=100.0"));
            assertNotNull(fixture.awaitLine("time=2024-03-01T10:01:00Z lat=55.751999 lon=37.619999 speed=18.5 azimuth=90.0 altitude=101.0"));
            // Altitude 150 appears only in the corrupted 00 message. Its absence shows that
            // message was dropped rather than printed.
            assertFalse(fixture.printed(), fixture.printed().contains("altitude=150.0"));
        }
    }
}
