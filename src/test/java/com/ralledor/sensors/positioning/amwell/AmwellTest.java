/*
 * Runs the program's Server with the amwell port on a free port, feeds it hex frames over a
 * socket, and checks the bytes it answers and the lines it prints. The last test calls
 * AmwellDecoder directly through a ProtocolCodecSession, without any server.
 */
package com.ralledor.sensors.positioning.amwell;

import static com.ralledor.sensors.ServerFixture.hex;
import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.net.Socket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class AmwellTest {

    /** Device id 01 02 83 84, fix 2024-03-01 10:00:00, 5545.0746 N 3737.1100 E (whole minutes kept), speed 60, course 300, valid. */
    static final String LOGIN = "2929b10026010283840024030110000055450746373711000060030080000000000000000000000000910d";
    /** The same fix at 10:01:00, as a position packet. */
    static final String POSITION = "29298000250102838424030110010055450746373711000060030080000000000000000000000000900d";
    /** The position packet at 10:01:00 without a valid fix (status 00). */
    static final String POSITION_WITHOUT_FIX = "29298000250102838424030110010055450746373711000060030000000000000000000000000000100d";
    /** The same fix at 10:02:00, as an alarm packet with 7 satellites. */
    static final String ALARM = "292982002401028384240301100200554507463737110000600300870000000000000000000000940d";

    @Test
    public void loginIsAnsweredAndEveryPacketPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("amwell.port=0"); Socket device = fixture.connect("amwell")) {
            send(device, LOGIN);
            // The answer is read as exactly nine bytes and compared as lowercase hex.
            assertEquals("292921000491b1200d", read(device, 9));
            // Both frames go out in one write, so the server must split them; the checks below
            // show that each one was printed.
            send(device, POSITION + ALARM);
            // Waits for the line of the alarm, which was sent last, before checking the rest.
            String line = fixture.awaitLine("time=2024-03-01T10:02:00Z");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=wwwwwwww4030201 time=2024-03-01T10:02:00Z lat=55.750000 lon=37.616665 speed=60.0 azimuth=300.0 altitude=null valid=true"));
            assertTrue(fixture.printed().contains("time=2024-03-01T10:00:00Z"));
            assertTrue(fixture.printed().contains("time=2024-03-01T10:01:00Z"));
            // Half a second of silence shows that the position and alarm frames got no reply.
            assertTrue("only the login is answered", silent(device));
        }
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws Exception {
        try (ServerFixture fixture = new ServerFixture("amwell.port=0"); Socket device = fixture.connect("amwell")) {
            // Changing the byte before the closing 0d gives a frame that the server neither
            // answers nor prints.
            send(device, LOGIN.replace("910d", "920d"));
            assertTrue(silent(device));
            assertFalse(fixture.printed().contains("position"));
            // A valid frame on the same connection is still decoded after the dropped one.
            send(device, POSITION);
            assertNotNull(fixture.awaitLine("time=2024-03-01T10:01:00Z"));
        }
    }

    @Test
    public void positionWithoutAFixIsNoSosAlarm() throws Exception {
        AmwellDecoder decoder = new AmwellDecoder();
        ProtocolCodecSession session = new ProtocolCodecSession();
        // The session's decoder output queue collects what decode writes, so the packet is read
        // back without a server.
        decoder.decode(session, IoBuffer.wrap(hex(POSITION_WITHOUT_FIX)), session.getDecoderOutput());
        PositioningPacket packet = (PositioningPacket) session.getDecoderOutputQueue().poll();
        assertFalse(packet.getValidity());
        // A packet without a valid fix must not set the SOS flag.
        assertFalse("no SOS", packet.getSOS());
    }
}
