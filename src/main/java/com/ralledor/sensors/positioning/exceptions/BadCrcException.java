/*
 * Checked exception without state, thrown when a CRC or end marker mismatches.
 */
package com.ralledor.sensors.positioning.exceptions;

public class BadCrcException extends Exception {
}
