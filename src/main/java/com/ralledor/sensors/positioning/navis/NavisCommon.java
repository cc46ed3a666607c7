/*
 * Base for the per-model Navis record readers. NavisParser calls these block methods on one shared
 * stream in a fixed order, and each model subclass overrides just the blocks its records carry. By
 * default block 1 and the battery block go through NavisUtils, and every other block is a no-op
 * that consumes no bytes. A model that sends such a block must override its method, or the later
 * blocks are read from the wrong offset.
 */
package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class NavisCommon {
    public void parseBlock1 (DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
        NavisUtils.parseBlock1 (aInfo, aPack);
    }

    public void parseDigitalIO(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
    }
    
    public void parseBlock3(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
    }
    
    public void parseBlockFuel(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
    }
  
    public void parseBlockTemp1 (DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
    }
    
    public void parseBlockTemp2 (DataInputStream aInfo, PositioningPacket aPack) throws  IOException  {
    }
    
    public void parseBlockTemp3 (DataInputStream aInfo, PositioningPacket aPack) throws  IOException  {
    }
    
    public void parseBlockUBat(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
        NavisUtils.parseBlockUBat(aInfo, aPack);
    }
    
    public void parseBlockAin(DataInputStream aInfo, PositioningPacket aPack) throws  IOException {
    }

}
