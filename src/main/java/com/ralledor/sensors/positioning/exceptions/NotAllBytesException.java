/*
 * Checked exception without state: input ends before a complete frame or line.
 */
package com.ralledor.sensors.positioning.exceptions;

public class NotAllBytesException extends Exception {
}
