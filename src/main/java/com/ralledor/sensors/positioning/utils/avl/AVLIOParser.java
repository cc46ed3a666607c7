package com.ralledor.sensors.positioning.utils.avl;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.InputStream;

/**
 * Reads the IO element of one AVL record from the stream into the packet; false when it cannot.
 */
public interface AVLIOParser {

    /**
     * ParseAvlUtils always passes 1 for aNOfBytes.
     */
    boolean parseAVLIO(InputStream aIo, PositioningPacket aPacket, byte aNOfBytes);
}
