/*
 * Represents a decoded reply in one of three shapes: a read reply with a data block, an
 * error-style reply with an error code and a reserved byte, or a write reply that echoes the
 * address and register count. Each constructor stores the fields for its shape and then runs
 * checkCRC16. That method rebuilds the frame bytes without the checksum, computes their CRC with
 * Vkt7CRC16 and records whether it matches the received value. The setters change fields without
 * repeating the check, so isCorrect and getRealCRC16 describe only the values given at
 * construction.
 */
package com.ralledor.sensors.teplocom.vkt7;

public class ResponseFrame {

    private byte device;
    private byte function;
    private byte[] data;
    private byte errorCode;
    private byte reserved;
    private short address;
    private short regNumber;
    private short crc16;
    private short realCRC16;
    private boolean correct;

    /**
     * Used for function 3; data must not be null because checkCRC16 copies it into the rebuilt
     * frame.
     */
    public ResponseFrame(byte device, byte function, byte[] data, short crc16) {
        if (data == null) {
            throw new NullPointerException("data may not be null for this constructor");
        }
        this.device = device;
        this.function = function;
        this.data = data;
        this.crc16 = crc16;
        checkCRC16();
    }

    public ResponseFrame(byte device, byte function, byte errorCode, byte reserved, short crc16) {
        this.device = device;
        this.function = function;
        this.errorCode = errorCode;
        this.reserved = reserved;
        this.crc16 = crc16;
        checkCRC16();
    }

    public ResponseFrame(byte device, byte function, short address, short regNumber, short crc16) {
        this.device = device;
        this.function = function;
        this.address = address;
        this.regNumber = regNumber;
        this.crc16 = crc16;
        checkCRC16();
    }

    public short getAddress() {
        return address;
    }

    public void setAddress(short address) {
        this.address = address;
    }

    public short getCRC16() {
        return crc16;
    }

    public void setCRC16(short crc16) {
        this.crc16 = crc16;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getDevice() {
        return device;
    }

    public void setDevice(byte device) {
        this.device = device;
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(byte errorCode) {
        this.errorCode = errorCode;
    }

    public byte getFunction() {
        return function;
    }

    public void setFunction(byte function) {
        this.function = function;
    }

    public short getRegNumber() {
        return regNumber;
    }

    public void setRegNumber(short regNumber) {
        this.regNumber = regNumber;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    public boolean isCorrect() {
        return correct;
    }

    public short getCrc16() {
        return crc16;
    }

    public short getRealCRC16() {
        return realCRC16;
    }

    /**
     * Rebuilds the bytes that the CRC covered, in wire order. For example, a read reply from
     * device 1 with 2 data bytes gives 1, 3, 2, d0, d1.
     */
    private void checkCRC16() {
        byte[] frameData;
        if (function == 3 && data != null) {//read response
            frameData = new byte[3 + data.length];
            frameData[0] = device;
            frameData[1] = function;
            // The byte count is the data length narrowed to a byte, so any length above 255 wraps.
            frameData[2] = (byte) (data.length);
            System.arraycopy(data, 0, frameData, 3, data.length);
        } else if (function == (byte) 0x83 || function == (byte) 0x90) {//special response
            frameData = new byte[4];
            frameData[0] = device;
            frameData[1] = function;
            frameData[2] = errorCode;
            frameData[3] = reserved;
        } else if (function == 0x10) {//write response
            frameData = new byte[6];
            frameData[0] = device;
            frameData[1] = function;
            // The address and register count go high byte first, as in the request header.
            frameData[2] = (byte) ((address & 0xff00) >> 8);
            frameData[3] = (byte) (address & 0xff);
            frameData[4] = (byte) ((regNumber & 0xff00) >> 8);
            frameData[5] = (byte) (regNumber & 0xff);
        } else {
            // Any other function, and function 3 without data, is checked against the CRC of an
            // empty array.
            frameData = new byte[]{};
        }
        this.realCRC16 = Vkt7CRC16.calculate(frameData);
        this.correct = crc16 == realCRC16;
    }
}
