/*
 * Checks Vkt7DataGather against the meter in stubs/Vkt7MeterStandIn.java, which each test starts
 * as its own JVM through Meter, with options that make it fail in set ways. The first test reads
 * through ServerFixture, configured with vkt7.m properties, and inspects the lines it prints. The
 * others drive Vkt7DataGather directly over a MINA session opened in read(). Expected numbers
 * follow from the meter's table: a raw value plus the record number, scaled by the element's
 * precision.
 */
package com.ralledor.sensors.teplocom.vkt7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

/**
 * Reads the meter stand-in (stubs/Vkt7MeterStandIn.java, clock at 2024-03-01 12:30:15, device 1).
 */
public class Vkt7DataGatherTest {

    @Test(timeout = 60000)
    public void serverReadsTheConfiguredMeter() throws Exception {
        try (Meter meter = new Meter(); ServerFixture fixture = new ServerFixture("vkt7.m.host=localhost", "vkt7.m.port=" + meter.port,
                "vkt7.m.device=1", "vkt7.m.hour=2024-03-01T10:00")) {
            String line = null;
            // awaitLine can give null, so the wait is repeated up to ten times before the
            // assertion.
            for (int i = 0; line == null && i < 10; i++) {
                line = fixture.awaitLine("vkt7.m firmware");
            }
            assertNotNull(line);
            assertTrue(line, line.contains("firmware 39, server version 1, device 1"));
            assertTrue(fixture.awaitLine("vkt7.m properties").contains("44=\u00b0C, 45=t/h"));
            assertTrue(fixture.awaitLine("vkt7.m current").contains("[t = -12.5, quality=192, situation=3], [G = 12.345,"));
            assertTrue(fixture.awaitLine("vkt7.m total").contains("[V = 98765.432,"));
            List<String> hours = new ArrayList<>();
            for (String printed : fixture.printed().split("\n")) {
                if (printed.startsWith("vkt7.m hour archive")) {
                    hours.add(printed);
                }
            }
            // Hours run from 10:00 up to the meter clock at 12:30:15, and the meter refuses
            // archive dates that are not before it, which leaves 10:00, 11:00 and 12:00.
            assertEquals(3, hours.size());
            // Hour record n holds the raw value plus n hours since 00:00, so 10:00 gives -1250 +
            // 10 = -1240, which is -12.4 at precision 2, and 12:00 gives -1238.
            assertTrue(hours.get(0), hours.get(0).contains("Mar 01 10:00:00") && hours.get(0).contains("[t = -12.4,"));
            assertTrue(hours.get(2), hours.get(2).contains("Mar 01 12:00:00") && hours.get(2).contains("[t = -12.38,"));
        }
    }

    @Test(timeout = 60000)
    public void valuesAreScaledByTheirPrecisionAndSpecialElementsDecoded() throws Exception {
        try (Meter meter = new Meter()) {
            VKT7SensorData data = read(meter.port, null);
            ValuesSet.Value[] current = data.getCurrentValues().getValues();
            // One value for each of the 13 elements in the meter's active list.
            assertEquals(13, current.length);
            assertEquals(-12.5, current[0].getValue()); // 4 bytes, negative, precision 2
            assertEquals(5.2, current[4].getValue()); // 2 bytes, precision 1
            assertEquals(0.0, current[6].getValue());
            assertEquals('A', current[8].getValue());
            assertEquals('C', current[9].getValue());
            // Element 79 is ten bytes holding raw 0x00020001 little-endian, which gives words 1
            // and 2 followed by zeros.
            assertArrayEquals(new short[]{1, 2, 0, 0, 0}, (short[]) current[10].getValue());
            assertEquals(1.5f, current[12].getValue());
            // The meter gives every value quality 192 and situation 3.
            assertEquals(192, current[12].getQuality());
            assertEquals(3, current[12].getSituation());
            // The total of V is raw 98765432 at precision 3.
            assertEquals(98765.432, data.getTotalValues().getValues()[2].getValue());
        }
    }

    @Test(timeout = 60000)
    public void archiveRecordAnsweredWithSchemeChangedIsReadAgain() throws Exception {
        try (Meter meter = new Meter("archive-error5")) {
            // The meter answers the first archive read with error 5. The record is read again, so
            // the archive still starts at 11:00, record 11, with -1250 + 11 = -1239.
            List<ValuesSet> hours = read(meter.port, new GregorianCalendar(2024, 2, 1, 11, 0).getTime()).getHourArchive();
            assertEquals(2, hours.size());
            assertEquals(new GregorianCalendar(2024, 2, 1, 11, 0).getTime(), hours.get(0).getTimeStamp());
            assertEquals(-12.39, hours.get(0).getValues()[0].getValue());
            assertEquals(-12.38, hours.get(1).getValues()[0].getValue());
        }
    }

    @Test(timeout = 60000)
    public void replyWithBadCrcIsAskedForAgainUpToThreeTimes() throws Exception {
        try (Meter meter = new Meter("bad-crc=2")) {
            // With the first two replies spoiled the read succeeds, and with three it fails, so
            // each request is sent at most three times.
            assertEquals(39, read(meter.port, null).getFirmwareVersion());
        }
        try (Meter meter = new Meter("bad-crc=3")) {
            assertThrows(BadResponseException.class, () -> read(meter.port, null));
        }
    }

    @Test(timeout = 60000)
    public void errorAnswerToTheValueReadEndsTheRead() throws Exception {
        try (Meter meter = new Meter("value-error")) {
            Exception error = assertThrows(UnrecoverableProtocolError.class, () -> read(meter.port, null));
            assertEquals("Cannot read current values, sensor returned error 2", error.getMessage());
        }
    }

    private static VKT7SensorData read(int aPort, Date aHourStart) throws Exception {
        NioSocketConnector connector = new NioSocketConnector();
        try {
            // MINA allows IoSession.read() only when this is on.
            connector.getSessionConfig().setUseReadOperation(true);
            // MINA refuses to connect without a handler, and this one does nothing.
            connector.setHandler(new IoHandlerAdapter());
            IoSession session = connector.connect(new InetSocketAddress("localhost", aPort)).awaitUninterruptibly().getSession();
            // Device 1 matches the meter's address, which ignores requests for any other address.
            Vkt7DataGather reader = new Vkt7DataGather((byte) 1, aHourStart, null, null, null);
            reader.readSensorData(session);
            return reader.getSensorData();
        } finally {
            // Runs on failure too, so the connector's threads never outlive the test.
            connector.dispose();
        }
    }

    /**
     * The stand-in meter, run on a free port with the options.
     */
    static class Meter implements AutoCloseable {

        final Process process;
        final int port;

        Meter(String... aOptions) throws Exception {
            // Runs the single-file source with the current JDK. The path is relative, so tests
            // must run from the project root, and port 0 makes the meter bind a free port.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/Vkt7MeterStandIn.java", "0"));
            command.addAll(List.of(aOptions));
            // The meter writes every frame in hex to standard error. Unread, that pipe could fill
            // and block it.
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Blocks until the meter prints "listening on port N" after binding, so a connection
            // made afterwards finds it. If the process ends first, line is null and parsing
            // throws.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
        }

        @Override
        public void close() {
            // The meter accepts connections in an endless loop, so only this ends it.
            process.destroy();
        }
    }
}
