/*
 * Turns each PositioningPacket into one transport frame: a header with its own CRC8, one service
 * record holding subrecords, and a two-byte CRC16 over the record. The session's authorization
 * flag decides the record's contents: before authorization it carries only identity data, and
 * after it carries position, extended position, state and optional sensor subrecords. Session
 * counters supply the packet and record IDs. The last encoded packet is stored in the session so
 * the handler can resend it. Any other message type produces no output.
 */
package com.ralledor.sensors.retranslate.egts.client;

import com.ralledor.sensors.arithmetic.CoordConverter;
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.arithmetic.Numbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.egts.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class EGTSEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		if(message instanceof PositioningPacket) {
			PositioningPacket packet = (PositioningPacket)message;
			IoBuffer buf = IoBuffer.allocate(0);
	        buf.setAutoExpand(true);
	        // The record is built before the header because the header needs the record's length.
	        // This order also draws the record ID from the session before the packet ID.
	        byte[] record = createRecord(session, packet);
			byte[] header = createHeader(session, record.length);
	        // The CRC16 covers only the record bytes; the header is protected by its own CRC8.
	        int recordCRC = CrcCalculator.calcCRC16CCITT(record, record.length);
	        buf.put(header); 
	        buf.put(record);
	        // Written through the buffer's output stream after the two puts, so the CRC lands
	        // directly after the record, low byte first.
	        LENumbers.writeInt(recordCRC, buf.asOutputStream(), 2);
	        // Stored after encoding, so a resend writes the same packet object through this
	        // encoder again and picks up any change in authorization.
	        SessionUtils.setPacket(session, packet);
	        // Flip resets the position to zero and the limit to the bytes written, so the output
	        // sends exactly the frame.
	        buf.flip();
	        out.write(buf);
		}
	}
	
	/**
	 * Builds a fixed 11-byte header: five single bytes, two 2-byte little-endian fields, one type
	 * byte and a trailing CRC8. These 11 bytes match the length value written in the fourth byte.
	 */
	protected byte[] createHeader(IoSession aSession, int aDataLength) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(1);//protocol version
		header.write(0);//security key id
		int flags = 0;
		flags |= 2;
		header.write(flags);
		header.write(11);//header length
		header.write(0);//header encoding
		LENumbers.writeInt(aDataLength, header, 2);//frame data length
		LENumbers.writeInt(SessionUtils.getNextPacketID(aSession), header, 2);//packet id
		header.write(1);//APP_DATA
		// The CRC8 is computed over the first 10 bytes before it is appended, so it never covers
		// itself.
		byte crcHeader = CrcCalculator.calcCRC8Dallas(header.toByteArray(), header.size());
		header.write(crcHeader);
		return header.toByteArray();
	}
	
	/**
	 * Concatenates the chosen subrecords, then prefixes them with a record header: 2-byte
	 * subrecord length, 2-byte record ID, one flags byte, a 4-byte time and two service bytes. The
	 * authorization flag is read three separate times from the session.
	 */
	protected byte[] createRecord(IoSession aSession, PositioningPacket aPacket) throws IOException {
		
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		if(!SessionUtils.isAuthorized(aSession)) {
			records.write(createSubRecord(1, aPacket));
		} else {
			records.write(createSubRecord(16, aPacket));
			records.write(createSubRecord(17, aPacket));
			records.write(createSubRecord(20, aPacket));
			// The sensor subrecord is added when any analog input, discrete output or discrete
			// input map is non-empty. The impulse subrecord is added only when impulse inputs
			// exist. Subrecord types 16, 17 and 20 are always sent after authorization.
			if(!aPacket.getAnalogIns().isEmpty() || !aPacket.getDiscretteOuts().isEmpty() || !aPacket.getDiscretteIns().isEmpty())
				records.write(createSubRecord(18, aPacket));
			if(!aPacket.getImpulseIns().isEmpty())
				records.write(createSubRecord(19, aPacket));
		}
		
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		LENumbers.writeInt(records.size(), record, 2);
		LENumbers.writeInt(SessionUtils.getNextRecordID(aSession), record, 2);
		// Combined flags value is 0x94.
		int flags = 0;
		flags |= 0x80;
		flags |= 0x10;//rsod
		flags |= 4;//oid
		record.write(flags);
		// seconds since 2010-01-01 00:00:00 UTC
		LENumbers.writeLong((new Date().getTime() - 1262304000000L) / 1000, record, 4);//record time
		// Both service bytes are 1 before authorization and 2 after.
		if(!SessionUtils.isAuthorized(aSession))
			record.write(1);
		else
			record.write(2);
		if(!SessionUtils.isAuthorized(aSession))
			record.write(1);
		else
			record.write(2);
		record.write(records.toByteArray());
		
		return record.toByteArray();
	}
	
	/**
	 * Each subrecord is one type byte, a 2-byte little-endian data length and the data. For
	 * example, state data of 5 bytes gives type 20, then 05 00, then the 5 bytes, 8 bytes in all.
	 */
	protected byte[] createSubRecord(int aType, PositioningPacket aPacket) throws IOException {
		ByteArrayOutputStream subRecord = new ByteArrayOutputStream();
		subRecord.write(aType);//type
		byte[] data = null;
		switch(aType) {
		case 16: {
			data = createPositionData(aPacket);
			break;
		}
		case 17: {
			data = createExtPositionData(aPacket);
			break;
		}
		case 18: {
			data = createSensorsData(aPacket);
			break;
		}
		case 19: {
			data = createImpulseSensorsData(aPacket);
			break;
		}
		case 20: {
			data = createStateData(aPacket);
			break;
		}
		case 1: {
			data = createIdentityData(aPacket);
			break;
		}
		}
		if(data != null) {
			LENumbers.writeInt(data.length, subRecord, 2);
			subRecord.write(data);
			return subRecord.toByteArray();
		}
		else
			return null;
	}
	
	/**
	 * Layout: 4-byte time, 4-byte absolute latitude, 4-byte absolute longitude, flags, 2-byte
	 * speed, azimuth byte, three zero bytes, discrete input byte, source byte, then 3 altitude
	 * bytes only when altitude is present. The 0x80 flag tells the reader to expect those trailing
	 * bytes.
	 */
	protected byte[] createPositionData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			LENumbers.writeLong((aPacket.getTime().getTime() - 1262304000000L)/1000, data, 4);//EGTS_SR_POS_DATA
			// Coordinates are sent as magnitudes, and their signs travel in flag bits 0x20 and
			// 0x40.
			LENumbers.writeLong(CoordConverter.converCoordsToEGTS(aPacket.getLatitude() < 0 ? aPacket.getLatitude()*-1 : aPacket.getLatitude(), false), data, 4);
			LENumbers.writeLong(CoordConverter.converCoordsToEGTS(aPacket.getLongtitude() < 0 ? aPacket.getLongtitude()*-1 : aPacket.getLongtitude(), true), data, 4);
			int flags = 0;
			flags = aPacket.getAltitude() != null ? flags | 0x80 : flags;
			flags = aPacket.getLongtitude() < 0 ? flags | 0x40 : flags;
			flags = aPacket.getLatitude() < 0 ? flags | 0x20 : flags;
			flags = aPacket.getValidity() ? flags | 0x01 : flags;
			data.write(flags);
			// Speed is stored in tenths in the low bits. Bit 0x8000 carries azimuth bit 8 and bit
			// 0x4000 the altitude sign. For example, speed 12.34 at azimuth 300 gives 123 |
			// 0x8000, and the azimuth byte is 44.
			int speed = (int)(aPacket.getSpeed()*10);
			speed = ((int)aPacket.getAzimuth() & 0x100) == 0x100 ? speed | 0x8000 : speed;
			speed = (aPacket.getAltitude() != null && aPacket.getAltitude() < 0) ? speed | 0x4000 : speed;
			LENumbers.writeInt(speed, data, 2);
			// Only the low eight bits of the azimuth are written here; bit 8 already went into the
			// speed field.
			data.write((int)aPacket.getAzimuth());
			// Uses Numbers rather than LENumbers, which makes no difference for an all-zero value.
			Numbers.writeInt(0, data, 3);
			// Bit i is set when discrete input i maps to true; missing or false entries leave it
			// clear. For example, inputs 0 and 3 true give 0x09.
			int din = 0;
			din = (aPacket.getDiscretteIns().get(7) != null && aPacket.getDiscretteIns().get(7)) ? din | 0x80 : din;
			din = (aPacket.getDiscretteIns().get(6) != null && aPacket.getDiscretteIns().get(6)) ? din | 0x40 : din;
			din = (aPacket.getDiscretteIns().get(5) != null && aPacket.getDiscretteIns().get(5)) ? din | 0x20 : din;
			din = (aPacket.getDiscretteIns().get(4) != null && aPacket.getDiscretteIns().get(4)) ? din | 0x10 : din;
			din = (aPacket.getDiscretteIns().get(3) != null && aPacket.getDiscretteIns().get(3)) ? din | 0x08 : din;
			din = (aPacket.getDiscretteIns().get(2) != null && aPacket.getDiscretteIns().get(2)) ? din | 0x04 : din;
			din = (aPacket.getDiscretteIns().get(1) != null && aPacket.getDiscretteIns().get(1)) ? din | 0x02 : din;
			din = (aPacket.getDiscretteIns().get(0) != null && aPacket.getDiscretteIns().get(0)) ? din | 0x01 : din;
			data.write(din);
			int src = 0;
			// Source byte is 13 when SOS is set and 0 otherwise.
			src = aPacket.getSOS() ? 13 : src;
			data.write(src);
			if(aPacket.getAltitude() != null) {
				float alt = aPacket.getAltitude();
				// Altitude is written as a 3-byte magnitude truncated to an integer; its sign is
				// carried by speed bit 0x4000.
				alt = alt < 0 ? alt*-1 : alt;
				LENumbers.writeInt((int)(alt), data, 3);
			}
			return data.toByteArray();
		}
		else
			return null;
	}
	
	/**
	 * The flag 8 is always set. Flag 2 marks an HDOP value and flag 1 marks a VDOP value. VDOP is
	 * written before HDOP, each scaled by 100 into two bytes, so HDOP 1.25 becomes 125. The
	 * satellite count always ends the data as a single byte.
	 */
	protected byte[] createExtPositionData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int flags = 0;
			flags |= 8;//vfe
			flags = aPacket.getHdop() != null ? flags | 2 : flags;//hde
			flags = aPacket.getVdop() != null ? flags | 1 : flags;//vde
			data.write(flags);
			if(aPacket.getVdop() != null) {
				LENumbers.writeInt((int)(aPacket.getVdop() * 100), data, 2);
			}
			if(aPacket.getHdop() != null) {
				LENumbers.writeInt((int)(aPacket.getHdop() * 100), data, 2);
			}
			data.write(aPacket.getSattelitesCount());
			return data.toByteArray();
		}
		else
			return null;
	}
	
	/**
	 * Four parts follow: a zero byte, a discrete output bitmask, an analog presence bitmask, then
	 * each present analog value as 3 little-endian bytes in index order 0 to 7. Values must follow
	 * the order of the mask bits. For example, analogs 0 and 2 present give mask 0x05 followed by
	 * six value bytes.
	 */
	protected byte[] createSensorsData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int dioFlags = 0;
			data.write(dioFlags);
			int dOutFlags = 0;
			dOutFlags = aPacket.getDiscretteOuts().get(7) != null && aPacket.getDiscretteOuts().get(7) ? dOutFlags | 0x80 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(6) != null && aPacket.getDiscretteOuts().get(6)  ? dOutFlags | 0x40 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(5) != null && aPacket.getDiscretteOuts().get(5)  ? dOutFlags | 0x20 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(4) != null && aPacket.getDiscretteOuts().get(4)  ? dOutFlags | 0x10 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(3) != null && aPacket.getDiscretteOuts().get(3)  ? dOutFlags | 0x08 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(2) != null && aPacket.getDiscretteOuts().get(2)  ? dOutFlags | 0x04 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(1) != null && aPacket.getDiscretteOuts().get(1)  ? dOutFlags | 0x02 : dOutFlags;
			dOutFlags = aPacket.getDiscretteOuts().get(0) != null && aPacket.getDiscretteOuts().get(0)  ? dOutFlags | 0x01 : dOutFlags;
			data.write(dOutFlags);
			int asFlags = 0;
			asFlags = aPacket.getAnalogIns().get(7) != null  ? asFlags | 0x80 : asFlags;
			asFlags = aPacket.getAnalogIns().get(6) != null  ? asFlags | 0x40 : asFlags;
			asFlags = aPacket.getAnalogIns().get(5) != null  ? asFlags | 0x20 : asFlags;
			asFlags = aPacket.getAnalogIns().get(4) != null  ? asFlags | 0x10 : asFlags;
			asFlags = aPacket.getAnalogIns().get(3) != null  ? asFlags | 0x08 : asFlags;
			asFlags = aPacket.getAnalogIns().get(2) != null  ? asFlags | 0x04 : asFlags;
			asFlags = aPacket.getAnalogIns().get(1) != null  ? asFlags | 0x02 : asFlags;
			asFlags = aPacket.getAnalogIns().get(0) != null  ? asFlags | 0x01 : asFlags;
			data.write(asFlags);
			if(aPacket.getAnalogIns().get(0) != null) {
				// intValue drops any fractional part of the analog reading.
				LENumbers.writeInt(aPacket.getAnalogIns().get(0).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(1) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(1).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(2) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(2).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(3) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(3).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(4) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(4).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(5) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(5).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(6) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(6).intValue(), data, 3);
			}
			if(aPacket.getAnalogIns().get(7) != null) {
				LENumbers.writeInt(aPacket.getAnalogIns().get(7).intValue(), data, 3);
			}
			return data.toByteArray();
		}
		else
			return null;
	}
	
	/**
	 * Same pattern as the sensor data: a presence bitmask for impulse inputs 0 to 7, then each
	 * present counter as 3 little-endian bytes in ascending index order.
	 */
	protected byte[] createImpulseSensorsData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int cfeFlags = 0;
			cfeFlags = aPacket.getImpulseIns().get(7) != null ? cfeFlags | 0x80 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(6) != null ? cfeFlags | 0x40 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(5) != null ? cfeFlags | 0x20 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(4) != null ? cfeFlags | 0x10 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(3) != null ? cfeFlags | 0x08 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(2) != null ? cfeFlags | 0x04 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(1) != null ? cfeFlags | 0x02 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(0) != null ? cfeFlags | 0x01 : cfeFlags;
			data.write(cfeFlags);
			if(aPacket.getImpulseIns().get(0) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(0), data, 3);
			}
			if(aPacket.getImpulseIns().get(1) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(1), data, 3);
			}
			if(aPacket.getImpulseIns().get(2) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(2), data, 3);
			}
			if(aPacket.getImpulseIns().get(3) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(3), data, 3);
			}
			if(aPacket.getImpulseIns().get(4) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(4), data, 3);
			}
			if(aPacket.getImpulseIns().get(5) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(5), data, 3);
			}
			if(aPacket.getImpulseIns().get(6) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(6), data, 3);
			}
			if(aPacket.getImpulseIns().get(7) != null) {
				LENumbers.writeInt(aPacket.getImpulseIns().get(7), data, 3);
			}
			return data.toByteArray();
		}
		else
			return null;
	}
	
	/**
	 * Writes five single bytes: zero state, input voltage in tenths, zero backup voltage, battery
	 * voltage in tenths, and a flags byte of 4. Only the low byte of each tenths value is sent.
	 * For example, 12.6 becomes 126.
	 */
	protected byte[] createStateData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int state = 0;
			data.write(state);
			int voltage = (int)(aPacket.getUIn() * 10);
			data.write(voltage);
			int backUpVoltage = 0;
			data.write(backUpVoltage);
			// A missing battery reading is sent as 0.
			int internalVoltage = (int)((aPacket.getUBattery() != null ? aPacket.getUBattery() : 0) * 10);
			data.write(internalVoltage);
			int flags = 0;
			flags |= 4;
			data.write(flags);
			return data.toByteArray();
		}
		else
			return null;
	}
	
	/**
	 * Writes a 4-byte zero TID, a flags byte of 2, then the IMEI bytes in CP1251 with no length or
	 * terminator. The surrounding subrecord length is the only boundary for the IMEI.
	 */
	protected byte[] createIdentityData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			long tid = 0;
			LENumbers.writeLong(tid, data, 4);//TID
			int flags = 0;
			flags |= 2;//IMEI
			data.write(flags);
			data.write(aPacket.getImei().getBytes("CP1251"));
			return data.toByteArray();
		}
		else
			return null;
	}
	
}
