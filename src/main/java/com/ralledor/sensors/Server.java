/*
 * Starts the sensor gateway from a settings Properties. start first creates the retranslation
 * targets and registers each on one shared DevicesCommunication. It then binds a MINA acceptor for
 * each supported "<protocol>.port" key, and last starts a background read of each configured VKT-7
 * meter. Targets are registered before any listener binds, so every packet a handler passes to the
 * shared receiver reaches all of them. Each acceptor and connector it creates goes into one list,
 * which stop disposes. Lines read in main become queued device requests, and a waiting thread
 * prints each response.
 */
package com.ralledor.sensors;

import com.ralledor.sensors.positioning.DevicesCommunication;
import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.retranslate.RetranslateTarget;
import com.ralledor.sensors.teplocom.vkt7.Vkt7DataGather;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * The start: reads the settings file named on the command line, binds one listener per configured
 * device protocol ("&lt;protocol&gt;.port"), connects the retranslation targets
 * ("retranslate.&lt;name&gt;.*"), and queues the "&lt;imei&gt; &lt;text&gt;" lines typed on
 * standard input as requests to that device.
 */
public class Server {

    private static final String PORT_SUFFIX = ".port";
    private static final String RETRANSLATE_PREFIX = "retranslate.";
    private static final String VKT7_PREFIX = "vkt7.";

    private final Properties settings;
    private final PrintStream out;
    /**
     * Single receiver handed to every protocol handler in bind and used by request to queue
     * console requests, so all listeners print to one stream and feed the same targets.
     */
    private final DevicesCommunication reciever;
    private final Map<String, NioSocketAcceptor> acceptors = new LinkedHashMap<>();
    /**
     * Each acceptor and connector created by start, in creation order; stop disposes each of them.
     */
    private final List<IoService> services = new ArrayList<>();

    public Server(Properties aSettings, PrintStream aOut) {
        this.settings = aSettings;
        this.out = aOut;
        this.reciever = new DevicesCommunication(aOut);
    }

    public void start() throws Exception {
        // TreeSet sorts the keys, so targets are created in key order; "retranslate.main.protocol"
        // gives the target name "retranslate.main", prefix included.
        for (String name : new TreeSet<>(settings.stringPropertyNames())) {
            if (name.startsWith(RETRANSLATE_PREFIX) && name.endsWith(".protocol")) {
                String target = name.substring(0, name.length() - ".protocol".length());
                RetranslateTarget retranslator = new RetranslateTarget(target, settings);
                services.add(retranslator.getConnector());
                reciever.addTarget(retranslator);
            }
        }
        // Keys without the suffix pass a null protocol to isSupported; meter keys
        // "vkt7.<name>.port" also end in the suffix and reach it as protocol "vkt7.<name>". A port
        // value that is not an integer throws out of start.
        for (String name : new TreeSet<>(settings.stringPropertyNames())) {
            String protocol = name.endsWith(PORT_SUFFIX) ? name.substring(0, name.length() - PORT_SUFFIX.length()) : null;
            if (ProtocolsFactory.isSupported(protocol)) {
                bind(protocol, Integer.parseInt(settings.getProperty(name).trim()));
            }
        }
        for (String name : new TreeSet<>(settings.stringPropertyNames())) {
            if (name.startsWith(VKT7_PREFIX) && name.endsWith(".host")) {
                readMeter(name.substring(0, name.length() - ".host".length()));
            }
        }
    }

    /**
     * Reads the VKT-7 meter of the "vkt7.&lt;name&gt;.*" settings once, off the I/O thread, and
     * prints what it read, each line after "vkt7.&lt;name&gt;"; a failed read is logged.
     */
    private void readMeter(String aMeter) {
        // The device number is parsed as int and narrowed to byte, so 300 becomes 44; a missing
        // ".device", ".host" or ".port" setting throws from trim and propagates out of start.
        Vkt7DataGather reader = new Vkt7DataGather((byte) Integer.parseInt(settings.getProperty(aMeter + ".device").trim()),
                date(aMeter + ".hour"), date(aMeter + ".day"), date(aMeter + ".month"), date(aMeter + ".totals"));
        InetSocketAddress address = new InetSocketAddress(settings.getProperty(aMeter + ".host").trim(),
                Integer.parseInt(settings.getProperty(aMeter + ".port").trim()));
        NioSocketConnector connector = new NioSocketConnector();
        // Read operations are what SensorDataReader requires, so the reader can pull replies from
        // the session itself; the handler below does nothing with them.
        connector.getSessionConfig().setUseReadOperation(true);
        connector.setHandler(new IoHandlerAdapter());
        services.add(connector);
        Thread thread = new Thread(() -> {
            try {
                // Runs on the new thread, so waiting for the connection does not hold up start; a
                // failed connect ends in the catch below and is logged.
                IoSession session = connector.connect(address).awaitUninterruptibly().getSession();
                // a meter that drops the connection would leave the read waiting on a write
                Thread reading = Thread.currentThread();
                session.getCloseFuture().addListener(closed -> reading.interrupt());
                try {
                    reader.readSensorData(session);
                    // For meter "vkt7.a" and data "x\ny", the output lines are "vkt7.a x" and
                    // "vkt7.a y".
                    out.println(aMeter + " " + reader.getSensorData().toString().replace("\n", "\n" + aMeter + " "));
                } finally {
                    session.closeNow();
                }
            } catch (Exception ex) {
                Logger.getLogger(reader.getLoggerName()).log(Level.SEVERE, aMeter + ": the read failed", ex);
            }
        }, aMeter);
        // Daemon, so an unfinished meter read does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A start date setting such as 2024-03-01T09:00, in this machine's time zone, or null.
     */
    private Date date(String aName) {
        String value = settings.getProperty(aName);
        // A value LocalDateTime cannot parse throws DateTimeParseException out of readMeter and so
        // out of start.
        return value == null ? null : Date.from(LocalDateTime.parse(value.trim()).atZone(ZoneId.systemDefault()).toInstant());
    }

    private void bind(String aProtocol, int aPort) throws Exception {
        PositioningIoHandler handler = ProtocolsFactory.getHandler(aProtocol);
        handler.setReciever(reciever);
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast(aProtocol, new ProtocolCodecFilter(ProtocolsFactory.getEncoder(aProtocol), ProtocolsFactory.getDecoder(aProtocol)));
        acceptor.setHandler(handler);
        // Set before bind so it takes effect, letting a restart bind a port still held by closed
        // connections.
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress(aPort));
        acceptors.put(aProtocol, acceptor);
        services.add(acceptor);
        // Prints the bound port through getPort rather than aPort, so a setting of 0 shows the
        // port the system chose.
        out.println("listening " + aProtocol + " on port " + getPort(aProtocol));
    }

    public int getPort(String aProtocol) {
        // A protocol that was never bound gives null from the map, and this throws
        // NullPointerException.
        return acceptors.get(aProtocol).getLocalAddress().getPort();
    }

    /**
     * Queues a "&lt;imei&gt; &lt;text&gt;" line for that device and prints the response once its
     * handler has sent the request.
     */
    public void request(String aLine) {
        // Splits at the first run of whitespace only: "123 get status" gives IMEI "123" and text
        // "get status".
        String[] parts = aLine.trim().split("\\s+", 2);
        if (parts.length < 2) {
            out.println("usage: <imei> <text>");
            return;
        }
        DevicesCommunication.DeviceRequest request = reciever.addRequest(parts[0], parts[1]);
        // One waiter thread per request; a response set before the wait begins is seen without
        // waiting, and the loop rechecks after each wakeup.
        Thread waiter = new Thread(() -> {
            synchronized (request) {
                while (request.getResponse() == null) {
                    try {
                        request.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
            out.println("response " + parts[0] + ": " + request.getResponse());
        });
        // Daemon, so requests that never get a response do not keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
    }

    public void stop() {
        for (IoService service : services) {
            service.dispose();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar target/sensors.jar <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        Server server = new Server(settings, System.out);
        server.start();
        // The listeners keep running after standard input is closed.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line = console.readLine(); line != null; line = console.readLine()) {
                if (!line.isBlank()) {
                    server.request(line);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(Server.class.getName()).log(Level.WARNING, "Standard input is not readable", ex);
        }
    }
}
