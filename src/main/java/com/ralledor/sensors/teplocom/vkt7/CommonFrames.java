package com.ralledor.sensors.teplocom.vkt7;

/**
 * Fixed frame contents. HELLO_DATA is the data of the handshake written to register 16383; the
 * encoder sends 0xCC as its length byte.
 */
public class CommonFrames {

    /**
     * Two zero bytes. The length byte sent with them is 0xCC, not the array's length.
     */
    public static final byte[] HELLO_DATA = {0, 0};
}
