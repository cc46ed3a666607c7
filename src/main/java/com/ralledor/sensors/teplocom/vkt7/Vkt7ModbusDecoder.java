/*
 * Splits the received byte stream into ResponseFrame objects, using MINA's cumulative decoding.
 * doDecode reads the function byte to learn the frame length. Only when the whole frame, checksum
 * included, is buffered does it build the frame and write it out. If bytes are missing, it rewinds
 * to the frame start and returns false, so MINA keeps them and calls again when more data arrives.
 */
package com.ralledor.sensors.teplocom.vkt7;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class Vkt7ModbusDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(IoSession is, IoBuffer ib, ProtocolDecoderOutput pdo) throws Exception {
        int start = ib.position();
        // Needs at least the device, the function and two more bytes before looking further; this
        // also guarantees the errorCode byte read below.
        if (ib.remaining() > 3) {
            byte device = ib.get();
            byte function = ib.get();
            switch (function) {
                case 3:
                    int size = ib.get() & 0xff;
                    // For example, size 4 needs 6 more bytes (the data plus two CRC bytes), giving
                    // a 9-byte frame.
                    if (ib.remaining() >= size + 2) {
                        byte[] data = new byte[size];
                        ib.get(data);
                        short crc16 = getLittleEndianShort(ib);
                        ResponseFrame rsp = new ResponseFrame(device, function, data, crc16);
                        pdo.write(rsp);
                        return true;
                    }
                    break;
                case 16:
                    // Address, register count and CRC take two bytes each, giving an 8-byte frame.
                    if (ib.remaining() >= 6) {
                        short address = getBigEndianShort(ib);
                        short regNumber = getBigEndianShort(ib);
                        short crc16 = getLittleEndianShort(ib);
                        ResponseFrame rsp = new ResponseFrame(device, function, address, regNumber, crc16);
                        pdo.write(rsp);
                        return true;
                    }
                    break;
                case (byte) 0x83:
                    byte errorCode = ib.get();
                    // The reserved byte plus the CRC; the whole error frame is 6 bytes.
                    if (ib.remaining() >= 3) {
                        byte reserved = ib.get();
                        short crc16 = getLittleEndianShort(ib);
                        ResponseFrame rsp = new ResponseFrame(device, function, errorCode, reserved, crc16);
                        pdo.write(rsp);
                        return true;
                    }
                    break;
                case (byte) 0x90:
                    errorCode = ib.get();
                    if (ib.remaining() >= 3) {
                        byte reserved = ib.get();
                        short crc16 = getLittleEndianShort(ib);
                        ResponseFrame rsp = new ResponseFrame(device, function, errorCode, reserved, crc16);
                        pdo.write(rsp);
                        return true;
                    }
                    break;
                default:
                    // An unknown function code ends decoding with an exception instead of waiting
                    // for more bytes.
                    throw new IllegalArgumentException("Unknown function got: 0x" + Integer.toHexString(function & 0xff));
            }
        }
        ib.position(start);
        return false;
    }

    /**
     * High byte first: 0x12 then 0x34 gives 0x1234.
     */
    private short getBigEndianShort(IoBuffer ib) {
        short address = (short) ((ib.get() & 0xff) << 8);
        address |= (ib.get() & 0xff);
        return address;
    }

    /**
     * Low byte first, the order in which the CRC is sent: 0x34 then 0x12 gives 0x1234.
     */
    private short getLittleEndianShort(IoBuffer ib) {
        short crc16 = (short) (ib.get() & 0xff);
        crc16 |= (ib.get() & 0xff) << 8;
        return crc16;
    }
}
