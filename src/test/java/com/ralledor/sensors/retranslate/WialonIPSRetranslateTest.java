/*
 * Checks that positions arriving as Galileo frames are forwarded as Wialon IPS lines. The lines go
 * first into a second ServerFixture running the Wialon IPS listener, then into a bare ServerSocket
 * that plays the server by hand. retranslate() points the sender's target "w" at the receiver's
 * port and compares the receiver's printed position with the frame's known values. The hand-played
 * test reads the link line by line to check the order of login, acceptance and data, and how a
 * refusal ends the link. HttpPushRetranslateTest reuses the two frames.
 */
package com.ralledor.sensors.retranslate;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class WialonIPSRetranslateTest {

    /** Galileo IMEI frame of device 868204005647838, then a data frame at 55.751244 37.618423. */
    static final String IMEI_FRAME = "01170001110216033833383734363530303430323836380401007150";
    static final String DATA_FRAME = "011c00100100204f82492030074cb25203f7023e02337b00b80b349600350ff2f0";
    /**
     * Captures the printed lat and lon so they can be compared within a tolerance.
     */
    private static final Pattern COORDS = Pattern.compile("lat=(\\S+) lon=(\\S+)");

    @Test
    public void wialonipsPositionReachesTheSecondCopy() throws Exception {
        retranslate("wialonips");
    }

    @Test
    public void wialonipssPositionReachesTheSecondCopy() throws Exception {
        retranslate("wialonipss");
    }

    private static void retranslate(String aProtocol) throws Exception {
        // The receiver is declared first so that its port is known when the sender's settings are
        // built. try-with-resources closes the resources in reverse order.
        try (ServerFixture receiver = new ServerFixture("wialonips.port=0");
                ServerFixture sender = new ServerFixture("galileo.port=0", "retranslate.w.protocol=" + aProtocol,
                        "retranslate.w.host=localhost", "retranslate.w.port=" + receiver.server.getPort("wialonips"), "retranslate.w.password=secret");
                Socket device = sender.connect("galileo")) {
            send(device, IMEI_FRAME);
            // Waits for the three-byte acknowledgement of each frame.
            read(device, 3);
            send(device, DATA_FRAME);
            read(device, 3);
            String line = receiver.awaitLine("position");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T12:59:59Z"));
            assertTrue(line, line.contains("speed=12.0 azimuth=300.0 altitude=150.0 valid=true"));
            Matcher coords = COORDS.matcher(line);
            assertTrue(line, coords.find());
            // The 2e-5 tolerance allows for the coordinates passing through degrees and minutes
            // with four decimals, as the 5545.0746 in the #D# line shows.
            assertEquals(55.751244, Double.parseDouble(coords.group(1)), 2e-5);
            assertEquals(37.618423, Double.parseDouble(coords.group(2)), 2e-5);
        }
    }

    @Test
    public void loginComesFirstDataWaitsForItsAcceptanceAndARefusalCloses() throws Exception {
        // The listener has a backlog of 1 and binds to loopback only. The sender connects here
        // when it has a position to forward.
        try (ServerSocket wialon = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerFixture sender = new ServerFixture("galileo.port=0", "retranslate.w.protocol=wialonips",
                        "retranslate.w.host=localhost", "retranslate.w.port=" + wialon.getLocalPort(), "retranslate.w.password=secret");
                Socket device = sender.connect("galileo")) {
            // Limits each accept() to five seconds, so a sender that never connects fails the test
            // instead of hanging.
            wialon.setSoTimeout(5000);
            send(device, IMEI_FRAME);
            read(device, 3);
            send(device, DATA_FRAME);
            read(device, 3);
            try (Socket link = wialon.accept()) {
                // A one-second read timeout is what lets readOrTimeout report silence before the
                // login answer.
                link.setSoTimeout(1000);
                BufferedReader lines = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII));
                assertEquals("#L#868204005647838;secret", lines.readLine());
                assertNull("no data before the login is accepted", readOrTimeout(lines));
                link.getOutputStream().write("#AL#1\r\n".getBytes(StandardCharsets.US_ASCII));
                // Fields the frame does not fill are sent as NA, and time 125959 is 12:59:59.
                assertEquals("#D#010324;125959;5545.0746;N;03737.1054;E;12;300;150;7;1.5;NA;NA;NA;NA;NA", lines.readLine());
            }
            // the next packet opens a new link once the sender has seen this one closed
            Thread.sleep(500);
            send(device, DATA_FRAME);
            read(device, 3);
            try (Socket link = wialon.accept()) {
                link.setSoTimeout(5000);
                BufferedReader lines = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII));
                assertEquals("#L#868204005647838;secret", lines.readLine());
                // #AL#0 refuses the login.
                link.getOutputStream().write("#AL#0\r\n".getBytes(StandardCharsets.US_ASCII));
                // readLine returns null at end of stream, so this shows the sender closed the link
                // after the refusal without writing any data.
                assertNull("a refused login closes the link without data", lines.readLine());
            }
        }
    }

    /**
     * Turns a read timeout into null so that silence can be asserted. A real end of stream also
     * gives null.
     */
    private static String readOrTimeout(BufferedReader aLines) throws Exception {
        try {
            return aLines.readLine();
        } catch (SocketTimeoutException quiet) {
            return null;
        }
    }
}
