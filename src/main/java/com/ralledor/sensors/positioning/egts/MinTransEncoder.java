/*
 * Builds the EGTS reply a session sends for a PacketResponse. encode builds the frame data first,
 * because the header needs its length, then the header. It then appends the frame-data CRC16 and
 * writes the whole packet in one buffer. The packet id comes from a per-session counter in
 * SessionUtils, so each reply takes the next id.
 */
package com.ralledor.sensors.positioning.egts;

import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.positioning.egts.records.ServiceDataRecord;
import com.ralledor.sensors.positioning.egts.records.SubRecord;
import com.ralledor.sensors.positioning.egts.records.SubRecordResponse;
import com.ralledor.sensors.positioning.egts.records.SubRecordResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes a PacketResponse as an EGTS packet of type RESPONSE: the header with its CRC8, then the
 * confirmed packet id, the processing result and a record per received record, then the CRC16 of
 * that frame data, low byte first.
 */
public class MinTransEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // Any other message is ignored and nothing is written.
        if (message instanceof PacketResponse) {
            PacketResponse response = (PacketResponse) message;
            byte[] frameData = createFrameData(response);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(createHeader(session, response, frameData.length));
            packet.write(frameData);
            LENumbers.writeInt(CrcCalculator.calcCRC16CCITT(frameData, frameData.length), packet, 2);
            out.write(IoBuffer.wrap(packet.toByteArray()));
        }
    }

    protected byte[] createHeader(IoSession aSession, PacketResponse aResponse, int aDataLength) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(1);//protocol version
        header.write(0);//security key id
        header.write(aResponse.isNeedRoute() ? 0x20 : 0);//flags: route only
        // The fields before the CRC8 take 10 bytes, plus 1 for the CRC8, giving 11; the route
        // fields add 2+2+1, giving 16.
        header.write(aResponse.isNeedRoute() ? 16 : 11);//header length
        header.write(0);//header encoding
        LENumbers.writeInt(aDataLength, header, 2);//frame data length
        LENumbers.writeInt(SessionUtils.getNextPacketID(aSession), header, 2);//packet id
        header.write(0);//RESPONSE
        if (aResponse.isNeedRoute()) {
            LENumbers.writeInt(aResponse.getPeerAddress(), header, 2);
            LENumbers.writeInt(aResponse.getRecipientAddress(), header, 2);
            header.write(aResponse.getTimeToLive());
        }
        // CRC8 over every header byte written so far, appended as the header's last byte.
        header.write(CrcCalculator.calcCRC8Dallas(header.toByteArray(), header.size()));
        return header.toByteArray();
    }

    protected byte[] createFrameData(PacketResponse aResponse) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        LENumbers.writeInt(aResponse.getConfirmedPacketID(), data, 2);
        data.write(aResponse.getProcessResult());
        for (ServiceDataRecord record : aResponse.getRecords().values()) {
            // Subrecords go to their own stream first because the record length, written before
            // them, must hold their byte count.
            ByteArrayOutputStream subRecords = new ByteArrayOutputStream();
            for (SubRecord subRecord : record.getSubRecords()) {
                subRecords.write(subRecord.getSubRecordType());
                if (subRecord instanceof SubRecordResponse) {
                    // Length 3 is two bytes of confirmed record number and one status byte; a
                    // result-code subrecord has length 1. Any subrecord that is not a
                    // SubRecordResponse is cast to SubRecordResultCode.
                    LENumbers.writeInt(3, subRecords, 2);
                    LENumbers.writeInt(((SubRecordResponse) subRecord).getConfirmedRecordNumber(), subRecords, 2);
                    subRecords.write(((SubRecordResponse) subRecord).getRecordStatus());
                } else {
                    LENumbers.writeInt(1, subRecords, 2);
                    subRecords.write(((SubRecordResultCode) subRecord).getRecordStatus());
                }
            }
            // Counts only subrecord bytes; each subrecord adds 3 bytes of type and length to its
            // data, so one response subrecord makes it 6.
            LENumbers.writeInt(subRecords.size(), data, 2);//record length
            LENumbers.writeInt(record.getRecordNumber(), data, 2);
            data.write(record.isObfe() ? 1 : 0);//flags: object id present
            if (record.isObfe()) {
                // Four bytes of object id, present only when the flag byte is 1.
                LENumbers.writeLong(record.getObjectID(), data, 4);
            }
            data.write(record.getSourceST());
            data.write(record.getRecipientST());
            subRecords.writeTo(data);
        }
        return data.toByteArray();
    }
}
