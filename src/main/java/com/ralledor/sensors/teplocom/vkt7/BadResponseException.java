package com.ralledor.sensors.teplocom.vkt7;

/**
 * A reply that is missing, fails its CRC or is not the expected one. The frame may be null.
 */
public class BadResponseException extends Exception {

    public BadResponseException(ResponseFrame frame) {
        this("Bad response: ", frame);
    }

    public BadResponseException(String message, ResponseFrame frame) {
        // & 0xff keeps the function code in 0..255, so 0x%02x shows two digits. A negative byte
        // -125 shows as 0x83.
        super(message + (frame == null ? "no frame" : String.format(
                "function 0x%02x, error code %d, %s bytes of data, crc %s",
                frame.getFunction() & 0xff, frame.getErrorCode(),
                frame.getData() == null ? "no" : frame.getData().length,
                frame.isCorrect() ? "correct" : "wrong")));
    }
}
