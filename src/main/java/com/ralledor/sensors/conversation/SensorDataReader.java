package com.ralledor.sensors.conversation;

import org.apache.mina.core.session.IoSession;

/**
 * Reads a sensor over a connected session whose config has read operations enabled. The call
 * blocks until the read ends, so it runs off the I/O thread.
 */
public interface SensorDataReader {

    /**
     * The logger that failures of this reader are written to.
     */
    String getLoggerName();

    void readSensorData(IoSession session) throws Exception;
}
