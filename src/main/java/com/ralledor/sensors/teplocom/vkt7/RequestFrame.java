/*
 * Holds the fields of an outgoing request: device byte, function code, start register address,
 * register count and an optional data block. The constructors and setData pass the data through
 * checkData, so a block longer than 255 bytes is never stored, while null is allowed and means no
 * data. The encoder reads these fields through the getters to build the wire frame.
 */
package com.ralledor.sensors.teplocom.vkt7;

/**
 * ModBus request frame
 * 
 */
public class RequestFrame {
 

    public RequestFrame(byte device, byte function, short address, short regNumber) {
        this.device = device;
        this.function = function;
        this.address = address;
        this.regNumber = regNumber;
    }

    /**
     * Checks data before assigning any field, so a rejected block leaves no partly filled object.
     */
    public RequestFrame(byte device, byte function, short address, short regNumber, byte[] data) {
        checkData(data);
        this.device = device;
        this.function = function;
        this.address = address;
        this.regNumber = regNumber;
        this.data = data;
    }

    /**
     * Leaves every field zero and data null; callers fill the fields through the setters.
     */
    public RequestFrame() {
    }
    private byte device;
    private byte function;
    private short address;
    private short regNumber;
    private byte[] data;

    public byte getDevice() {
        return device;
    }

    public void setDevice(byte device) {
        this.device = device;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        checkData(data);
        this.data = data;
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

    public short getAddress() {
        return address;
    }

    public void setAddress(short address) {
        this.address = address;
    }

    public short getCRC16() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format("[VKT-7-RQ: device 0x%02x, address 0x%04x, registers 0x%04x, %d bytes of data, crc16 0x%04x]", device&0xff, address&0xffff, regNumber&0xffff, data == null ? 0 : data.length, getCRC16() & 0xffff);
    }

    /**
     * Accepts null and rejects only a length above 255, since the write frame carries the byte
     * count in a single byte.
     */
    private void checkData(byte[] data) {
        if (data == null) {
            return;
        }
        if (data.length > 255) {
            throw new IllegalArgumentException("data is too long");
        }
    }
}
