package com.ralledor.sensors.positioning.navis;

/**
 * Model S-2115: no block of its own is described, so it reads NavisCommon's blocks.
 */
public class NavisS2115 extends NavisCommon {
}
