/*
 * VKT-7 heat meter stand-in: not a real meter. It listens on a TCP port and answers, one
 * connection at a time, the Modbus requests the server's Vkt7DataGather makes (hello, server
 * version block, system info, property lists, dates, the active element list, values and archive
 * records), each reply with its Modbus CRC, from the small table below. It skips the 0xFF bytes
 * before each request and ignores requests for another device address or with a wrong CRC. Its
 * clock stands still at NOW; the archives hold one record per hour (from HOUR_START), day or
 * month (from DAY_START) up to NOW, record n holding the table's raw values plus n.
 *
 * Run: java stubs/Vkt7MeterStandIn.java <port> [value-error] [archive-error5] [bad-crc=<n>]
 *   value-error     answers the read of the current values with error code 2
 *   archive-error5  answers the first archive record read with error code 5 (scheme changed)
 *   bad-crc=<n>     spoils the CRC of the first n replies
 * It prints "listening on port <n>" on standard output, and each request and reply in hex on
 * standard error.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class Vkt7MeterStandIn {

    static final int DEVICE = 1;
    static final int FIRMWARE = 39;
    static final int SERVER_VERSION = 1;
    static final LocalDateTime NOW = LocalDateTime.of(2024, 3, 1, 12, 30, 15);
    static final LocalDateTime HOUR_START = LocalDateTime.of(2024, 3, 1, 0, 0);
    static final LocalDateTime DAY_START = LocalDateTime.of(2024, 2, 26, 0, 0);
    static final int QUALITY = 192;
    static final int SITUATION = 3;

    // Value elements: address, size in bytes, current raw value, total raw value, sent
    // little-endian in that size. The server scales 0-7 by 10^-precision (element in brackets).
    static final int[][] VALUES = {
        {0, 4, -1250, 0},          // t      [57] 2: -12.50
        {1, 4, 12345, 0},          // G      [59] 3: 12.345
        {2, 4, 1234567, 98765432}, // V      [60] 3: 1234.567, 98765.432
        {3, 4, 1230450, 97531246}, // M      [61] 3: 1230.450, 97531.246
        {4, 2, 52, 0},             // P      [66] 1: 5.2
        {5, 4, 3456, 7654321},     // Qo     [70] 3: 3.456, 7654.321
        {6, 4, 0, 8760},           // QntHI  [69] 0
        {7, 4, 0, 8700},           // Qnt    [76] 0
        {77, 1, 'A', 'B'},         // one character
        {78, 1, 'C', 'D'},         // one character
        {79, 10, 0x00020001, 0x00040003}, // five words
        {80, 10, 0x00060005, 0x00080007}, // five words
        {81, 4, Float.floatToIntBits(1.5f), Float.floatToIntBits(2.5f)}, // float
    };
    // Measure units of elements 44-56, sent in IBM866
    static final String[] UNITS = {"\u00b0C", "t/h", "m3", "t", "kgf/cm2", "m3/h", "m3", "m3", "t", "Gcal", "Gcal", "h", "h"};
    static final Map<Integer, Integer> PRECISIONS = Map.ofEntries(Map.entry(57, 2), Map.entry(59, 3), Map.entry(60, 3),
            Map.entry(61, 3), Map.entry(62, 3), Map.entry(63, 3), Map.entry(64, 3), Map.entry(65, 3), Map.entry(66, 1),
            Map.entry(69, 0), Map.entry(70, 3), Map.entry(71, 3), Map.entry(72, 3), Map.entry(73, 3), Map.entry(74, 3),
            Map.entry(75, 3), Map.entry(76, 0));

    static boolean valueError;
    static boolean archiveError5;
    static int badCrc;

    // what the server selected: value type, opened elements (null until written), record number
    static int type = -1;
    static List<int[]> opened;
    static long record = -1;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/Vkt7MeterStandIn.java <port> [value-error] [archive-error5] [bad-crc=<n>]");
            System.exit(2);
        }
        for (int i = 1; i < args.length; i++) {
            valueError |= args[i].equals("value-error");
            archiveError5 |= args[i].equals("archive-error5");
            if (args[i].startsWith("bad-crc=")) {
                badCrc = Integer.parseInt(args[i].substring(8));
            }
        }
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on port " + listener.getLocalPort());
            while (true) {
                try (Socket socket = listener.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception ended) {
                    System.err.println("connection ended: " + ended);
                }
            }
        }
    }

    static void serve(InputStream in, OutputStream out) throws Exception {
        while (true) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int first = next(in);
            while (first == 0xff) {
                first = next(in);
            }
            frame.write(first);
            for (int i = 0; i < 5; i++) {
                frame.write(next(in));
            }
            byte[] head = frame.toByteArray();
            int function = head[1] & 0xff;
            int register = (head[2] & 0xff) << 8 | head[3] & 0xff;
            int length = 0;
            if (function == 16) {
                length = next(in);
                frame.write(length);
            }
            if (function == 16 && length == 0xcc && register == 0x3fff) {
                // hello: its length byte is not its length, so it ends where the CRC checks out
                do {
                    frame.write(next(in));
                } while (frame.size() < 9 || crc(frame.toByteArray(), frame.size()) != 0);
            } else {
                for (int i = 0; i < length + 2; i++) {
                    frame.write(next(in));
                }
            }
            byte[] rq = frame.toByteArray();
            System.err.println("<- " + HexFormat.of().formatHex(rq));
            // A valid frame with another function code gets no reply here. A Modbus device answers
            // it with exception code 1.
            if ((rq[0] & 0xff) != DEVICE || crc(rq, rq.length) != 0 || (function != 3 && function != 16)) {
                continue;
            }
            byte[] reply = function == 3 ? read(register) : write(register, rq);
            int crc = crc(reply, reply.length - 2) ^ (badCrc-- > 0 ? 1 : 0);
            reply[reply.length - 2] = (byte) crc;
            reply[reply.length - 1] = (byte) (crc >> 8);
            System.err.println("-> " + HexFormat.of().formatHex(reply));
            out.write(reply);
            out.flush();
        }
    }

    /**
     * The register count of a read request is ignored. The reply carries whatever the selected
     * state yields, while a Modbus device returns exactly two bytes per requested register.
     */
    static byte[] read(int register) {
        switch (register) {
            case 0x3ffe: // 16382: the server version block, then the values of the opened elements
                if (opened == null) {
                    byte[] block = new byte[62];
                    block[61] = SERVER_VERSION;
                    return data(block);
                }
                if (type == 6) {
                    return properties();
                }
                if (type == 4 && valueError) {
                    return error(0x83, 2);
                }
                if (type < 4 && archiveError5) {
                    archiveError5 = false;
                    return error(0x83, 5);
                }
                return values(type == 3 || type == 5, type < 4 ? record : 0);
            case 0x3ff9: // 16377: system information
                byte[] info = {FIRMWARE, (byte) 0xa0, 0x1b, (byte) 0xa0, 0x1b, 'S', 'T', 'A', 'N', 'D', '-', 'I', 'N', DEVICE, 1, 1};
                return data(info);
            case 0x3ff6: // 16374: hour archive start, current time, day archive start
                ByteArrayOutputStream dates = new ByteArrayOutputStream();
                for (LocalDateTime date : new LocalDateTime[]{HOUR_START, NOW, DAY_START}) {
                    dates.writeBytes(new byte[]{(byte) date.getDayOfMonth(), (byte) date.getMonthValue(), (byte) (date.getYear() - 2000), (byte) date.getHour()});
                }
                return data(dates.toByteArray());
            case 0x3ffb: // 16379: the clock
                return data(new byte[]{(byte) NOW.getDayOfMonth(), (byte) NOW.getMonthValue(), (byte) (NOW.getYear() - 2000),
                    (byte) NOW.getHour(), (byte) NOW.getMinute(), (byte) NOW.getSecond()});
            case 0x3ffc: // 16380: the active elements, 4-byte address and 2-byte size
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int[] element : VALUES) {
                    list.writeBytes(new byte[]{(byte) element[0], 0, 0, 0, (byte) element[1], 0});
                }
                return data(list.toByteArray());
            default:
                return error(0x83, 2);
        }
    }

    static byte[] write(int register, byte[] rq) {
        byte[] data = Arrays.copyOfRange(rq, 7, rq.length - 2);
        switch (register) {
            case 0x3fff: // 16383: hello, or the elements to read
                if ((rq[6] & 0xff) == 0xcc) {
                    opened = null;
                    type = -1;
                } else {
                    opened = new ArrayList<>();
                    for (int i = 0; i + 6 <= data.length; i += 6) {
                        int address = (data[i] & 0xff | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24) & 0xbfffffff;
                        opened.add(new int[]{address, data[i + 4] & 0xff | (data[i + 5] & 0xff) << 8});
                    }
                }
                break;
            case 0x3ffd: // 16381: the value type
                if (data.length < 1 || data[0] > 6) {
                    return error(0x90, 2);
                }
                type = data[0];
                break;
            case 0x3ffb: // 16379: the archive date
                if (data.length < 4 || type < 0 || type > 3) {
                    return error(0x90, 2);
                }
                LocalDateTime date = LocalDateTime.of(2000 + (data[2] & 0xff), data[1], data[0], data[3], 0);
                LocalDateTime start = type == 0 ? HOUR_START : DAY_START;
                if (date.isBefore(start) || !date.isBefore(NOW)) {
                    return error(0x90, 3);
                }
                record = (type == 0 ? ChronoUnit.HOURS : type == 1 ? ChronoUnit.DAYS : ChronoUnit.MONTHS).between(start, date);
                break;
            default:
                return error(0x90, 2);
        }
        byte[] reply = new byte[8];
        System.arraycopy(rq, 0, reply, 0, 6);
        return reply;
    }

    static byte[] properties() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int[] element : opened) {
            if (element[0] >= 44 && element[0] <= 56) {
                byte[] unit = UNITS[element[0] - 44].getBytes(Charset.forName("IBM866"));
                data.writeBytes(new byte[]{(byte) unit.length, 0});
                data.writeBytes(unit);
            } else if (PRECISIONS.containsKey(element[0])) {
                data.write(PRECISIONS.get(element[0]));
            } else {
                return error(0x83, 2);
            }
            data.writeBytes(new byte[]{(byte) QUALITY, SITUATION});
        }
        return data(data.toByteArray());
    }

    static byte[] values(boolean totals, long add) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int[] element : opened) {
            for (int[] row : VALUES) {
                if (row[0] == element[0]) {
                    long raw = (totals ? row[3] : row[2]) + add;
                    for (int i = 0; i < row[1]; i++) {
                        data.write(i < 8 ? (int) (raw >> (8 * i)) : (int) (raw >> 63));
                    }
                    data.writeBytes(new byte[]{(byte) QUALITY, SITUATION});
                }
            }
        }
        return data(data.toByteArray());
    }

    static byte[] data(byte[] data) {
        byte[] reply = new byte[5 + data.length];
        reply[0] = DEVICE;
        reply[1] = 3;
        reply[2] = (byte) data.length;
        System.arraycopy(data, 0, reply, 3, data.length);
        return reply;
    }

    static byte[] error(int function, int code) {
        return new byte[]{DEVICE, (byte) function, (byte) code, 0, 0, 0};
    }

    static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    // Modbus CRC-16: reflected polynomial 0xA001, start 0xFFFF; over a frame with its CRC it is 0
    static int crc(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }
}
