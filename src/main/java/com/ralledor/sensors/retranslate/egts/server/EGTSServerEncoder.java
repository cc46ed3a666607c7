/*
 * Encodes positioning packets as outbound binary transport packets for an Apache MINA session: a
 * fixed header, one record holding several typed subrecords, and a trailing CRC16 over the record.
 * encode drives the flow: createRecord picks subrecords by the session's authorization state and
 * wraps them with a record header, then createHeader frames the record length. Each create*Data
 * method turns one part of the packet into a byte array, and createSubRecord prefixes it with a
 * type and a length. Packet and record sequence numbers come from SessionUtils, so every encoded
 * packet advances the session's counters.
 */
package com.ralledor.sensors.retranslate.egts.server;

import com.ralledor.sensors.arithmetic.CoordConverter;
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.arithmetic.Numbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.egts.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class EGTSServerEncoder extends ProtocolEncoderAdapter {

	// Subrecord types
	private static final int EGTS_SR_RECORD_IDENTITY = 5;
	/**
	 * Subrecord type codes, written as the first byte of each subrecord and used by
	 * createSubRecord to pick the payload builder.
	 */
	private static final int EGTS_SR_NAVI_DATA = 16;
	private static final int EGTS_SR_EXTPOS_DATA = 17;
	private static final int EGTS_SR_AD_SENSORS_DATA = 18;
	private static final int EGTS_SR_COUNTERS_DATA = 19;
	private static final int EGTS_SR_STATE_DATA = 20;

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		// Any message that is not a PositioningPacket is dropped: nothing is written to the
		// output.
		if(message instanceof PositioningPacket) {
			PositioningPacket packet = (PositioningPacket)message;
			// Starts empty and grows on each put because auto-expand is on, so the final size
			// never has to be known in advance.
			IoBuffer buf = IoBuffer.allocate(0);
			buf.setAutoExpand(true);
			// The record is built before the header because the header's data-length field needs
			// record.length.
			byte[] record = createRecord(session, packet);
			byte[] header = createHeader(session, record.length);
			// The CRC covers only the record bytes, not the header; the header carries its own
			// CRC8.
			int recordCRC = CrcCalculator.calcCRC16CCITT(record, record.length);
			buf.put(header);
			buf.put(record);
			LENumbers.writeInt(recordCRC, buf.asOutputStream(), 2);
			SessionUtils.setPacket(session, packet);
			// Flip resets the position to zero so MINA reads from the start of what was written,
			// not from the end.
			buf.flip();
			out.write(buf);
		}
	}
	
	/**
	 * Builds the fixed header: five single bytes, a 2-byte data length, a 2-byte packet ID, the
	 * packet type and a CRC8, 11 bytes in all. That matches the Header Length value written below.
	 * Each call takes a new packet ID from the session.
	 */
	protected byte[] createHeader(IoSession aSession, int aDataLength) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Protocol Version
		header.write(1);
		// Security Key ID
		header.write(0);
		// Only the 0x02 bit is set, so the flags byte is always 0x02.
		int flags = 0;
		// Prefix
		flags = flags | 0x02;
		
		// Flags
		header.write(flags);
		// Header Length
		header.write(11);
		// Header Encoding
		header.write(0);
		// Data Length
		LENumbers.writeInt(aDataLength, header, 2);
		// Packet ID
		LENumbers.writeInt(SessionUtils.getNextPacketID(aSession), header, 2);
		// Packet Type
		header.write(1);
		// CRC8
		byte crcHeader = CrcCalculator.calcCRC8Dallas(header.toByteArray(), header.size());
		// The CRC8 is computed over the 10 bytes written so far and appended last, so any new
		// header field must be added before it and the Header Length byte raised to match.
		header.write(crcHeader);
		return header.toByteArray();
	}
	
	/**
	 * Builds one record: subrecords first, in a separate buffer, so that their total size is known
	 * before the record header is written. An unauthorized session gets only the identity
	 * subrecord. An authorized one gets navigation, extended position and state every time, plus
	 * sensors and counters only when the packet carries data for them.
	 */
	protected byte[] createRecord(IoSession aSession, PositioningPacket aPacket) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		// The authorization check appears again for the service bytes further down, so the
		// subrecord set and the service values always follow the same session state.
		if(!SessionUtils.isAuthorized(aSession)) {
			// Identity data
			records.write(createSubRecord(EGTS_SR_RECORD_IDENTITY, aPacket));
		} else {
			// Position(NAVI) data
			records.write(createSubRecord(EGTS_SR_NAVI_DATA, aPacket));
			// Position(EXT) data
			records.write(createSubRecord(EGTS_SR_EXTPOS_DATA, aPacket));
			// State data
			records.write(createSubRecord(EGTS_SR_STATE_DATA, aPacket));
			// Sensors data
			if(!aPacket.getAnalogIns().isEmpty() || !aPacket.getDiscretteIns().isEmpty() ||
				!aPacket.getDiscretteOuts().isEmpty()) {
				// The sensors subrecord is written when any one of the analog, discrete-input or
				// discrete-output collections is non-empty, even if the other two are empty.
				records.write(createSubRecord(EGTS_SR_AD_SENSORS_DATA, aPacket));
			}
			// Impulse sensors data
			if(!aPacket.getImpulseIns().isEmpty()) {
				records.write(createSubRecord(EGTS_SR_COUNTERS_DATA, aPacket));
			}
		}
		
		// The record header begins with the length of the subrecord bytes only. The record header
		// itself and the service bytes are not counted.
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// Record Length
		LENumbers.writeInt(records.size(), record, 2);
		// Record Number
		LENumbers.writeInt(SessionUtils.getNextRecordID(aSession), record, 2);
		// Record flag
		int flags = 0;
		// Together these bits give the flags byte 0x95.
		flags = flags | 0x80;
		flags = flags | 0x10;
		flags = flags | 0x04;
		flags = flags | 0x01;
		record.write(flags);
		// Object ID taken from the IMEI tail
		long id = 0;
		// Uses the IMEI from index 10 onward as a numeric ID. For example, "123456789012345"
		// yields "12345", which is written as 12345 in 4 bytes.
		String imei = aPacket.getImei();
		// With an empty IMEI, or one whose tail does not parse, the ID stays 0 and the record is
		// still sent.
		if(!"".equals(imei)) {
			try {
				id = Long.parseLong(imei.substring(10));
			} catch(NumberFormatException ex) {
				Logger.getLogger(EGTSServerEncoder.class.getName()).log(Level.WARNING, "Packet has bad IMEI " + imei, ex);
			}
		}
		LENumbers.writeLong(id, record, 4);
		// Time, seconds since 2010-01-01 UTC
		LENumbers.writeLong((new Date().getTime() - 1262304000000L) / 1000L, record, 4);
		
		// Src Service 8 bit
		// Src hh_id 8 bit
		if(!SessionUtils.isAuthorized(aSession)) {
			// The source and recipient service bytes are 1 and 1 before authorization and 2 and 2
			// after it.
			record.write(1);
			record.write(1);
		} else {
			record.write(2);
			record.write(2);
		}
		// Record data
		record.write(records.toByteArray());
		// Layout: length (2), record number (2), flags (1), object ID (4), time (4), two service
		// bytes, then the subrecords.
		return record.toByteArray();
	}
	
	/**
	 * Wraps a payload as type byte, 2-byte payload length, payload. A type with no matching case
	 * leaves data null, and the method then returns null instead of a subrecord.
	 */
	protected byte[] createSubRecord(int aType, PositioningPacket aPacket) throws IOException {
		ByteArrayOutputStream subRecord = new ByteArrayOutputStream();
		// Subrecord Type
		subRecord.write(aType);
		byte[] data = null;
		switch (aType) {
			case EGTS_SR_NAVI_DATA:
				data = createPositionData(aPacket);
				break;
			case EGTS_SR_EXTPOS_DATA:
				data = createExtPositionData(aPacket);
				break;
			case EGTS_SR_AD_SENSORS_DATA:
				data = createSensorsData(aPacket);
				break;
			case EGTS_SR_STATE_DATA:
				data = createStateData(aPacket);
				break;
			case EGTS_SR_RECORD_IDENTITY:
				data = createIdentityData(aPacket);
				break;
				case EGTS_SR_COUNTERS_DATA:
				data = createImpulseSensorsData(aPacket);
				break;
		}
		if(data != null) {
			// Subrecord Length
			LENumbers.writeInt(data.length, subRecord, 2);
			// Subrecord Data
			subRecord.write(data);
			return subRecord.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Navigation payload: time, absolute latitude and longitude with their signs moved into flag
	 * bits, speed with packed flag bits, direction, odometer, discrete inputs, source, and an
	 * optional altitude.
	 */
	protected byte[] createPositionData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Navigation Time
			LENumbers.writeLong((aPacket.getTime().getTime() - 1262304000000L) / 1000, data, 4);
			// GPS Latitude
			LENumbers.writeLong(CoordConverter.converCoordsToEGTS(aPacket.getLatitude() < 0 ? 
									aPacket.getLatitude() * -1 : aPacket.getLatitude(), false), 
								data, 4);
			// GPS Longtitude
			LENumbers.writeLong(CoordConverter.converCoordsToEGTS(aPacket.getLongtitude() < 0 ? 
									aPacket.getLongtitude() * -1 : aPacket.getLongtitude(), true), 
								data, 4);
			// Bit 0x80 announces the trailing altitude field. It must stay in step with the
			// altitude write at the end, or a reader would misparse the payload length.
			int flags = 0;
			// ALT exist
			flags = aPacket.getAltitude() != null ? flags | 0x80 : flags;
			// LOHS
			flags = aPacket.getLongtitude() < 0 ? flags | 0x40 : flags;
			// LAHS
			flags = aPacket.getLatitude() < 0 ? flags | 0x20 : flags;
			// VLD
			flags = aPacket.getValidity() ? flags | 0x01 : flags ;
			// Speed is stored in tenths, so 12.3 becomes 123. Bits 14 and 15 of the same 2-byte
			// field carry other flags, so speeds must stay below 0x4000 tenths.
			data.write(flags);
			// Spd
			// NOTE: 14 low bits are Speed.
			int speed = (int)(aPacket.getSpeed() * 10);
			// DirH
			// NOTE: bit 15 is the high bit of the angle
			speed = (((int)aPacket.getAzimuth()) & 0x100) == 0x100 ? speed | 0x8000 : speed;
			// ALTS
			// NOTE: bit 14 is the altitude sign
			speed = aPacket.getAltitude() != null && aPacket.getAltitude() < 0 ? speed | 0x4000 : speed;
			// Worked example: azimuth 300 is 0x12C. Its 0x100 bit sets 0x8000 here, and the
			// direction byte below keeps only the low 8 bits, 0x2C = 44.
			LENumbers.writeInt(speed, data, 2);
			// Dir
			data.write((int)aPacket.getAzimuth());
			// Odom
			Numbers.writeInt(0, data, 3);
			// DIN
			int din = 0;
			// Each of inputs 0 to 7 sets its own bit when present and true. A null entry leaves
			// the bit clear.
			din = (aPacket.getDiscretteIns().get(7) != null && aPacket.getDiscretteIns().get(7)) ? din | 0x80 : din ;
			din = (aPacket.getDiscretteIns().get(6) != null && aPacket.getDiscretteIns().get(6)) ? din | 0x40 : din ;
			din = (aPacket.getDiscretteIns().get(5) != null && aPacket.getDiscretteIns().get(5)) ? din | 0x20 : din ;
			din = (aPacket.getDiscretteIns().get(4) != null && aPacket.getDiscretteIns().get(4)) ? din | 0x10 : din ;
			din = (aPacket.getDiscretteIns().get(3) != null && aPacket.getDiscretteIns().get(3)) ? din | 0x08 : din ;
			din = (aPacket.getDiscretteIns().get(2) != null && aPacket.getDiscretteIns().get(2)) ? din | 0x04 : din ;
			din = (aPacket.getDiscretteIns().get(1) != null && aPacket.getDiscretteIns().get(1)) ? din | 0x02 : din ;
			din = (aPacket.getDiscretteIns().get(0) != null && aPacket.getDiscretteIns().get(0)) ? din | 0x01 : din ;
			data.write(din);
			// Source
			int src = 0;
			// The source byte is 0x0D when SOS is set and 0 otherwise.
			src = aPacket.getSOS() ? 0x0D : src ;
			data.write(src);
			// Altitude
			if(aPacket.getAltitude() != null) {
				// The absolute value is written because the sign already went into bit 14 of the
				// speed field. For example, -35.7 is written as 35.
				float alt = aPacket.getAltitude();
				alt = alt < 0 ? alt * -1 : alt;
				// The altitude is truncated to whole units; its sign goes into bit 14 of the speed
				// field.
				LENumbers.writeInt((int)alt, data, 3);
			}
			return data.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Extended position payload: a flags byte, then VDOP and HDOP when present, then the satellite
	 * count.
	 */
	protected byte[] createExtPositionData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The 0x08 bit is always set because the satellite count byte is always written.
			int flags = 0;
			// NSAT
			flags = flags | 0x08;
			// HDOP
			flags = aPacket.getHdop() != null ? flags | 0x02 : flags;
			// VDOP
			flags = aPacket.getVdop() != null ? flags | 0x01 : flags;
			// VDOP must be written before HDOP; this field order has to match what the reader
			// expects.
			data.write(flags);
			// VDOP
			if(aPacket.getVdop() != null) {
				// Dilution values are scaled by 100 and truncated. For example, 1.25 becomes 125.
				LENumbers.writeInt((int)(aPacket.getVdop() * 100), data, 2);
			}
			// HDOP
			if(aPacket.getHdop() != null) {
				LENumbers.writeInt((int)(aPacket.getHdop() * 100), data, 2);
			}
			// NSAT
			data.write(aPacket.getSattelitesCount());
			return data.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Sensors payload: discrete-input flags, discrete-output bits, an analog presence mask, then
	 * one 3-byte value for each analog input present.
	 */
	protected byte[] createSensorsData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Discrete inputs flags
			int dioFlags = 0;
			// The input flags byte is always 0, so no discrete-input bytes follow it.
			data.write(dioFlags);
			// Discrete outputs
			int dOutFlags = 0;
			dOutFlags = (aPacket.getDiscretteOuts().get(7) != null && aPacket.getDiscretteOuts().get(7)) ? dOutFlags | 0x80 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(6) != null && aPacket.getDiscretteOuts().get(6)) ? dOutFlags | 0x40 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(5) != null && aPacket.getDiscretteOuts().get(5)) ? dOutFlags | 0x20 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(4) != null && aPacket.getDiscretteOuts().get(4)) ? dOutFlags | 0x10 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(3) != null && aPacket.getDiscretteOuts().get(3)) ? dOutFlags | 0x08 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(2) != null && aPacket.getDiscretteOuts().get(2)) ? dOutFlags | 0x04 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(1) != null && aPacket.getDiscretteOuts().get(1)) ? dOutFlags | 0x02 : dOutFlags ;
			dOutFlags = (aPacket.getDiscretteOuts().get(0) != null && aPacket.getDiscretteOuts().get(0)) ? dOutFlags | 0x01 : dOutFlags ;
			data.write(dOutFlags);
			// ASFE
			int asFlags = 0;
			// Mask bit n is set when analog input n is present. For example, inputs 0 and 2 give
			// 0x05, followed by two 3-byte values in index order. The writes below must keep the
			// same ascending order.
			asFlags = aPacket.getAnalogIns().get(7) != null ? asFlags | 0x80 : asFlags;
			asFlags = aPacket.getAnalogIns().get(6) != null ? asFlags | 0x40 : asFlags ;
			asFlags = aPacket.getAnalogIns().get(5) != null ? asFlags | 0x20 : asFlags ;
			asFlags = aPacket.getAnalogIns().get(4) != null ? asFlags | 0x10 : asFlags ;
			asFlags = aPacket.getAnalogIns().get(3) != null ? asFlags | 0x08 : asFlags ;
			asFlags = aPacket.getAnalogIns().get(2) != null ? asFlags | 0x04 : asFlags ;
			asFlags = aPacket.getAnalogIns().get(1) != null ? asFlags | 0x02 : asFlags ;
			asFlags = aPacket.getAnalogIns().get(0) != null ? asFlags | 0x01 : asFlags ;
			data.write(asFlags);
			// ADIO1
			if(aPacket.getAnalogIns().get(0) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(0).intValue(), data, 3);
			// ADIO2
			if(aPacket.getAnalogIns().get(1) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(1).intValue(), data, 3);
			// ADIO3
			if(aPacket.getAnalogIns().get(2) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(2).intValue(), data, 3);
			// ADIO4
			if(aPacket.getAnalogIns().get(3) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(3).intValue(), data, 3);
			// ADIO5
			if(aPacket.getAnalogIns().get(4) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(4).intValue(), data, 3);
			// ADIO6
			if(aPacket.getAnalogIns().get(5) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(5).intValue(), data, 3);
			// ADIO7
			if(aPacket.getAnalogIns().get(6) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(6).intValue(), data, 3);
			// ADIO8
			if(aPacket.getAnalogIns().get(7) != null)
				LENumbers.writeInt(aPacket.getAnalogIns().get(7).intValue(), data, 3);
			// The analog values are truncated to int before being written in 3 bytes.
			return data.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Counters payload: a presence mask built like the analog one, then each present counter in 3
	 * bytes in ascending index order.
	 */
	protected byte[] createImpulseSensorsData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int cfeFlags = 0;
			cfeFlags = aPacket.getImpulseIns().get(7) != null ? cfeFlags | 0x80 : cfeFlags;
			cfeFlags = aPacket.getImpulseIns().get(6) != null ? cfeFlags | 0x40 : cfeFlags ;
			cfeFlags = aPacket.getImpulseIns().get(5) != null ? cfeFlags | 0x20 : cfeFlags ;
			cfeFlags = aPacket.getImpulseIns().get(4) != null ? cfeFlags | 0x10 : cfeFlags ;
			cfeFlags = aPacket.getImpulseIns().get(3) != null ? cfeFlags | 0x08 : cfeFlags ;
			cfeFlags = aPacket.getImpulseIns().get(2) != null ? cfeFlags | 0x04 : cfeFlags ;
			cfeFlags = aPacket.getImpulseIns().get(1) != null ? cfeFlags | 0x02 : cfeFlags ;
			cfeFlags = aPacket.getImpulseIns().get(0) != null ? cfeFlags | 0x01 : cfeFlags ;
			data.write(cfeFlags);
			
			// Counter 1
			if(aPacket.getImpulseIns().get(0) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(0), data, 3);
			// Counter 2
			if(aPacket.getImpulseIns().get(1) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(1), data, 3);
			// Counter 3
			if(aPacket.getImpulseIns().get(2) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(2), data, 3);
			// Counter 4
			if(aPacket.getImpulseIns().get(3) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(3), data, 3);
			// Counter 5
			if(aPacket.getImpulseIns().get(4) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(4), data, 3);
			// Counter 6
			if(aPacket.getImpulseIns().get(5) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(5), data, 3);
			// Counter 7
			if(aPacket.getImpulseIns().get(6) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(6), data, 3);
			// Counter 8
			if(aPacket.getImpulseIns().get(7) != null)
				LENumbers.writeInt(aPacket.getImpulseIns().get(7), data, 3);
			return data.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * State payload of five bytes: state, main voltage, backup voltage, internal battery voltage,
	 * flags.
	 */
	protected byte[] createStateData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int state = 0;
			data.write(state);
			// Main
			int voltage = (int)(aPacket.getUIn() * 10);
			data.write(voltage);
			// Backup
			int backUpVoltage = 0;
			data.write(backUpVoltage);
			// Internal battery
			int internalVoltage = (int)((aPacket.getUBattery() != null ? aPacket.getUBattery() : 0) * 10);
			data.write(internalVoltage);
			int flags = 0;
			// Battery exists
			flags = flags | 0x04;
			data.write(flags);
			return data.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Identity payload sent before authorization: a type byte, a 4-byte value, then the
	 * description's ASCII bytes.
	 */
	protected byte[] createIdentityData(PositioningPacket aPacket) throws IOException {
		if(aPacket != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Type
			byte dt = 1;
			data.write(dt);
			int did = 8007;
		    LENumbers.writeLong(did, data, 4);
			// Description
		    String description = "SAMPLE ORG";
		    // The description has no length prefix or terminator. Its end is known only from the
		    // subrecord length that createSubRecord writes.
		    data.write(description.getBytes("US-ASCII"));
			return data.toByteArray();
		} else {
			return null;
		}
	}
}
