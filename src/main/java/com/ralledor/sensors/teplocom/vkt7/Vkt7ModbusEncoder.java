/*
 * Turns each RequestFrame into a Modbus-style frame. The function code picks the body layout,
 * Vkt7CRC16 is computed over the body and appended low byte first, and the frame is written to the
 * session. Only functions 3 and 16 are accepted. After writing, encode blocks until the flush
 * completes and then pauses the calling thread for 100 ms.
 */
package com.ralledor.sensors.teplocom.vkt7;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class Vkt7ModbusEncoder implements ProtocolEncoder {

    @Override
    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {
        // Any object other than a RequestFrame fails this cast with a ClassCastException.
        RequestFrame request = (RequestFrame) o;
        byte[] frameData;
        switch (request.getFunction()) {
            case 3:
                frameData = encodeReadRequestData(request);
                break;
            case 16:
                frameData = encodeWriteRequestData(request);
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("Unsupported function for request %s, should be 0x03 or 0x10", request));
        }
        short crc16 = Vkt7CRC16.calculate(frameData);
        IoBuffer frame = IoBuffer.allocate(frameData.length + 2, false);
        frame.put(frameData);
        // The CRC goes low byte first, the order in which the decoder reads it back.
        frame.put((byte) (crc16 & 0xff));
        frame.put((byte) ((crc16 >> 8) & 0xff));
        // flip sets the limit to the written length and rewinds, so the whole frame is sent.
        frame.flip();
        peo.write(frame);
        peo.flush().await();
        Thread.sleep(100);
    }

    private byte[] encodeWriteRequestData(RequestFrame request) {
        byte[] data = request.getData() == null ? new byte[0] : request.getData();
        if (data.length > 255) {// length of data should fit to one byte of ModbusVkt7
            throw new IllegalArgumentException(String.format("Data is too long (%d bytes)", data.length));
        }
        // Six header bytes, one count byte, then the data; for example, 4 data bytes give 11 bytes
        // before the CRC.
        byte[] frameData = new byte[7 + data.length];
        encodeHeader(frameData, request);
        // A request to address 0x3FFF with register count 0 and data equal to
        // CommonFrames.HELLO_DATA carries 0xCC in the count byte instead of the data length.
        if (request.getFunction() == 0x10 && request.getAddress() == 0x3FFF && request.getRegNumber() == 0 && Arrays.equals(data, CommonFrames.HELLO_DATA)) {
            frameData[6] = (byte) 0xcc;
        } else {
            frameData[6] = (byte) data.length;
        }
        if (data.length > 0) {
            System.arraycopy(data, 0, frameData, 7, data.length);
        }
        return frameData;
    }

    private void encodeHeader(byte[] frameData, RequestFrame request) {
        frameData[0] = request.getDevice();
        frameData[1] = request.getFunction();
        frameData[2] = (byte) ((request.getAddress() & 0xff00) >> 8);
        frameData[3] = (byte) (request.getAddress() & 0xff);
        frameData[4] = (byte) ((request.getRegNumber() & 0xff00) >> 8);
        frameData[5] = (byte) (request.getRegNumber() & 0xff);
    }

    /**
     * A read body is only the header (device, function, address and register count), which makes 8
     * bytes on the wire once the CRC is added.
     */
    private byte[] encodeReadRequestData(RequestFrame request) {
        byte[] frameData = new byte[6];
        encodeHeader(frameData, request);
        return frameData;
    }

    @Override
    public void dispose(IoSession is) throws Exception {
    }
}
