/*
 * Reads one heat-meter device over a MINA session with Modbus-style request and response frames,
 * and fills a single VKT7SensorData object. readSensorData installs the framing filters, greets
 * the device and learns the server version. It then reads, in order, system information, unit and
 * precision properties, clock and archive start dates, current and total values, and each archive
 * whose requested start time is not null. Every exchange goes through execute, which writes one
 * frame and waits for the next ResponseFrame, and every request is sent up to three times until a
 * reply is correct. Properties must be loaded before values so that precisions can scale them, and
 * readDates sets hasArchive and the device clock that the archive loops run up to.
 */
package com.ralledor.sensors.teplocom.vkt7;

import com.ralledor.sensors.conversation.SensorDataReader;
import com.ralledor.sensors.teplocom.FFPrependerIoFilter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;

public class Vkt7DataGather implements SensorDataReader {

	private static final String LOGGER_NAME = "Teplocom VKT-7";
	/**
	 * IBM866 is the DOS Cyrillic code page; subscriber names and measure-unit strings from the
	 * device are decoded with it.
	 */
	private static final Charset OEM_CHARSET = Charset.forName("IBM866");

	/**
	 * Single result object, filled step by step and returned by getSensorData; its device byte is
	 * the address every request frame carries.
	 */
	private final VKT7SensorData sensor = new VKT7SensorData();
	/**
	 * Set by readDates: false when firmware is below 22 or the device rejects the archive-date
	 * request with code 3, and archives are then skipped.
	 */
	private boolean hasArchive;

	/**
	 * A null start time means that archive is not read at all; otherwise the loop starts at the
	 * later of this and the device's own archive start.
	 */
	private final Date requestedHourArchiveStartTime;
	private final Date requestedDayArchiveStartTime;
	private final Date requestedTotalsArchiveStartTime;
	private final Date requestedMonthArchiveStartTime;

	/**
	 * Set at the start of readSensorData; execute uses it, so no exchange may run before that.
	 */
	private IoSession session;

	// requestedHourArchiveStartTime, requestedDayArchiveStartTime,
	// requestedMonthArchiveStartTime, requestedTotalsArchiveStartTime - to
	// read archive since the date of the latest archived data on the server
	/*
	 * TODO: save server versions of every archives and only read server-missing
	 * data
	 */
	public Vkt7DataGather(byte device, Date requestedHourArchiveStartTime,
			Date requestedDayArchiveStartTime,
			Date requestedMonthArchiveStartTime,
			Date requestedTotalsArchiveStartTime) {
		super();
		// This address may be overwritten from the extended system information before the later
		// requests are built.
		this.sensor.device = device;
		this.requestedHourArchiveStartTime = requestedHourArchiveStartTime;
		this.requestedDayArchiveStartTime = requestedDayArchiveStartTime;
		this.requestedMonthArchiveStartTime = requestedMonthArchiveStartTime;
		this.requestedTotalsArchiveStartTime = requestedTotalsArchiveStartTime;
	}

	public VKT7SensorData getSensorData() {
		// Returns the live object, which is complete only after readSensorData has finished
		// without an exception.
		return sensor;
	}

	@Override
	public String getLoggerName() {
		return LOGGER_NAME;
	}

	@Override
	public void readSensorData(IoSession session) throws Exception {
		this.session = session;
		session.getFilterChain().addLast("FF prepender",
				new FFPrependerIoFilter());
		// Added after the prepender; MINA passes writes from the chain's end toward its head, so
		// outgoing frames go through the codec before the prepender.
		session.getFilterChain().addLast(
				"VKT7 Modbus",
				new ProtocolCodecFilter(new Vkt7ModbusEncoder(),
						new Vkt7ModbusDecoder()));

		// The hello reply is not examined further; sayHello throws after three failed tries, so
		// reaching the next line means the greeting succeeded.
		sayHello();
		ResponseFrame rsp = readData();

		// Function 3 marks a normal read reply; any other function makes the method return without
		// reading anything further.
		if (rsp.getFunction() == 3) {
			if (rsp.getData().length <= 61) {
				throw new BadResponseException("Wrong data length <= 61: ", rsp);
			}
			// Byte 61 of this first data block selects how readProperties parses measure-unit
			// strings: 0 or 1, and any other value fails there.
			sensor.serverVersion = rsp.getData()[61];
			readSystemInformation();
			// Created before the property reads, which put into it, and before any value
			// extraction, which looks up precisions in it.
			sensor.properties = new HashMap<>();
			readMandatoryProperties();
			readAdditionalProperties();
			// Must run before the value reads: it sets currentTime, which stamps current values
			// and ends the archive loops, and it sets hasArchive.
			readDates();
			readCurrentValues(ValueType.CURRENT_VALUES);
			readCurrentValues(ValueType.TOTAL_CURRENT_VALUES);
			if (hasArchive) {
				if (requestedHourArchiveStartTime != null)
					readArchiveValues(ValueType.HOUR_ARCHIVE);
				if (requestedDayArchiveStartTime != null)
					readArchiveValues(ValueType.DAY_ARCHIVE);
				if (requestedMonthArchiveStartTime != null)
					readArchiveValues(ValueType.MONTH_ARCHIVE);
				if (requestedTotalsArchiveStartTime != null)
					readArchiveValues(ValueType.TOTAL_ARCHIVE);
			}
		}
		// TODO: else - its problems
	}

	// select current archive date field to increment based on rq type
	private int dateIncrementField(int valueType)
			throws IllegalArgumentException {
		int field;

		// Only hour and day use the returned field; readArchiveValues steps month and totals
		// archives with its own month-end logic.
		switch (valueType) {
		case ValueType.HOUR_ARCHIVE:
			field = Calendar.HOUR_OF_DAY;
			break;
		case ValueType.DAY_ARCHIVE:
			field = Calendar.DAY_OF_MONTH;
			break;
		case ValueType.MONTH_ARCHIVE:
			// handle differently
		case ValueType.TOTAL_ARCHIVE:
			// handle differently
			field = Calendar.MONTH;
			break;
		default:
			throw new IllegalArgumentException("Unknown value type: "
					+ valueType);
		}
		return field;
	}

	private void extractAndSaveData(byte[] data,
			List<ElementDescription> activeElements, ValuesSet valueSet) {
		List<ValuesSet.Value> values = new ArrayList<>();
		// Walks the reply as consecutive records in the order of activeElements; by default each
		// record is the value bytes followed by one quality byte and one ns byte, so the step is
		// size + 2. Data left over after the last element fails.
		for (int position = 0, elementIdx = 0; position < data.length; elementIdx++) {
			if (elementIdx >= activeElements.size()) {
				throw new IllegalArgumentException(
						"Data contains more values than requested elements");
			}
			ElementDescription element = activeElements.get(elementIdx);
			int positionIncrement = element.getSize() + 2;
			Object value = 0;
			int quality = 0;
			int ns = 0;
			int valueBits = 0; // for integer values assembly
			switch (element.getAddress()) {
			// Addresses 77 and 78 are read as a single character whatever size was declared, and
			// always advance exactly 3 bytes.
			case 77:
			case 78:
				requireBytes(data, position, 3);
				value = (char) (data[position] & 0xff);
				quality = data[position + 1] & 0xff;
				ns = data[position + 2] & 0xff;
				positionIncrement = 3;
				break;
			case 79:
			case 80:
				requireBytes(data, position, 12);
				short[] arr = new short[5];
				// Five little-endian 16-bit numbers fill the first 10 bytes, then quality and ns
				// follow; the declared size is ignored and the step is fixed at 12.
				arr[0] = (short) ((data[position] & 0xff) | ((data[position + 1] & 0xff) << 8));
				arr[1] = (short) ((data[position + 2] & 0xff) | ((data[position + 3] & 0xff) << 8));
				arr[2] = (short) ((data[position + 4] & 0xff) | ((data[position + 5] & 0xff) << 8));
				arr[3] = (short) ((data[position + 6] & 0xff) | ((data[position + 7] & 0xff) << 8));
				arr[4] = (short) ((data[position + 8] & 0xff) | ((data[position + 9] & 0xff) << 8));
				value = arr;
				quality = data[position + 10] & 0xff;
				ns = data[position + 11] & 0xff;
				positionIncrement = 12;
				break;
			case 81:
				requireBytes(data, position, 6);
				// Four bytes joined low-first form IEEE-754 float bits; for example 00 00 80 3F
				// gives 0x3F800000, which is 1.0f.
				valueBits = (data[position] & 0xff)
						| ((data[position + 1] & 0xff) << 8)
						| ((data[position + 2] & 0xff) << 16)
						| ((data[position + 3] & 0xff) << 24);
				value = Float.intBitsToFloat(valueBits);
				quality = data[position + 4] & 0xff;
				ns = data[position + 5] & 0xff;
				positionIncrement = 6;
				break;
			default:
				if (element.getSize() < 0) {
					throw new IllegalArgumentException("Negative element size: "
							+ element.getSize());
				}
				requireBytes(data, position, element.getSize() + 2);
				valueBits = 0;
				int prec = 0;
				// Joins size bytes low-first into an int; for example size 2 with bytes 0x10,0x27
				// gives 0x2710 = 10000.
				for (int i = 0; i < element.getSize(); i++) {
					valueBits |= ((data[position + i] & 0xff) << (8 * i));
				}
				// Elements.PRECISION_TYPES maps a value address to the property address that holds
				// its decimal count; values without a mapping stay unscaled.
				if (!Elements.PRECISION_TYPES.containsKey(element.getAddress())) {
					value = (double) valueBits;
				} else {
					int precisionType = Elements.PRECISION_TYPES.get(element
							.getAddress());
					if (!sensor.properties.containsKey(precisionType)) {
						prec = 0; // TODO: default precision?
					} else {
						prec = (int) sensor.properties.get(precisionType);
					}
					// With 10000 and precision 2 the stored value is 10000 / 10^2 = 100.0; a
					// precision that was never loaded falls back to 0, which keeps the raw number.
					value = (double) valueBits / Math.pow(10, prec);
				}
				quality = data[position + element.getSize()] & 0xff;
				ns = data[position + element.getSize() + 1] & 0xff;
				break;
			}
			values.add(new ValuesSet.Value(element.getAddress(), quality, value, ns));
			position += positionIncrement;
		}
		// The array is sized from the list, so toArray fills it and the set receives the values in
		// reply order.
		ValuesSet.Value[] result = new ValuesSet.Value[values.size()];
		result = values.toArray(result);
		valueSet.setValues(result);
	}

	private void filterElements(int valueType,
			List<ElementDescription> activeElements)
			throws IllegalArgumentException {
		Set<Integer> elementFilter;

		// Archive types keep Elements.ARCHIVE_VALUES, totals (archive and current) keep
		// TOTAL_VALUES, and current keeps CURRENT_VALUES. The list is changed in place, and
		// callers rely on that because they pass the same list on to writeElementsToRead and
		// extractAndSaveData.
		switch (valueType) {
		case ValueType.HOUR_ARCHIVE:
		case ValueType.DAY_ARCHIVE:
		case ValueType.MONTH_ARCHIVE:
			elementFilter = Elements.ARCHIVE_VALUES;
			break;
		case ValueType.TOTAL_ARCHIVE:
		case ValueType.TOTAL_CURRENT_VALUES:
			elementFilter = Elements.TOTAL_VALUES;
			break;
		case ValueType.CURRENT_VALUES:
			elementFilter = Elements.CURRENT_VALUES;
			break;
		default:
			throw new IllegalArgumentException("Not a current value type: "
					+ valueType);
		}
		for (Iterator<ElementDescription> it = activeElements.iterator(); it
				.hasNext();) {
			ElementDescription element = it.next();
			if (!elementFilter.contains(element.getAddress())) {
				it.remove();
			}
		}
	}

	private static void requireBytes(byte[] data, int position, int count) {
		// Rejects negative arguments and any range past the end before an index is read, so short
		// replies raise IllegalArgumentException with the sizes instead of an index error.
		if (count < 0 || position < 0 || position + count > data.length) {
			throw new IllegalArgumentException(String.format(
					"Data too short: %d bytes needed at %d, length %d", count,
					position, data.length));
		}
	}

	/**
	 * This joins the bytes low-first, which is little-endian. Bytes 0x10,0x00
	 * give 16.
	 */
	private int getLittleEndianShort(byte[] data, int position) {
		// The result is unsigned, 0 to 65535, because each byte is masked before joining.
		return (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
	}

	private ResponseFrame sayHello() throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// A write (function 16) of CommonFrames.HELLO_DATA; a reply counts only if it is correct
		// and echoes function 16.
		RequestFrame rq = new RequestFrame(sensor.device,
				(byte) 16,
				(short) 16383, (short) 0,
				CommonFrames.HELLO_DATA);
		ResponseFrame rsp = null;
		// Up to three attempts; if all of them fail, the last reply is carried in the exception.
		for (int i = 0; i < 3; i++) {
			rsp = (ResponseFrame) execute(rq);
			if (rsp.isCorrect()
					&& rsp.getFunction() == 16) {
				break;
			}
		}
		if (rsp != null && rsp.isCorrect()
				&& rsp.getFunction() == 16) {
			return rsp;
		} else {
			throw new BadResponseException(rsp);
		}
	}

	private ResponseFrame readData() throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// A plain read with function 3. The reply's function is not checked here, so callers test
		// for 3 or for the error form -125 themselves.
		RequestFrame rq = new RequestFrame(sensor.device,
				(byte) 3,
				(short) 16382, (short) 0);
		ResponseFrame rsp = null;
		for (int i = 0; i < 3; i++) {
			rsp = (ResponseFrame) execute(rq);
			if (rsp.isCorrect()) {
				break;
			}
		}
		if (rsp != null && rsp.isCorrect()) {
			return rsp;
		} else {
			throw new BadResponseException(rsp);
		}
	}

	private void readSystemInformation() throws BadResponseException,
			InterruptedException, UnrecoverableProtocolError {
		RequestFrame rq = new RequestFrame(sensor.device,
				(byte) 3,
				(short) 16377, (short) 0);
		ResponseFrame rsp = null;
		for (int i = 0; i < 3; i++) {
			rsp = (ResponseFrame) execute(rq);
			if (rsp.isCorrect()
					&& rsp.getFunction() == 3) {
				break;
			}
		}
		if (rsp != null && rsp.isCorrect()
				&& rsp.getFunction() == 3) {
			byte[] data = rsp.getData();
			// a short answer comes from old firmware without extended
			// system information
			if (data.length < 16) {
				// Below 16 bytes only byte 0 is used, as the report date, and firmware version is
				// fixed at 16. That is below the 22 and 25 thresholds in readDates, so no archive
				// dates or clock are read afterwards.
				if (data.length < 1) {
					throw new BadResponseException("Wrong data length < 1: ",
							rsp);
				}
				sensor.firmwareVersion = 16;
				sensor.reportDate = data[0];
			} else {
				sensor.firmwareVersion = data[0];
				// Bytes 1–2 and 3–4 are two unsigned little-endian words handed to
				// MeasureSchemeInfo as they are.
				int tv1MeasureInfo = getLittleEndianShort(data, 1);
				int tv2MeasureInfo = getLittleEndianShort(data, 3);
				sensor.tv1MeasureSchemeInfo = new VKT7SensorData.MeasureSchemeInfo(
						tv1MeasureInfo);
				sensor.tv2MeasureSchemeInfo = new VKT7SensorData.MeasureSchemeInfo(
						tv2MeasureInfo);
				// Bytes 5 to 12 hold the subscriber name, decoded with the device OEM
				// charset. Byte 13 replaces the device address used in every later request.
				sensor.subscriber = new String(data, 5, 8, OEM_CHARSET);
				sensor.device = data[13];
				sensor.reportDate = data[14];
				sensor.model = data[15];
			}
		} else {
			throw new BadResponseException(rsp);
		}
	}

	private void readMandatoryProperties() throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// Uses the same element-list layout as the value reads, with size 7 for text units and
		// size 1 for precisions; readProperties tells them apart by address, not by size.
		List<ElementDescription> propList = new ArrayList<>();
		// measure units
		propList.add(new ElementDescription(44, (short) 7));
		propList.add(new ElementDescription(45, (short) 7));
		propList.add(new ElementDescription(46, (short) 7));
		propList.add(new ElementDescription(47, (short) 7));
		propList.add(new ElementDescription(48, (short) 7));
		propList.add(new ElementDescription(53, (short) 7));
		propList.add(new ElementDescription(55, (short) 7));
		propList.add(new ElementDescription(56, (short) 7));
		// precisions
		propList.add(new ElementDescription(57, (short) 1));
		propList.add(new ElementDescription(59, (short) 1));
		propList.add(new ElementDescription(60, (short) 1));
		propList.add(new ElementDescription(61, (short) 1));
		propList.add(new ElementDescription(66, (short) 1));
		propList.add(new ElementDescription(70, (short) 1));
		propList.add(new ElementDescription(69, (short) 1));
		propList.add(new ElementDescription(76, (short) 1));
		readProperties(propList);
	}

	private void readProperties(List<ElementDescription> propList)
			throws UnrecoverableProtocolError, InterruptedException,
			BadResponseException {
		// The device is first told the value type and the element list; only then does a plain
		// read return those properties.
		writeValuesType(ValueType.PROPERTIES);
		writeElementsToRead(propList);
		ResponseFrame rsp = readData();
		// -125 is 0x83 as a signed byte, function 3 with its high bit set, which this code treats
		// as an error reply carrying an error code.
		if (rsp.getFunction() == -125) {
			if (rsp.getErrorCode() == 5) {
				throw new UnrecoverableProtocolError(
						"Error getting properties - sensor said that measure scheme changed.");
			} else {
				throw new UnrecoverableProtocolError(
						"Error getting properties - unknown error at reading "
								+ (rsp.getErrorCode() & 0xff));
			}
		}
		byte[] data = rsp.getData();
		for (int position = 0, elementIdx = 0; position < data.length; elementIdx++) {
			if (elementIdx >= propList.size()) {
				throw new UnrecoverableProtocolError(
						"Error getting properties - more data than requested properties");
			}
			ElementDescription prop = propList.get(elementIdx);
			if (Elements.MEASURE_UNITS_ELEMENTS.contains(prop.getAddress())) {
				String measureUnit;
				// Old layout: 7 text bytes plus 2 more bytes per unit, so each record takes 9
				// bytes and the next one starts 9 bytes further on.
				if (sensor.serverVersion == 0) {
					// measure units
					// card with old firmware and server
					if (position + 7 > data.length) {
						throw new UnrecoverableProtocolError(
								"Error getting properties - data too short");
					}
					measureUnit = new String(data, position, 7,
							OEM_CHARSET).trim();
					position += 9;
				} else if (sensor.serverVersion == 1) {
					if (position + 2 > data.length) {
						throw new UnrecoverableProtocolError(
								"Error getting properties - data too short");
					}
					// New layout: a 2-byte length, the text, then 2 trailing bytes; for example,
					// length 3 at position 0 puts the next record at 2 + 3 + 2 = 7.
					int size = getLittleEndianShort(data, position);
					if (position + 2 + size > data.length) {
						throw new UnrecoverableProtocolError(
								"Error getting properties - measure unit size "
										+ size + " exceeds data length");
					}
					measureUnit = new String(data, position + 2, size,
							OEM_CHARSET).trim();
					position += 2 + size + 2;
				} else {
					throw new UnrecoverableProtocolError(
							"Error getting properties - server has unknown version "
									+ sensor.serverVersion);
				}
				sensor.properties.put(prop.getAddress(), measureUnit);
			} else {
				// assume it is precision
				assert Elements.PRECISION_ELEMENTS.contains(prop.getAddress()) : "Not measure unit, nor precision: "
						+ prop.getAddress();
				// One precision byte followed by 2 more bytes, hence the step of 3. The value is
				// stored as an Integer, which extractAndSaveData casts back.
				int precision = data[position] & 0xff;
				sensor.properties.put(prop.getAddress(), precision);
				position += 3;
			}
		}
	}

	private void readAdditionalProperties() throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// Second batch of units and precisions, read with its own type, element-list and read
		// sequence; results merge into the same properties map.
		List<ElementDescription> propList = new ArrayList<>();
		// measure units
		propList.add(new ElementDescription(49, (short) 7));
		propList.add(new ElementDescription(50, (short) 7));
		propList.add(new ElementDescription(51, (short) 7));
		propList.add(new ElementDescription(52, (short) 7));
		propList.add(new ElementDescription(54, (short) 7));
		// precisions
		propList.add(new ElementDescription(62, (short) 1));
		propList.add(new ElementDescription(63, (short) 1));
		propList.add(new ElementDescription(64, (short) 1));
		propList.add(new ElementDescription(65, (short) 1));
		propList.add(new ElementDescription(71, (short) 1));
		propList.add(new ElementDescription(72, (short) 1));
		propList.add(new ElementDescription(73, (short) 1));
		propList.add(new ElementDescription(74, (short) 1));
		propList.add(new ElementDescription(75, (short) 1));
		readProperties(propList);
	}

	private void writeValuesType(int type) throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// The type goes in the low byte of a single 16-bit register, and the high byte is zero.
		byte[] data = new byte[2];
		data[0] = (byte) (type & 0xff);
		data[1] = 0;
		ResponseFrame rsp = writeData((short) 16381,
				(short) 0, data);
		// -112 is 0x90, function 16 with the high bit set; only error code 2 turns into an
		// exception here, and other replies pass.
		if (rsp.getFunction() == -112
				&& rsp.getErrorCode() == 2) {
			throw new UnrecoverableProtocolError("Sensor said bad value type "
					+ type);
		}
		// TODO: else - its an error...
	}

	private ResponseFrame writeData(short address, short regNumber, byte[] data)
			throws BadResponseException, InterruptedException,
			UnrecoverableProtocolError {
		// All writes use function 16 and share the three-try loop; a correct reply may still be in
		// error form, which callers inspect.
		RequestFrame rq = new RequestFrame(sensor.device,
				(byte) 16, address, regNumber, data);
		ResponseFrame rsp = null;
		for (int i = 0; i < 3; i++) {
			rsp = (ResponseFrame) execute(rq);
			if (rsp.isCorrect()) {
				break;
			}
		}
		if (rsp != null && rsp.isCorrect()) {
			return rsp;
		} else {
			throw new BadResponseException(rsp);
		}
	}

	private ResponseFrame writeDate(Calendar date)
			throws BadResponseException, InterruptedException,
			UnrecoverableProtocolError {
		byte[] data = new byte[4];
		// Sends the day, the month made 1-based (Calendar months start at 0), the year minus 2000
		// and the hour; minutes and seconds are not sent.
		data[0] = (byte) (date.get(Calendar.DAY_OF_MONTH));
		data[1] = (byte) (date.get(Calendar.MONTH) + 1);
		data[2] = (byte) (date.get(Calendar.YEAR) - 2000);
		data[3] = (byte) date.get(Calendar.HOUR_OF_DAY);
		return writeData((short) 16379, (short) 0, data);
	}

	private void readDates() throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		GregorianCalendar dayArchiveStartTime = null;
		GregorianCalendar currentTime = null;
		GregorianCalendar hourArchiveStartTime = null;
		// Starts true and is cleared when firmware is below 22 or when the device answers error 3.
		hasArchive = true;

		// read archive start dates
		if (sensor.firmwareVersion >= 22) {
			RequestFrame rq = new RequestFrame(sensor.device,
					(byte) 3,
					(short) 16374, (short) 0);
			ResponseFrame rsp = null;
			for (int i = 0; i < 3; i++) {
				rsp = (ResponseFrame) execute(rq);
				if (rsp.isCorrect()) {
					break;
				}
			}
			if (rsp == null || !rsp.isCorrect()) {
				throw new BadResponseException(rsp);
			}
			// error 3 => server has not supported archive date intervals
			if (rsp.getFunction() == -125) {
				if (rsp.getErrorCode() != 3) {
					throw new UnrecoverableProtocolError(
							"Getting archive date interval - unknown error code "
									+ rsp.getErrorCode());
				}
				hasArchive = false;
				/*
				 * TODO: skip archive read procedures if requested in RCP dates
				 * null
				 */
			} else {
				byte[] data = rsp.getData();
				// Exactly three 4-byte groups of day, month, year offset and hour: hour archive
				// start, device time and day archive start. Each month is made 0-based for
				// GregorianCalendar.
				if (data.length != 12) {
					throw new BadResponseException(
							"Wrong data length != 12: ", rsp);
				}
				hourArchiveStartTime = new GregorianCalendar(
						2000 + (data[2] & 0xff), (data[1] & 0xff) - 1,
						data[0] & 0xff, data[3] & 0xff, 0);
				currentTime = new GregorianCalendar(2000 + (data[6] & 0xff),
						(data[5] & 0xff) - 1, data[4] & 0xff, data[7] & 0xff, 0);
				dayArchiveStartTime = new GregorianCalendar(
						2000 + (data[10] & 0xff), (data[9] & 0xff) - 1,
						data[8] & 0xff, data[11] & 0xff, 0);
			}
		} else {
			hasArchive = false;
		}

		// From firmware 25 the clock is read separately and overrides the time from the interval
		// reply; from 39 it also carries minutes and seconds, hence 6 bytes instead of 4.
		if (sensor.firmwareVersion >= 25) {
			RequestFrame rq = new RequestFrame(sensor.device,
					(byte) 3,
					(short) 16379, (short) 0);
			ResponseFrame rsp = null;
			for (int i = 0; i < 3; i++) {
				rsp = (ResponseFrame) execute(rq);
				if (rsp.isCorrect()) {
					break;
				}
			}
			if (rsp != null && rsp.isCorrect()
					&& rsp.getFunction() == 3) {
				byte[] data = rsp.getData();
				int neededLength = sensor.firmwareVersion >= 39 ? 6 : 4;
				if (data.length < neededLength) {
					throw new BadResponseException("Wrong data length < "
							+ neededLength + ": ", rsp);
				}
				// clear() zeroes every field, so fields the reply does not set, such as seconds
				// and milliseconds, are zero instead of taking the host clock's values.
				if (currentTime == null) {
					currentTime = new GregorianCalendar();
					currentTime.clear();
				}
				if (sensor.firmwareVersion >= 39) {
					currentTime.set(2000 + (data[2] & 0xff),
							(data[1] & 0xff) - 1, data[0] & 0xff, data[3] & 0xff,
							data[4] & 0xff, data[5] & 0xff);
				} else {
					currentTime.set(2000 + (data[2] & 0xff),
							(data[1] & 0xff) - 1, data[0] & 0xff, data[3] & 0xff,
							0);
				}
			} else {
				throw new BadResponseException(rsp);
			}
		}
		// Only dates that were actually read are copied; with firmware below 22 none were read, so
		// currentTime is left as it was.
		if (hourArchiveStartTime != null) {
			sensor.hourArchiveStartTime = hourArchiveStartTime.getTime();
		}
		if (dayArchiveStartTime != null) {
			sensor.dayArchiveStartTime = dayArchiveStartTime.getTime();
		}
		if (currentTime != null) {
			sensor.currentTime = currentTime.getTime();
		}
	}

	private List<ElementDescription> readActiveElements()
			throws UnrecoverableProtocolError, BadResponseException,
			InterruptedException {
		RequestFrame rq = new RequestFrame(sensor.device,
				(byte) 3,
				(short) 16380, (short) 0);
		ResponseFrame rsp = null;
		for (int i = 0; i < 3; i++) {
			rsp = (ResponseFrame) execute(rq);
			if (rsp.isCorrect()) {
				break;
			}
		}
		if (rsp == null || !rsp.isCorrect()
				|| !(rsp.getFunction() == 3)) {
			throw new BadResponseException(rsp);
		}
		byte[] data = rsp.getData();
		// Each entry is 6 bytes: a 4-byte little-endian address followed by a 2-byte size.
		if (data.length % 6 != 0) {
			throw new UnrecoverableProtocolError(
					"Error reading active elements - data is not an array of 6-byte structs.");
		} else {
			List<ElementDescription> elements = new ArrayList<>(
					data.length % 6);
			for (int i = 0; i < data.length; i += 6) {
				// The mask clears bit 30 (0x40000000), the same bit writeElementsToRead sets when
				// it sends addresses back, so the list holds plain addresses.
				int elAddr = ((data[i] & 0xff) | ((data[i + 1] & 0xff) << 8)
						| ((data[i + 2] & 0xff) << 16) | ((data[i + 3] & 0xff) << 24))
						& 0xbfffffff;
				short size = (short) ((data[i + 4] & 0xff) | ((data[i + 5] & 0xff) << 8));
				elements.add(new ElementDescription(elAddr, size));
			}
			return elements;
		}
	}

	private void readCurrentValues(int valueType) throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// The steps run in this order: type, element list, selection, then read. Each one depends
		// on device state set by the step before it.
		writeValuesType(valueType);
		List<ElementDescription> activeElements = readActiveElements();
		filterElements(valueType, activeElements);
		writeElementsToRead(activeElements);
		ResponseFrame rsp = readData();
		if (rsp.getFunction() == 3) {
			// Current values are stamped with the device clock taken in readDates, not the host
			// time.
			ValuesSet values = new ValuesSet(sensor.currentTime);
			extractAndSaveData(rsp.getData(), activeElements, values);
			switch (valueType) {
			case ValueType.CURRENT_VALUES:
				sensor.currentValues = values;
				break;
			case ValueType.TOTAL_CURRENT_VALUES:
				sensor.totalValues = values;
				break;
			default:
				throw new IllegalArgumentException(
						"Wrong current values type: " + valueType);
			}
		} else {
			throw new UnrecoverableProtocolError(
					"Cannot read current values, sensor returned error "
							+ rsp.getErrorCode());
		}
	}

	private void writeElementsToRead(List<ElementDescription> activeElements)
			throws BadResponseException, InterruptedException,
			UnrecoverableProtocolError {
		byte[] data = new byte[activeElements.size() * 6];
		for (int i = 0; i < activeElements.size(); i++) {
			// Bit 30 is set on each address sent; readActiveElements clears it again on the way
			// in.
			int address = activeElements.get(i).getAddress()
					| 0x40000000;
			short size = activeElements.get(i).getSize();
			int idx = i * 6;
			data[idx] = (byte) (address & 0xff);
			data[idx + 1] = (byte) (address >> 8 & 0xff);
			data[idx + 2] = (byte) (address >> 16 & 0xff);
			data[idx + 3] = (byte) (address >> 24 & 0xff);
			data[idx + 4] = (byte) (size & 0xff);
			data[idx + 5] = (byte) (size >> 8 & 0xff);
		}
		writeData((short) 16383, (short) 0, data);
	}

	private void readArchiveValues(int valueType) throws InterruptedException,
			BadResponseException, UnrecoverableProtocolError {
		// Throws for any type other than the four archives, before any request is sent.
		int field = dateIncrementField(valueType);
		List<ValuesSet> archive = new ArrayList<>();
		// set valuestype
		writeValuesType(valueType);
		// read active elements
		List<ElementDescription> activeElements = readActiveElements();
		// select needed elements (read OHI/OHIC elements for HOUR/DAY archive etc.)
		filterElements(valueType, activeElements);
		// open selected elements for read access
		writeElementsToRead(activeElements);
		// The start is the later of the requested date and the device's own archive start, so the
		// loop does not ask for slots before the device's archive start.
		Calendar time = getStartTime(valueType);
		Calendar sensorCurTime = new GregorianCalendar();
		sensorCurTime.setTime(sensor.currentTime);

		// Loops over slots strictly before the device clock; each pass sets the archive date and
		// then reads that slot.
		while (time.before(sensorCurTime)) {
			boolean hasData = true;
			ResponseFrame rsp = writeDate(time);
			// Error 3 on setting the date means there is no record for that slot; the slot is
			// skipped and the loop moves on.
			if (rsp.getFunction() == -112) {
				if (rsp.getErrorCode() == 3) {
					hasData = false;
				} else {
					throw new UnrecoverableProtocolError(
							String.format(
									"Error setting date to %s, unknown error code %d",
									time.getTime(), rsp.getErrorCode()));
				}
			}
			if (hasData) {
				boolean readCompleted = false;
				while (!readCompleted) {
					rsp = readData();
					readCompleted = true;
					if (rsp.getFunction() == -125) {
						if (rsp.getErrorCode() == 3) {
							hasData = false;
						} else if (rsp.getErrorCode() == 5) {
							// Error 5 makes the code read, filter and send the element list again,
							// then re-read the same slot with the new list.
							readCompleted = false;
							activeElements = readActiveElements();
							filterElements(valueType, activeElements);
							writeElementsToRead(activeElements);
						} else {
							throw new UnrecoverableProtocolError(
									String.format(
											"Error getting archive data of type %d for %s, unknown error code %d",
											valueType, time.getTime(),
											rsp.getErrorCode()));
						}
					}
					// Stored only after a read that completed with data, and stamped with the slot
					// time rather than the device clock.
					if (hasData && readCompleted) {
						ValuesSet values = new ValuesSet(time.getTime());
						extractAndSaveData(rsp.getData(), activeElements, values);
						archive.add(values);
					}
				}
			}
			if (valueType == ValueType.MONTH_ARCHIVE
					|| valueType == ValueType.TOTAL_ARCHIVE) {
				// Month and totals slots go to day 1, add a month, then jump to that month's last
				// day, so each slot falls on a month end. Passing through day 1 stops add() from
				// clamping or rolling over when moving from a long month to a short one; for
				// example day 15 of a 30-day month becomes day 1, then day 1 of the next month,
				// then that month's last day.
				time.set(Calendar.DAY_OF_MONTH,
						time.getActualMinimum(Calendar.DAY_OF_MONTH));
				time.add(Calendar.MONTH, 1);
				time.set(Calendar.DAY_OF_MONTH,
						time.getActualMaximum(Calendar.DAY_OF_MONTH));
			} else {
				time.add(field, 1);
			}
		}
		// Replaces the sensor's list for this type even when no slot had data, in which case the
		// list is empty.
		switch (valueType) {
		case ValueType.HOUR_ARCHIVE:
			sensor.hourArchive = archive;
			break;
		case ValueType.DAY_ARCHIVE:
			sensor.dayArchive = archive;
			break;
		case ValueType.MONTH_ARCHIVE:
			sensor.monthArchive = archive;
			break;
		case ValueType.TOTAL_ARCHIVE:
			sensor.totalsArchive = archive;
			break;
		}
	}

	private Calendar getStartTime(int valueType) {
		Calendar cal = new GregorianCalendar();

		switch (valueType) {
		case ValueType.HOUR_ARCHIVE:
			assignLatestDate(cal, requestedHourArchiveStartTime,
					sensor.hourArchiveStartTime);
			break;
		case ValueType.DAY_ARCHIVE:
			assignLatestDate(cal, requestedDayArchiveStartTime,
					sensor.dayArchiveStartTime);
			break;
		case ValueType.MONTH_ARCHIVE:
			// Months and totals also start from the device's day archive start, as it is the only
			// other archive start date read.
			assignLatestDate(cal, requestedMonthArchiveStartTime,
					sensor.dayArchiveStartTime);
			break;
		case ValueType.TOTAL_ARCHIVE:
			assignLatestDate(cal, requestedTotalsArchiveStartTime,
					sensor.dayArchiveStartTime);
			break;
		default:
			throw new IllegalArgumentException(
					"Wrong value type for archive: " + valueType);
		}
		return cal;
	}

	private void assignLatestDate(Calendar cal, Date requested, Date sensor) {
		// requested must not be null, which readSensorData ensures; a null device start, or one
		// not after requested, keeps requested.
		if (sensor != null && sensor.after(requested)) {
			cal.setTime(sensor);
		} else {
			cal.setTime(requested);
		}
	}

	// TODO: delete, Just for export in string format
	private static class Properties {
		public String TTypeM;
		public String GtypeM;
		public String VtypeM;
		public String MtypeM;
		public String PtypeM;
		public String QoTypeM;
		public String QntTypeHIM;
		public String QntTypeM;
	}

	private Object execute(Object rq) throws InterruptedException,
			UnrecoverableProtocolError {
		// Blocks until the frame is written before it starts reading.
		session.write(rq).await();
		Object rsp = null;
		ReadFuture future;
		// Anything the session delivers that is not a ResponseFrame is dropped, and another read
		// is started.
		while (rsp == null || !(rsp instanceof ResponseFrame)) {
			future = session.read();
			int i;
			// Up to three waits of 1000 ms, so one read can take about 3 seconds before it fails.
			for (i = 0; !future.isDone() && i < 3; i++) {
				future.await(1000);
			}
			// Only a read still not done after the three waits means an idle sensor, so a reply
			// that lands on the last wait is still accepted.
			if (!future.isDone()) {
				throw new UnrecoverableProtocolError("Sensor has stuck.");
			}
			rsp = future.getMessage();
		}
		return rsp;
	}
}
