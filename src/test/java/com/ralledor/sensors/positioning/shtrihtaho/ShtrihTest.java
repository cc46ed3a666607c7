/*
 * Drives the Shtrih-taho listener end to end over a real socket opened by ServerFixture, and
 * checks both the bytes written back and the lines the server prints. Each test hex-encodes ASCII
 * packets through ascii(), reads the reply through text(), and compares it with the fixed
 * authorisation and data answers. The constants hold one authorisation packet and one data packet
 * whose lines end in "*hh" checksums, and tests build variants of them by string replacement.
 * Commands queued with server.request are expected in the reply ahead of the authorisation answer.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

public class ShtrihTest {

    /**
     * A "$<end>" line closes each packet, and the number 12345 after $TACHORUS is the device
     * number that later shows up in the printed imei.
     */
    static final String AUTH = "$TACHORUS,12345\r\n$ATN\r\n$<end>\r\n";
    static final String AUTH_ANSWER = "$ACS,13224765043726AR,3600,30,10*43\r\n$<end>\r\n";
    static final String RMC = "$GPRMC,100000.00,A,5545.0746,N,03737.1054,E,6.6,300.0,010324,,*31\r\n";
    static final String DATA = "$TACHORUS,12345\r\n" + RMC + "$GPIOP,05,01*45\r\n$ODM,123450\r\n$<end>\r\n";
    static final String DATA_ANSWER = "$RCD<end>\r\n";

    @Test
    public void authorisationAndDataPacketAreAnsweredAndThePositionPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("shtrihtaho.port=0"); Socket device = fixture.connect("shtrihtaho")) {
            send(device, ascii(AUTH));
            assertEquals(AUTH_ANSWER, text(device, AUTH_ANSWER.length()));
            send(device, ascii(DATA));
            assertEquals(DATA_ANSWER, text(device, DATA_ANSWER.length()));
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            // Speed 6.6 in the RMC line prints as 12.2, which is 6.6 knots times 1.852 (12.22)
            // rounded to one decimal. The imei is the packet's 12345 padded on the left with S to
            // fifteen characters.
            assertTrue(line, line.contains("imei=SSSSSSSSSS12345 time=2024-03-01T10:00:00Z lat=55.751247 lon=37.618427 speed=12.2 azimuth=300.0"));
            // $GPIOP,05 sets inputs 0 and 2, because 05 is binary 101: input 0 is true, input 1 is
            // false and input 2 is true.
            assertTrue(line, line.contains("ins={0=true, 1=false, 2=true,"));
        }
    }

    @Test
    public void wrongChecksumDropsThePacketAndACutLineWaits() throws Exception {
        try (ServerFixture fixture = new ServerFixture("shtrihtaho.port=0"); Socket device = fixture.connect("shtrihtaho")) {
            // Changing the RMC checksum from 31 to 30 makes it disagree with the line, so the
            // whole packet gets no answer.
            send(device, ascii(DATA.replace("*31", "*30")));
            assertTrue(silent(device));
            // The cut falls two characters past the start of "*31", inside the checksum, so the
            // RMC line arrives without its CRLF. The server must hold that partial line until the
            // rest arrives, not answer it and not drop it.
            int cut = DATA.indexOf("*31") + 2;
            send(device, ascii(DATA.substring(0, cut)));
            assertTrue(silent(device));
            send(device, ascii(DATA.substring(cut)));
            assertEquals(DATA_ANSWER, text(device, DATA_ANSWER.length()));
            // Exactly one "position" is printed: the packet with the bad checksum printed nothing,
            // and the packet sent in two pieces printed once.
            assertEquals(1, fixture.printed().split("position", -1).length - 1);
        }
    }

    @Test
    public void commandTypedForTheDeviceIsSentWhenItReports() throws Exception {
        try (ServerFixture fixture = new ServerFixture("shtrihtaho.port=0"); Socket device = fixture.connect("shtrihtaho")) {
            // A command is addressed by the padded device id followed by its text. Only the first
            // of these two commands matches this device.
            fixture.server.request("SSSSSSSSSS12345 hello");
            fixture.server.request("SSSSSSSSSS99999 not for this device");
            send(device, ascii(AUTH));
            String command = "$MSG,'?????????!','hello'*25\r\n$<end>\r\n";
            // The queued command is written in the same reply just before the authorisation
            // answer, and *25 is the command's own checksum.
            assertEquals(command + AUTH_ANSWER, text(device, command.length() + AUTH_ANSWER.length()));
            assertNotNull(fixture.awaitLine("response SSSSSSSSSS12345: "));
            send(device, ascii(DATA));
            assertEquals(DATA_ANSWER, text(device, DATA_ANSWER.length()));
            // No second copy of the command follows the data answer, so a command that has been
            // sent is not repeated.
            assertTrue(silent(device));
            assertTrue(!fixture.printed().contains("response SSSSSSSSSS99999"));
        }
    }

    @Test
    public void twoDataPacketsInOneWriteArePrintedEachWithItsOwnPosition() throws Exception {
        try (ServerFixture fixture = new ServerFixture("shtrihtaho.port=0"); Socket device = fixture.connect("shtrihtaho")) {
            // The second packet is the same one with a later time and position. Its checksum
            // becomes 33 so that it stays valid.
            String second = DATA.replace(RMC, "$GPRMC,100100.00,A,5545.1200,N,03737.1400,E,6.6,300.0,010324,,*33\r\n");
            send(device, ascii(DATA + second));
            assertEquals(DATA_ANSWER + DATA_ANSWER, text(device, 2 * DATA_ANSWER.length()));
            // The test waits for the second position first, then checks that the first position
            // had already been printed.
            assertNotNull(fixture.awaitLine("time=2024-03-01T10:01:00Z lat=55.752003"));
            assertTrue(fixture.printed(), fixture.printed().contains("time=2024-03-01T10:00:00Z lat=55.751247"));
        }
    }

    @Test
    public void commandChecksumIsTwoUpperCaseHexDigits() throws Exception {
        try (ServerFixture fixture = new ServerFixture("shtrihtaho.port=0"); Socket device = fixture.connect("shtrihtaho")) {
            fixture.server.request("SSSSSSSSSS12345 drive slow");
            send(device, ascii(AUTH));
            // The checksum 0C shows that a leading zero is kept and that hex digits are upper
            // case.
            String command = "$MSG,'?????????!','drive slow'*0C\r\n$<end>\r\n";
            assertEquals(command + AUTH_ANSWER, text(device, command.length() + AUTH_ANSWER.length()));
        }
    }

    /**
     * ServerFixture.send takes hex text, so the ASCII bytes are hex-encoded here.
     */
    private static String ascii(String aText) {
        return HexFormat.of().formatHex(aText.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads aLength bytes from the fixture as hex and turns them back into ASCII text, so aLength
     * counts the characters of an ASCII reply.
     */
    private static String text(Socket aDevice, int aLength) throws Exception {
        return new String(HexFormat.of().parseHex(read(aDevice, aLength)), StandardCharsets.US_ASCII);
    }
}
