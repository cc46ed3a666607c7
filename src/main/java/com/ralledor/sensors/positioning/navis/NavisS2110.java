package com.ralledor.sensors.positioning.navis;

/**
 * Model S-2110: no block of its own is described, so it reads NavisCommon's blocks.
 */
public class NavisS2110 extends NavisCommon {
}
