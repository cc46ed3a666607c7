package com.ralledor.sensors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Starts the program's own Server from settings lines (ports 0 take a free port), keeps what it
 * prints, and connects devices over loopback.
 */
public class ServerFixture implements AutoCloseable {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final Server server;

    public ServerFixture(String... aSettings) throws Exception {
        Properties settings = new Properties();
        // Each argument becomes one properties line, so "a.port=0" style entries need no
        // separators of their own.
        settings.load(new StringReader(String.join("\n", aSettings)));
        server = new Server(settings, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
    }

    public Socket connect(String aProtocol) throws IOException {
        Socket socket = new Socket("localhost", server.getPort(aProtocol));
        // Five seconds bounds every read: a missing answer fails with SocketTimeoutException
        // instead of hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    public String printed() {
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits up to five seconds for a printed line that contains the text, and returns it, or null.
     */
    public String awaitLine(String aText) throws InterruptedException {
        // 100 tries of 50 ms give about five seconds. Each try rescans all output, so a line
        // printed before the call also matches.
        for (int i = 0; i < 100; i++) {
            for (String line : printed().split("\n")) {
                if (line.contains(aText)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static void send(Socket aSocket, String aHex) throws IOException {
        aSocket.getOutputStream().write(hex(aHex));
        aSocket.getOutputStream().flush();
    }

    /**
     * Reads exactly aCount bytes, as hex.
     */
    public static String read(Socket aSocket, int aCount) throws IOException {
        // readNBytes returns fewer bytes if the connection ends first, and throws on the
        // five-second timeout.
        return HexFormat.of().formatHex(aSocket.getInputStream().readNBytes(aCount));
    }

    /**
     * True when nothing arrives within half a second and the connection stays open.
     */
    public static boolean silent(Socket aSocket) throws IOException {
        // The old timeout is restored in finally so later reads keep their five seconds. An
        // arriving byte is consumed, and a closed connection returns -1 and so gives false.
        int timeout = aSocket.getSoTimeout();
        aSocket.setSoTimeout(500);
        try {
            aSocket.getInputStream().read();
            return false;
        } catch (SocketTimeoutException quiet) {
            return true;
        } finally {
            aSocket.setSoTimeout(timeout);
        }
    }

    public static byte[] hex(String aHex) {
        // Whitespace is dropped so hex may be spaced. An odd digit count or a non-hex character
        // throws IllegalArgumentException.
        return HexFormat.of().parseHex(aHex.replaceAll("\\s", ""));
    }

    @Override
    public void close() {
        server.stop();
    }
}
