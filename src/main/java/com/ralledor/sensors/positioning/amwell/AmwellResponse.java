/*
 * Carries the three bytes of a reply. The decoder sets the reply type plus the checksum and type
 * of the packet being answered, and the encoder reads them back to build the frame.
 */
package com.ralledor.sensors.positioning.amwell;

public class AmwellResponse
{
    private byte type;
    private byte receivedPacketCRC;
    private byte receivedPacketType;

    public byte getType()
    {
        return type;
    }

    public void setType(byte aType)
    {
        type = aType;
    }

    public byte getReceivedPacketCRC()
    {
        return receivedPacketCRC;
    }

    public void setReceivedPacketCRC(byte aCRC)
    {
        receivedPacketCRC = aCRC;
    }

    public byte getReceivedPacketType()
    {
        return receivedPacketType;
    }

    public void setReceivedPacketType(byte aType)
    {
        receivedPacketType = aType;
    }
}
