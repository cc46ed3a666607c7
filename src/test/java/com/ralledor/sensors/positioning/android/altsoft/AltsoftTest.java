/*
 * Checks that the cta1 listener, bound to a free port, decodes binary Altsoft fixes sent as hex
 * over one TCP connection. Both tests join several fixes into a single write, so the decoder has
 * to split them itself. The second test holds back a fix's trailing battery bytes to show that an
 * incomplete fix is kept until its remaining bytes arrive, rather than being printed or thrown
 * away.
 */
package com.ralledor.sensors.positioning.android.altsoft;

import static com.ralledor.sensors.ServerFixture.send;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.net.Socket;

import org.junit.Test;

public class AltsoftTest {

    /** IMEI 356938035643809, 2024-03-01 10:00:00, 55.751244 37.618423, course 300, speed 12.5, battery 3.9. */
    static final String FIX_1 = "0a0f3335363933383033353634333830391080aad3cbdf31197aa86dc328e04b40210f0c207c28cf42404d000096435500004841293333333333330f40";
    /** The same device at 10:01:00, 55.752 37.619. */
    static final String FIX_2 = "0a0f33353639333830333536343338303910e0fed6cbdf3119c74b378941e04b4021ac1c5a643bcf42404d000096435500004841293333333333330f40";
    /** The same device at 10:02:00, 55.753 37.62, without its battery field. */
    static final String FIX_3_NO_BATTERY = "0a0f33353639333830333536343338303910c0d3dacbdf3119aaf1d24d62e04b40218fc2f5285ccf42404d000096435500004841";
    /**
     * These are the bytes FIX_3_NO_BATTERY lacks. FIX_1 and FIX_2 both end in exactly this string,
     * so appending it completes the third fix.
     */
    static final String BATTERY = "293333333333330f40";

    @Test
    public void twoFixesInOneWriteAreBothPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("cta1.port=0"); Socket device = fixture.connect("cta1")) {
            send(device, FIX_1 + FIX_2);
            // Waits for the later fix's line, then looks for the earlier fix anywhere in the
            // printed output, so the test does not depend on which line awaitLine meets first.
            String line = fixture.awaitLine("time=2024-03-01T10:01:00Z");
            assertNotNull(line);
            assertTrue(line, line.contains("imei=356938035643809 time=2024-03-01T10:01:00Z lat=55.751999 lon=37.618999 speed=12.5 azimuth=300.0"));
            assertTrue(fixture.printed().contains("imei=356938035643809 time=2024-03-01T10:00:00Z lat=55.751244 lon=37.618423"));
        }
    }

    @Test
    public void fixWithoutBatteryWaitsForMoreBytes() throws Exception {
        try (ServerFixture fixture = new ServerFixture("cta1.port=0"); Socket device = fixture.connect("cta1")) {
            send(device, FIX_1 + FIX_3_NO_BATTERY);
            Thread.sleep(500);
            assertFalse(fixture.printed().contains("position"));
            send(device, BATTERY);
            assertNotNull(fixture.awaitLine("time=2024-03-01T10:02:00Z"));
            assertTrue(fixture.printed().contains("time=2024-03-01T10:00:00Z"));
        }
    }
}
