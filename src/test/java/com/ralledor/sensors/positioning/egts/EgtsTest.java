/*
 * Exercises the mintrans EGTS listener and EGTS retranslation. Device-facing tests send hex
 * packets and compare the exact response packets. Retranslation tests start a Galileo, Mercury or
 * mintrans listener whose retranslate.next settings forward decoded positions either to a second
 * fixture or to a plain ServerSocket. In the ServerSocket case the test answers with handcrafted
 * response packets and parses the packets it receives. readSubRecordType and positionSubRecords
 * both read an 11-byte header, take the body length from header bytes 5 and 6 (low byte first),
 * and then walk the record inside the body.
 */
package com.ralledor.sensors.positioning.egts;

import static com.ralledor.sensors.ServerFixture.read;
import static com.ralledor.sensors.ServerFixture.send;
import static com.ralledor.sensors.ServerFixture.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.sensors.ServerFixture;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;

public class EgtsTest {

    /** APP_DATA packet 1: record 0, identity sub-record with IMEI 868204005647838. */
    static final String IDENTITY = "0100000b001e00010001a9170000000001010114000000000002383638323034303035363437383338e7be";
    /** APP_DATA packet 2: record 1, position 2024-03-01T10:00:00Z 55.75 37.5, speed 12.3, azimuth 300, altitude -150; 7 satellites. */
    static final String POSITION = "0100000b0027000200010a20000100000202101800206ca41a3de9939e55555535817bc02c000000000096000011020008072f30";
    /** Galileo: IMEI 868204005647838, then a fix 55.751244 37.618423, speed 12.3, course 300, height -150. */
    static final String GALILEO_IMEI = "01170001110216033833383734363530303430323836380401007150";
    static final String GALILEO_DATA = "011c00100100204f82492030074cb25203f7023e02337b00b80b346aff350ff290";

    @Test
    public void identityThenPositionAreAnsweredAndThePositionPrintedWithTheIdentitysImei() throws Exception {
        try (ServerFixture fixture = new ServerFixture("mintrans.port=0"); Socket device = fixture.connect("mintrans")) {
            send(device, IDENTITY);
            // response to packet 1, result 0: record response for record 0 and result code 0
            assertEquals("0100000b001400020000fb0100000a00000000010100030000000009010000e057", read(device, 33));
            // in two pieces: the packet waits for its CRC
            send(device, POSITION.substring(0, POSITION.length() - 4));
            // silent must report no reply while the last four hex digits, two bytes, are still
            // missing.
            assertTrue(silent(device));
            send(device, POSITION.substring(POSITION.length() - 4));
            // The response comes only once the final two bytes complete the packet. The raw-data
            // test below expects the same response for its record-1 packet.
            assertEquals("0100000b001000030000a202000006000100000202000300010000e64b", read(device, 29));
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            // The IMEI comes from the earlier identity packet, so the listener has to keep it for
            // the connection between packets.
            assertTrue(line, line.contains("imei=868204005647838 time=2024-03-01T10:00:00Z lat=55.750000 lon=37.500000 speed=12.3 azimuth=300.0 altitude=-150.0 valid=true"));
        }
    }

    @Test
    public void discreteSensorIsStoredUnderItsTwelveBitNumber() throws Exception {
        try (ServerFixture fixture = new ServerFixture("mintrans.port=0"); Socket device = fixture.connect("mintrans")) {
            send(device, IDENTITY);
            // The identity goes first so the later position has an IMEI. Its 33-byte response is
            // read and ignored.
            read(device, 33);
            // POSITION's sub-records and sub-record 23: input 18 (low bits 2 above the state 1, high bits 01) on
            send(device, "0100000b002c000200017025000100000202101800206ca41a3de9939e55555535817bc02c000000000096000011020008071702002101230c");
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            // Requires input 0 to be reported as false alongside input 18 as true.
            assertTrue(line, line.contains("ins={0=false, ") && line.contains(" 18=true"));
        }
    }

    @Test
    public void passengerCounterWithRawDataIsSkippedToTheNextSubRecord() throws Exception {
        try (ServerFixture fixture = new ServerFixture("mintrans.port=0"); Socket device = fixture.connect("mintrans")) {
            send(device, IDENTITY);
            read(device, 33);
            // sub-record 28 with the raw-data flag (5 bytes, then raw aabb), then POSITION's sub-records
            send(device, "0100000b003100020001fe2a0001000002021c07000100000000aabb101800206ca41a3de9939e55555535817bc02c00000000009600001102000807be59");
            // The response is identical to the plain position packet's, so the skipped sub-record
            // does not change the answer.
            assertEquals("0100000b001000030000a202000006000100000202000300010000e64b", read(device, 29));
            String line = fixture.awaitLine("position");
            assertNotNull(line);
            // The position fields still come out, which shows parsing resumed at the sub-record
            // after the raw bytes.
            assertTrue(line, line.contains("lat=55.750000 lon=37.500000 speed=12.3 azimuth=300.0 altitude=-150.0 valid=true"));
        }
    }

    @Test
    public void powerVoltagesKeepTheirTenthsWhenRetranslated() throws Exception {
        // POSITION's sub-records and sub-record 20: main power 12.6 V, internal battery 4.1 V
        byte[] state = HexFormat.of().parseHex(positionSubRecords("egts", "mintrans", IDENTITY,
                "0100000b002f000200013428000100000202101800206ca41a3de9939e55555535817bc02c00000000009600001102000807140500007e002904befa").get(20));
        // Bytes 1 and 3 hold tenths of a volt: 12.6 V is stored as 126 and 4.1 V as 41, so the
        // fraction survives retranslation.
        assertEquals("main power, tenths of a volt", 126, state[1]);
        assertEquals("internal battery, tenths of a volt", 41, state[3]);
    }

    @Test
    public void packetWithWrongHeaderOrFrameCrcIsAnsweredWithItsErrorAndNotPrinted() throws Exception {
        try (ServerFixture fixture = new ServerFixture("mintrans.port=0"); Socket device = fixture.connect("mintrans")) {
            // Hex characters 20 and 21 are byte 10, the last byte of the 11-byte header. Replacing
            // it with 00 corrupts the header while the body stays intact.
            send(device, IDENTITY.substring(0, 20) + "00" + IDENTITY.substring(22));
            // The bad header gets a 16-byte error response in place of a record response.
            assertEquals("0100000b000300020000dc0100890dfb", read(device, 16));
            // Zeroing the final two bytes breaks only the frame CRC; the header stays valid.
            send(device, POSITION.substring(0, POSITION.length() - 4) + "0000");
            assertEquals("0100000b0003000300009a02008a3e92", read(device, 16));
            // Neither rejected packet produces a position line.
            assertFalse(fixture.printed().contains("position"));
        }
    }

    @Test
    public void egtsRetranslationGivesASecondCopyTheSamePosition() throws Exception {
        // retranslate returns the sending fixture's line first and the receiving fixture's line
        // second.
        String[] lines = retranslate("egts");
        assertTrue(lines[0], lines[0].contains("lat=55.751244 lon=37.618423 speed=12.3 azimuth=300.0 altitude=-150.0"));
        // The comparison runs from imei= up to ins=, with fractional seconds removed, so only the
        // fields EGTS carries must match.
        assertEquals(fields(lines[0], "imei="), fields(lines[1], "imei="));
    }

    @Test
    public void egtsserverRetranslationGivesASecondCopyTheSamePosition() throws Exception {
        String[] lines = retranslate("egtsserver");
        // For egtsserver only the part from time= onward is compared.
        assertEquals(fields(lines[0], "time="), fields(lines[1], "time="));
    }

    /** The printed fields from aFrom on, up to the inputs; EGTS carries the time in whole seconds. */
    private static String fields(String aLine, String aFrom) {
        // Drops a fractional part before Z, so 10:00:00.5Z becomes 10:00:00Z.
        String line = aLine.replaceAll("\\.\\d+Z", "Z");
        // If there is no ins=, the substring runs to the end of the line.
        int end = line.indexOf(" ins=");
        return line.substring(line.indexOf(aFrom), end < 0 ? line.length() : end);
    }

    /** Galileo frames into one copy that retranslates to a second copy binding mintrans; their two position lines. */
    private static String[] retranslate(String aProtocol) throws Exception {
        // The receiver is created first so its bound mintrans port can go into the sender's
        // retranslate.next.port. Try-with-resources closes them in reverse order.
        try (ServerFixture receiver = new ServerFixture("mintrans.port=0");
                ServerFixture server = new ServerFixture("galileo.port=0", "retranslate.next.protocol=" + aProtocol,
                        "retranslate.next.host=localhost", "retranslate.next.port=" + receiver.server.getPort("mintrans"));
                Socket device = server.connect("galileo")) {
            send(device, GALILEO_IMEI);
            // Each Galileo frame's 3-byte acknowledgement is read before the next frame is sent.
            read(device, 3);
            send(device, GALILEO_DATA);
            read(device, 3);
            // The line on the receiver shows that the second listener accepted and decoded the
            // forwarded packet.
            String sent = server.awaitLine("position");
            String received = receiver.awaitLine("position");
            assertNotNull(sent);
            assertNotNull(received);
            return new String[]{sent, received};
        }
    }

    @Test
    public void failedResultResendsTheIdentityThreeTimesAndARefusedRecordHoldsThePosition() throws Exception {
        // The ServerSocket on a free port lets the test write every response byte the retranslator
        // sees.
        try (ServerSocket egtsServer = new ServerSocket(0);
                ServerFixture server = new ServerFixture("galileo.port=0", "retranslate.next.protocol=egts",
                        "retranslate.next.host=localhost", "retranslate.next.port=" + egtsServer.getLocalPort());
                Socket device = server.connect("galileo")) {
            send(device, GALILEO_IMEI);
            read(device, 3);
            send(device, GALILEO_DATA);
            // accept and the reads time out after 5 s, instead of hanging, if the retranslator
            // never connects or sends.
            egtsServer.setSoTimeout(5000);
            try (Socket client = egtsServer.accept()) {
                client.setSoTimeout(5000);
                // Four identity packets are expected: the first one and three resends, each
                // following a result-138 response.
                for (int i = 0; i < 4; i++) {
                    assertEquals("identity", 1, readSubRecordType(client));
                    send(client, "0100000b0003000000005000008a5efc"); // result 138
                }
                // After the fourth refused identity, no further packet follows.
                assertTrue(silent(client));
                // result 0, record 0 refused with status 153: still no position
                send(client, "0100000b001000000000680000000600000000010100030000009991e6");
                assertTrue(silent(client));
                send(client, "0100000b001000000000680000000600000000010100030000000001f4");
                assertEquals("position", 16, readSubRecordType(client));
            }
        }
    }

    /** Reads one EGTS packet of one record with record time and returns its first sub-record's type. */
    private static int readSubRecordType(Socket aClient) throws IOException {
        byte[] header = aClient.getInputStream().readNBytes(11);
        // Bytes 5 and 6 are the body length, low byte first. For example, 27 00 gives 39.
        int length = (header[5] & 0xff) | (header[6] & 0xff) << 8;
        // Reads the body and its 2-byte CRC. Index 11 is 5 record-header bytes, 4 time bytes and 2
        // service bytes, so it is the first sub-record's type only when the record has a time and
        // no object id.
        return aClient.getInputStream().readNBytes(length + 2)[11];
    }

    /** Mercury: a main record, analog values 100 to 600, then fuel levels 3000 and 6000 (impulse counters 0 and 1). */
    static final String MERCURY = "01000315a07f5965de802d7463a0005511d4003966b20096007b00780001e24007140bbd2001"
            + "02000315a07f5965de2d7463a0006400c8012c019001f402582001" + "03000315a07f5965de2d7463a00bb80017700000002001";

    @Test
    public void retranslatedAltitudeIsLittleEndian() throws Exception {
        // Both retranslation protocols get the same input and must give the same encoding.
        for (String protocol : new String[]{"egts", "egtsserver"}) {
            String position = positionSubRecords(protocol, "galileo", GALILEO_IMEI, GALILEO_DATA).get(16);
            // Height 150 is 0x000096, so a low-byte-first field ends in 96 00 00.
            assertTrue(protocol + " " + position, position.endsWith("960000"));
        }
    }

    @Test
    public void retranslatedAnalogValuesAreLittleEndian() throws Exception {
        for (String protocol : new String[]{"egts", "egtsserver"}) {
            String sensors = positionSubRecords(protocol, "mercury", MERCURY).get(18);
            // Each analog value takes three bytes, low byte first. For example, 100 = 0x64 gives
            // 64 00 00 and 600 = 0x258 gives 58 02 00.
            assertTrue(protocol + " " + sensors, sensors.endsWith("3f640000c800002c0100900100f40100580200"));
        }
    }

    @Test
    public void retranslatedCountersAreLittleEndian() throws Exception {
        for (String protocol : new String[]{"egts", "egtsserver"}) {
            // Fuel levels 3000 = 0x0BB8 and 6000 = 0x1770 appear as b8 0b 00 and 70 17 00 after
            // the leading 03.
            assertEquals(protocol, "03b80b00701700", positionSubRecords(protocol, "mercury", MERCURY).get(19));
        }
    }

    /** The sub-records, in hex by type, of the position packet that aProtocol sends a stand-in EGTS server after its identity is accepted. */
    private static Map<Integer, String> positionSubRecords(String aProtocol, String aDevice, String... aFrames) throws Exception {
        try (ServerSocket egtsServer = new ServerSocket(0);
                ServerFixture server = new ServerFixture(aDevice + ".port=0", "retranslate.next.protocol=" + aProtocol,
                        "retranslate.next.host=localhost", "retranslate.next.port=" + egtsServer.getLocalPort());
                Socket device = server.connect(aDevice)) {
            for (String frame : aFrames) {
                send(device, frame);
                // A pause after each frame lets the listener handle it before the next write.
                Thread.sleep(200);
            }
            egtsServer.setSoTimeout(5000);
            try (Socket client = egtsServer.accept()) {
                client.setSoTimeout(5000);
                // The first packet, the identity, is read and ignored.
                readSubRecordType(client);
                // This response accepts record 0 with status 00, as in the failing-identity test,
                // and releases the position packet.
                send(client, "0100000b001000000000680000000600000000010100030000000001f4");
                byte[] header = client.getInputStream().readNBytes(11);
                int length = (header[5] & 0xff) | (header[6] & 0xff) << 8;
                byte[] record = client.getInputStream().readNBytes(length);
                // record length, number and flags, then the object id and time where the flags have them, and two service bytes
                int at = 5 + (((record[4] & 0x01) != 0) ? 4 : 0) + (((record[4] & 0x04) != 0) ? 4 : 0) + 2;
                Map<Integer, String> subRecords = new HashMap<>();
                // Each sub-record is a type byte, a 2-byte size with the low byte first, then its
                // data. A repeated type would overwrite the earlier entry in the map.
                while (at < length) {
                    int size = (record[at + 1] & 0xff) | (record[at + 2] & 0xff) << 8;
                    subRecords.put(record[at] & 0xff, HexFormat.of().formatHex(record, at + 3, at + 3 + size));
                    at += 3 + size;
                }
                return subRecords;
            }
        }
    }
}
