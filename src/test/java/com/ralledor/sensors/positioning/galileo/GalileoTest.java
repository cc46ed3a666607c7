/*
 * Tests the galileo listener over a socket and its GalileoDecoder directly. Each frame, whether
 * sent alone or together with another in one write, gets a 3-byte acknowledgement that ends with
 * the frame's own last two bytes. Only the data frame prints a position. A frame with a damaged
 * CRC gets no answer, and the connection stays usable. The decoder test feeds one frame in two
 * parts to a MINA ProtocolCodecSession whose transport allows fragmentation.
 */
package com.ralledor.sensors.positioning.galileo;

import static com.ralledor.sensors.ServerFixture.hex;
import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;
import com.ralledor.sensors.positioning.PositioningPacket;

import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class GalileoTest {

    /** Hardware and software version, IMEI 868204005647838 (sent last digit first), device id 1. */
    static final String IMEI_FRAME = "01170001110216033833383734363530303430323836380401007150";
    /** Packet number, time, coordinates 55.751244 37.618423 with 7 satellites, speed 12.3, course 300.0, height 150, HDOP 1.5, outputs 0 and 1 on. */
    static final String DATA_FRAME = "011f00100100204f82492030074cb25203f7023e02337b00b80b349600350f45030040d6";

    @Test
    public void imeiThenDataFrameAreAcknowledgedAndThePositionPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("galileo.port=0"); Socket device = fixture.connect("galileo")) {
            send(device, IMEI_FRAME);
            // IMEI_FRAME ends in 7150 and DATA_FRAME ends in 40d6; each acknowledgement is 02
            // followed by those two bytes.
            assertEquals("027150", read(device, 3));
            send(device, DATA_FRAME);
            assertEquals("0240d6", read(device, 3));
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T12:59:59Z lat=55.751244 lon=37.618423 speed=12.3 azimuth=300.0 altitude=150.0 valid=true outs={0=true, 1=true, 2=false"));
            // split with limit -1 keeps trailing empty pieces, so n occurrences of "position" give
            // n + 1 pieces.
            assertEquals("the IMEI frame is no position", 1, fixture.printed().split("position", -1).length - 1);
        }
    }

    @Test
    public void framesOfOneReadAreEachAcknowledgedWithTheirOwnCrc() throws Exception {
        try (ServerFixture fixture = new ServerFixture("galileo.port=0"); Socket device = fixture.connect("galileo")) {
            send(device, IMEI_FRAME + DATA_FRAME);
            // Six bytes arrive, the two acknowledgements in the order their frames were sent.
            assertEquals("027150" + "0240d6", read(device, 6));
        }
    }

    @Test
    public void frameWithWrongCrcIsDroppedAndTheConnectionStaysUsable() throws Exception {
        try (ServerFixture fixture = new ServerFixture("galileo.port=0"); Socket device = fixture.connect("galileo")) {
            // Replacing the last two bytes with 0000 breaks only the CRC.
            send(device, IMEI_FRAME.substring(0, IMEI_FRAME.length() - 4) + "0000");
            assertTrue(silent(device));
            send(device, IMEI_FRAME);
            assertEquals("027150", read(device, 3));
        }
    }

    @Test
    public void frameSplitAcrossTwoReadsIsDecodedOnceWhole() throws Exception {
        GalileoDecoder decoder = new GalileoDecoder();
        ProtocolCodecSession session = new ProtocolCodecSession();
        // as over TCP, where a frame may come in pieces
        session.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true, SocketAddress.class, IoSessionConfig.class, Object.class));
        byte[] frame = hex(DATA_FRAME);
        // Set by hand because no IMEI frame is decoded here; the packet's IMEI must come from this
        // attribute.
        session.setAttribute("imei", "868204005647838");
        // Twelve bytes are less than the whole frame, so decode must emit nothing yet.
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(frame, 0, 12)), session.getDecoderOutput());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(frame, 12, frame.length)), session.getDecoderOutput());
        PositioningPacket packet = (PositioningPacket) session.getDecoderOutputQueue().poll();
        // Compared with a tolerance of 1e-6 degrees.
        assertEquals(55.751244f, packet.getLatitude(), 1e-6f);
        assertEquals("868204005647838", packet.getImei());
    }
}
