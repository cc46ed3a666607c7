package com.ralledor.sensors.positioning.navis;

/**
 * Model S-2114: no block of its own is described, so it reads NavisCommon's blocks.
 */
public class NavisS2114 extends NavisCommon {
}
