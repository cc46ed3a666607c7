/*
 * Reads the IO element of one AVL record into a PositioningPacket for
 * ParseAvlUtils.parseAvlPacket. The layout is an event id byte and a total count byte, then four
 * groups. Each group is a count byte followed by that many pairs of a one-byte id and a value.
 * Each pair is handed to AVLIOParseParam08.parseioparam, and a read past the end of the stream
 * returns false.
 */
package com.ralledor.sensors.positioning.novacomm;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.utils.avl.AVLIOParseParam08;
import com.ralledor.sensors.positioning.utils.avl.AVLIOParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NovacommIOParser implements AVLIOParser{
    @Override
    public boolean parseAVLIO(InputStream aIo, PositioningPacket packet, byte nOfBytes) {
        DataInputStream di = new DataInputStream(aIo);
        try {
            int iocode;
            int iocounts;
            int iocount;
            iocode = di.readByte();
            iocounts = di.readUnsignedByte();
            // A count of zero is rejected.
            if (iocounts <= 0) {
                return false;
            }
            // groups of 1, 2, 4 and 8 byte values
            for (int j = 1; j <= 4; j++) {
                iocount = di.readUnsignedByte();
                // An empty group occupies only its count byte.
                if (iocount == 0) {
                    continue;
                }
                int iovaluebsi = 0;
                long iovaluel = 0;
                for (int k = 0; k < iocount; k++) {
                    switch (j) {
                        case 1:
                            iocode = di.readByte();
                            iovaluebsi = di.readByte();
                            AVLIOParseParam08.parseioparam(iocode, iovaluebsi, packet);
                            // temperature parameter
                            if (iocode == 70) {
                                packet.setTemperature(iovaluebsi);
                            }
                            break;
                        case 2:
                            iocode = di.readByte();
                            iovaluebsi = di.readShort();
                            AVLIOParseParam08.parseioparam(iocode, iovaluebsi, packet);
                            break;
                        case 3:
                            iocode = di.readByte();
                            iovaluebsi = di.readInt();
                            AVLIOParseParam08.parseioparam(iocode, iovaluebsi, packet);
                            break;
                        case 4:
                            iocode = di.readByte();
                            iovaluel = di.readLong();
                            AVLIOParseParam08.parseioparam(iocode, iovaluel, packet);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (IOException ioEx) {
            // Values parsed before the stream ran out stay set on the packet.
            return false;
        }
        return true;
    }
}
