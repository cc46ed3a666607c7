package com.ralledor.sensors.teplocom.vkt7;

/**
 * An element of the meter: its address and the size of its value in bytes.
 */
public class ElementDescription {

    private final int address;
    /**
     * The size in bytes of the element's value.
     */
    private final short size;

    /**
     * The values are stored as given, with no range checks.
     */
    public ElementDescription(int address, short size) {
        this.address = address;
        this.size = size;
    }

    public int getAddress() {
        return address;
    }

    public short getSize() {
        return size;
    }
}
