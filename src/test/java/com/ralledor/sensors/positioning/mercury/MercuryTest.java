/*
 * Checks the mercury listener, which sends no reply. A main record and an analog record, each
 * followed by END, print one combined position line. A record whose terminator differs from END is
 * dropped together with its values.
 */
package com.ralledor.sensors.positioning.mercury;

import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.net.Socket;

import org.junit.Test;

public class MercuryTest {

    /** Main record: id 868204005647838, valid, 2024-03-01 10:00:00, 55.75124 37.61842, height 150, speed 12.3, 7 satellites, input 1, azimuth 300.5. */
    static final String MAIN = "01000315a07f5965de802d7463a0005511d4003966b20096007b00780001e24007140bbd";
    /** Analog record for the same id and time: 100, 200, 300, 400, 500, 600. */
    static final String ANALOG = "02000315a07f5965de2d7463a0006400c8012c019001f40258";
    /**
     * The two bytes each record must end with; with any other two bytes the record is dropped.
     */
    static final String END = "2001";

    @Test
    public void mainRecordWithAnalogRecordPrintsOnePosition() throws Exception {
        try (ServerFixture fixture = new ServerFixture("mercury.port=0"); Socket device = fixture.connect("mercury")) {
            send(device, MAIN + END + ANALOG + END);
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            // The analog record's values join the main record's line instead of forming a second
            // position.
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T10:00:00Z lat=55.751240 lon=37.618420 speed=12.3 azimuth=300.5 altitude=150.0 valid=true"));
            assertTrue(line, line.contains("analog={0=100.0, 1=200.0, 2=300.0, 3=400.0, 4=500.0, 5=600.0}"));
            // silent must find no reply bytes.
            assertTrue("no answer", silent(device));
        }
    }

    @Test
    public void recordsWithAWrongEndMarkerAreDropped() throws Exception {
        try (ServerFixture fixture = new ServerFixture("mercury.port=0"); Socket device = fixture.connect("mercury")) {
            // This main record ends in 2002, so it must not print.
            send(device, MAIN + "2002");
            send(device, MAIN + END + ANALOG + "2002");
            assertNotNull(fixture.awaitLine("position"));
            // split with limit -1: one occurrence of "position" gives two pieces.
            assertEquals("only the second main record", 1, fixture.printed().split("position", -1).length - 1);
            // The analog record ending in 2002 is dropped, so no analog map is printed.
            assertFalse(fixture.printed(), fixture.printed().contains("analog"));
        }
    }
}
