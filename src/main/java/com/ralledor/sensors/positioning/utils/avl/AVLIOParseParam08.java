package com.ralledor.sensors.positioning.utils.avl;

import com.ralledor.sensors.positioning.PositioningPacket;

/**
 * Puts the IO elements of an AVL codec 08 record on the packet: digital inputs 1-4 (ids 1-4),
 * analog input 1 (id 9, mV), external and battery voltage (ids 66 and 67, mV), digital outputs 1-2
 * (ids 179-180). Other ids are not used.
 */
public class AVLIOParseParam08 {

    public static void parseioparam(int aId, long aValue, PositioningPacket aPacket) {
        // Only the low 8 bits of the id count, so 257 is handled as 1.
        int id = aId & 0xFF;
        if (id >= 1 && id <= 4) {
            aPacket.getDiscretteIns().put(id, aValue != 0);
        } else if (id == 9) {
            // For example, 4500 mV becomes 4.5.
            aPacket.getAnalogIns().put(1, aValue / 1000f);
        } else if (id == 66) {
            aPacket.setUIn(aValue / 1000f);
        } else if (id == 67) {
            aPacket.setUBattery(aValue / 1000f);
        } else if (id == 179 || id == 180) {
            // Id 179 becomes output 1 and id 180 becomes output 2.
            aPacket.getDiscretteOuts().put(id - 178, aValue != 0);
        }
    }
}
