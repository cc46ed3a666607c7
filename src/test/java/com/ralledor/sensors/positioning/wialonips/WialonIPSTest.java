/*
 * Tests the Wialon IPS listener by exchanging CRLF-terminated lines with it through ServerFixture,
 * checking each answer code and the printed positions. line() hex-encodes a line together with its
 * CRLF for sending. exchange() sends one line and reads exactly the expected answer plus its
 * two-byte CRLF. The login line supplies the imei that is printed with later data.
 */
package com.ralledor.sensors.positioning.wialonips;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

public class WialonIPSTest {

    static final String SHORT_DATA = "#SD#010324;100000;5545.0746;N;03737.1054;E;12;300;150;9";

    static String line(String aText) {
        return HexFormat.of().formatHex((aText + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    static void exchange(Socket aDevice, String aLine, String aAnswer) throws IOException {
        send(aDevice, line(aLine));
        // The sent line is the assertion message, so a failure names the line whose answer
        // differed.
        assertEquals(aLine, line(aAnswer), read(aDevice, aAnswer.length() + 2));
    }

    @Test
    public void loginThenShortDataIsPrintedWithTheLoginImei() throws Exception {
        try (ServerFixture fixture = new ServerFixture("wialonips.port=0"); Socket device = fixture.connect("wialonips")) {
            exchange(device, "#L#868204005647838;secret", "#AL#1");
            exchange(device, SHORT_DATA, "#ASD#1");
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            // The 12 in the #SD# line prints unchanged as speed 12.0, and the 150 prints as
            // altitude 150.0.
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T10:00:00Z lat=55.751247 lon=37.618427 speed=12.0 azimuth=300.0 altitude=150.0 valid=true"));
        }
    }

    @Test
    public void eachLineTypeGetsItsAnswerCode() throws Exception {
        try (ServerFixture fixture = new ServerFixture("wialonips.port=0"); Socket device = fixture.connect("wialonips")) {
            exchange(device, "#L#868204005647838;secret", "#AL#1");
            // Time "1000" has four digits instead of hhmmss, so the short data is answered -1 and
            // is not printed.
            exchange(device, SHORT_DATA.replace("100000", "1000"), "#ASD#-1");
            exchange(device, "#D#010324;100001;5545.0746;N;03737.1054;E;12;300;150;9;1.5;0;0;;NA;", "#AD#1");
            // A #P# ping is answered #AP# with no code, and the unknown type #X# is answered -1.
            exchange(device, "#P#", "#AP#");
            exchange(device, "#X#1", "#AX#-1");
            assertNotNull(fixture.awaitLine("time=2024-03-01T10:00:01Z"));
            // Only the #D# line's position is printed; the short data with the bad time is not.
            assertEquals("the bad time is not printed", 1, fixture.printed().split("position", -1).length - 1);
        }
    }
}
