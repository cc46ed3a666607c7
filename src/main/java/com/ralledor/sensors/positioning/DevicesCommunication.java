package com.ralledor.sensors.positioning;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The receiver every device handler shares: prints each received packet on one line, hands it to
 * each retranslation target, and keeps the requests queued for each device by its IMEI.
 */
public class DevicesCommunication {

    private final PrintStream out;
    /**
     * Not synchronized: the targets are added before the listeners start, and received() iterates
     * over them from I/O threads.
     */
    private final List<Consumer<PositioningPacket>> targets = new ArrayList<>();
    /**
     * Guarded by synchronized on this map.
     */
    private final Map<String, Deque<DeviceRequest>> requests = new HashMap<>();

    public DevicesCommunication(PrintStream aOut) {
        this.out = aOut;
    }

    public void addTarget(Consumer<PositioningPacket> aTarget) {
        targets.add(aTarget);
    }

    /**
     * Called from the I/O threads of every listener.
     */
    public void received(PositioningPacket aPacket) {
        // Locale.ROOT keeps '.' as the decimal point. The time prints as a UTC instant ending in
        // Z. A missing time or altitude prints "null".
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                "position imei=%s time=%s lat=%.6f lon=%.6f speed=%.1f azimuth=%.1f altitude=%s valid=%s",
                aPacket.getImei(), aPacket.getTime() == null ? null : aPacket.getTime().toInstant(),
                aPacket.getLatitude(), aPacket.getLongtitude(), aPacket.getSpeed(), aPacket.getAzimuth(),
                aPacket.getAltitude(), aPacket.getValidity()));
        appendValues(line, "ins", aPacket.getDiscretteIns());
        appendValues(line, "outs", aPacket.getDiscretteOuts());
        appendValues(line, "analog", aPacket.getAnalogIns());
        appendValues(line, "impulse", aPacket.getImpulseIns());
        appendValues(line, "can", aPacket.getCanIns());
        out.println(line);
        // A target that throws stops the later targets and passes the exception to the device
        // handler.
        for (Consumer<PositioningPacket> target : targets) {
            target.accept(aPacket);
        }
    }

    private static void appendValues(StringBuilder aLine, String aName, Map<Integer, ?> aValues) {
        // Empty maps are left out of the line.
        if (!aValues.isEmpty()) {
            aLine.append(' ').append(aName).append('=').append(aValues);
        }
    }

    /**
     * Queues a request for the device with this IMEI; its handler takes it when the device next
     * reports.
     */
    public DeviceRequest addRequest(String aImei, Object aRequest) {
        DeviceRequest request = new DeviceRequest(aRequest);
        synchronized (requests) {
            // One FIFO queue per IMEI, created on the first request and kept afterwards.
            requests.computeIfAbsent(aImei, k -> new ArrayDeque<>()).add(request);
        }
        return request;
    }

    /**
     * Takes the oldest pending request for this IMEI, or null.
     */
    public DeviceRequest getRequest(String aImei) {
        synchronized (requests) {
            Deque<DeviceRequest> queue = requests.get(aImei);
            // Null for an unknown IMEI or an empty queue.
            return queue == null ? null : queue.poll();
        }
    }

    /**
     * A request for one device. The handler that sends it sets the response and notifies, inside
     * synchronized on the request, whoever waits for it.
     */
    public static class DeviceRequest {

        private final Object request;
        /**
         * Null until the handler answers; the waiter in Server loops while it is null.
         */
        private String response;

        public DeviceRequest(Object aRequest) {
            this.request = aRequest;
        }

        public Object getRequest() {
            return request;
        }

        public String getResponse() {
            return response;
        }

        /**
         * Call this inside synchronized on this request and notify there, so the waiter sees the
         * value.
         */
        public void setResponse(String aResponse) {
            this.response = aResponse;
        }
    }
}
