/*
 * Exercises the navis listener with frames made of a 16-byte header, which ends with the body size
 * and an XOR byte, followed by the body. The id frame is answered with 2a3c53, ASCII "*<S". The T
 * frame is answered with its record number followed by "*<T", and the array frame with its record
 * count followed by "*<A". A header whose XOR is wrong is dropped without an answer, and a frame
 * arriving in pieces waits for both its header and its body.
 */
package com.ralledor.sensors.positioning.navis;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.net.Socket;

import org.junit.Test;

public class NavisTest {

    /** Header "@NTC", receiver 1, sender 2, body size, XOR; body "*>S" and the id 868204005647838. */
    static final String ID_FRAME = "404e54430000000100000002001200082a3e53383638323034303035363437383338";
    /** "*>T", model S-2100, record 7: 2024-03-01 10:00:00, 8 satellites with a fix, 55.751244 37.618423, 12.3 km/h, course 300, 150 m; 12.5 V and 4.1 V. */
    static final String T_FRAME = "404e544300000001000000020021003b2a3e5401000000070103180a0000230352b24c023e02f7007b012c009630d41004";
    /** "*>A" of two records: model E-1120 record 8 (outputs 0001, inputs 0005, 1-byte temperature), model S-2100 record 9 at -33.868820 151.209296. */
    static final String A_FRAME = "404e544300000001000000020045005f2a3e410204000000080103180a0100230352b24c023e02f7007b012c00960001000530d41004ec01000000090103180a020023fdfb33ec09034550007b012c009630d41004";

    @Test
    public void idTelemetryAndArrayAreAnsweredAndPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("navis.port=0"); Socket device = fixture.connect("navis")) {
            send(device, ID_FRAME);
            // The reply repeats the command letter with the arrow reversed.
            assertEquals("2a3c53", read(device, 3));
            send(device, T_FRAME);
            // 07 is the T record's number, then "*<T".
            assertEquals("072a3c54", read(device, 4));
            String line = fixture.awaitLine("10:00:00Z");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423 speed=12.3 azimuth=300.0 altitude=150.0 valid=true"));
            send(device, A_FRAME);
            // 02 is the number of records in the array.
            assertEquals("022a3c41", read(device, 4));
            line = fixture.awaitLine("10:01:00Z");
            assertTrue(line, line.contains("ins={0=true, 1=false, 2=true, 3=false} outs={0=true, 1=false, 2=false, 3=false}"));
            line = fixture.awaitLine("10:02:00Z");
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T10:02:00Z lat=-33.868820"));
        }
    }

    @Test
    public void arrayOfMoreThan127RecordsPrintsThemAll() throws Exception {
        try (ServerFixture fixture = new ServerFixture("navis.port=0"); Socket device = fixture.connect("navis")) {
            send(device, ID_FRAME);
            read(device, 3);
            // body of 3844 bytes: "*>A", count 128, then T_FRAME's record 128 times
            send(device, "404e544300000001000000020f0400112a3e4180" + T_FRAME.substring(38).repeat(128));
            // The count byte 0x80 must be taken as 128 unsigned; read signed it would be -128.
            assertEquals("802a3c41", read(device, 4));
            assertEquals(128, fixture.printed().split("position ", -1).length - 1);
        }
    }

    @Test
    public void headerWithWrongXorIsDropped() throws Exception {
        try (ServerFixture fixture = new ServerFixture("navis.port=0"); Socket device = fixture.connect("navis")) {
            // its header alone, whose body could not be trusted either
            send(device, ID_FRAME.substring(0, 30) + "09");
            assertTrue(silent(device));
            send(device, ID_FRAME);
            assertEquals("2a3c53", read(device, 3));
        }
    }

    @Test
    public void frameInPiecesWaitsForItsHeaderAndBody() throws Exception {
        try (ServerFixture fixture = new ServerFixture("navis.port=0"); Socket device = fixture.connect("navis")) {
            // Twelve bytes, less than the 16-byte header.
            send(device, ID_FRAME.substring(0, 24));
            assertTrue(silent(device));
            // Now 20 bytes: the header is whole but the 18-byte body has only 4 bytes.
            send(device, ID_FRAME.substring(24, 40));
            assertTrue(silent(device));
            send(device, ID_FRAME.substring(40));
            assertEquals("2a3c53", read(device, 3));
        }
    }
}
