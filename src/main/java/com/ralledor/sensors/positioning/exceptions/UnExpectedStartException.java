/*
 * Checked exception carrying no message or fields of its own.
 */
package com.ralledor.sensors.positioning.exceptions;

public class UnExpectedStartException extends Exception {
}
