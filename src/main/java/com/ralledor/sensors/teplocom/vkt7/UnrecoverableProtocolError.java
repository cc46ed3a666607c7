/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.ralledor.sensors.teplocom.vkt7;

public class UnrecoverableProtocolError extends Exception {

    public UnrecoverableProtocolError(String string) {
        super(string);
    }
}
