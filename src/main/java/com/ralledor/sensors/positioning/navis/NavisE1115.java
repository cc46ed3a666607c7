/*
 * Reads the E-1115 digital block as two 16-bit words, 16 outputs and then 16 inputs, with bit 0
 * mapped to index 0 and so on. An outputs word of 0x0005 sets outputs 0 and 2 true and the other
 * 14 false. The first temperature block is one signed 16-bit value.
 */
package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;

public class NavisE1115 extends NavisCommon {
    
    @Override
    public void parseDigitalIO(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
        //считываем два байта дискретных выходов
        int outs = aInfo.readShort();
        for (int i = 0; i <= 15; i++) {
            aPack.getDiscretteOuts().put(i, (outs & NavisConstants.BIT_MASK) == NavisConstants.BIT_MASK);
            // readShort sign-extends, but the arithmetic shift still brings bits 0 to 15 down one
            // at a time over the 16 passes.
            outs = outs >> 1;
        }
        //считываем те же два байта дискретных входов
        int ins = aInfo.readShort();
        for (int i = 0; i <= 15; i++) {
            aPack.getDiscretteIns().put(i, (ins & NavisConstants.BIT_MASK) == NavisConstants.BIT_MASK);
            ins = ins >> 1;
        }
    }
    
    
  
    @Override
    public void parseBlockTemp1 (DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
        aPack.setTemperature(aInfo.readShort());
    }
}
