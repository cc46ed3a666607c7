/*
 * Reads the E-1120 digital block as two 16-bit words but keeps only bits 0 to 3 of each, as
 * outputs 0-3 and inputs 0-3. Both words are still read whole, so the next block starts at the
 * right offset. An inputs word of 0x0013 gives inputs 0 and 1 true, inputs 2 and 3 false, and bit
 * 4 ignored. The second temperature block goes through NavisUtils.parseBlockTemp.
 */
package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;

public class NavisE1120 extends NavisCommon {
    
    @Override
    public void parseDigitalIO(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
        //считываем два байта дискретных выходов
        int outs = aInfo.readShort();
        for (int i = 0; i <= 3; i++) {
            aPack.getDiscretteOuts().put(i, (outs & NavisConstants.BIT_MASK) == NavisConstants.BIT_MASK);
            outs = outs >> 1;
        }
        //считываем те же два байта дискретных входов
        int ins = aInfo.readShort();
        for (int i = 0; i <= 3; i++) {
            aPack.getDiscretteIns().put(i, (ins & NavisConstants.BIT_MASK) == NavisConstants.BIT_MASK);
            ins = ins >> 1;
        }
    }
    
    @Override
    public void parseBlockTemp2(DataInputStream aInfo, PositioningPacket aPack) throws  IOException  {
        NavisUtils.parseBlockTemp(aInfo, aPack);
    }
}
