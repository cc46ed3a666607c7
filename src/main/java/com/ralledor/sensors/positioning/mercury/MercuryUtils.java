/*
 * Decodes binary records from Mercury tracking terminals out of a DataInputStream into a
 * PositioningPacket. getImei reads the device id, parseData reads the main position record, and
 * switchAndParse sends each additional record type, chosen by its type byte, to one of the parseX
 * readers. Every record reader consumes a fixed-size layout and then compares a trailing 16-bit
 * marker with MSG_END. A mismatch or an early end of stream makes the reader return false, which
 * switchAndParse turns into BadCrcException. All readers share one stream, so each must consume
 * exactly its record's bytes for the next read to start on a record boundary.
 */
package com.ralledor.sensors.positioning.mercury;

import com.ralledor.sensors.arithmetic.GenerateImeiFromId;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.exceptions.BadCrcException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public class MercuryUtils {
    
    /**
     * Device timestamps count seconds from this instant; convertDate scales them to milliseconds
     * and adds this offset.
     */
    private static final long MS_PLUS   = 946684800000L; // 01.01.2000 в мс - начало кодировки времени в меркури
    /**
     * Passed to GenerateImeiFromId.appendLeadSymbol together with a target length of 15 when the
     * id string is built.
     */
    private static final String  IMEI_LEAD_SIMBOL = "M";          // первый символ в формировании номера

    /**
     * As a byte, -128 is 0x80, the top bit; both operands are sign-extended to int, so flag &
     * FLAG_MASK_VALID equals -128 exactly when that bit is set and 0 otherwise.
     */
    private static final byte FLAG_MASK_VALID = -128;
    /**
     * For valid records, bit 0x40 of the flag byte chooses a provisional satellite count of 3 when
     * set and 4 when clear.
     */
    private static final byte FLAG_MASK_ALT   = 64;

    /**
     * Coordinates arrive as signed integers scaled by this factor, so a raw 5575582 becomes
     * 55.75582.
     */
    private static final int LAT_LONG_COEFF = 100000;

    private static final byte  SPEED_PULSE_MASK = 0b01;
    private static final byte  PERIF_VCC_MASK = 0b10;
    /**
     * Bit 0x04 of the status byte sets the packet's SOS flag.
     */
    private static final byte  PANIC_IN_MASK = 0b100;
      
    /**
     * Trailing marker of every record; it is read as a signed short, and because 0x2001 is
     * positive the int comparison matches it directly.
     */
    private static final int MSG_END = 0x2001;

    private static final byte TAMPER_ZONE   = 0x8;
    /**
     * Bits 0x10 and 0x20 of the status byte become discrete inputs 0 and 1.
     */
    private static final byte DIGITAL_IN_1  = 0x10;
    private static final byte DIGITAL_IN_2  = 0x20;
    private static final byte AC_MOV        = 0x40;
    
    /**
     * Result codes of switchAndParse that name which record kind was consumed; unknown means the
     * type byte matched no case and nothing was read.
     */
    public static final byte canReaded = 1;
    public static final byte analogReaded = 2;
    public static final byte driverReaded = 3;
    public static final byte moreReaded = 4;
    public static final byte eventReaded = 5;
    public static final byte unknown = 6;

    // типы данных меркурия
    private static final byte MSG_ANALOG = 0x02;
    /**
     * Each black-box type is the live type with the top bit set, and switchAndParse treats each
     * pair the same. The cast is needed because 0x82 and above exceed the signed byte range.
     */
    private static final byte MSG_ANALOG_BLACKBOX = (byte) 0x82;
    private static final byte MSG_CAN_FUEL = 0x03;
    private static final byte MSG_CAN_FUEL_BLACKBOX = (byte) 0x83;
    private static final byte DRIVER_CARD = 0x04;
    private static final byte DRIVER_CARD_BLACKBOX = (byte) 0x84;
    private static final byte MORE_DATA = 0x05;
    private static final byte MORE_DATA_BLACKBOX = (byte) 0x85;
    private static final byte EVENT = 0x06;
    private static final byte EVENT_BLACKBOX = (byte) 0x86;
  
    private static final byte EVENT_NO_DETAILS = 0x00;
    private static final byte EVENT_NON_VALID_CARD = 0x01;
    private static final byte EVENT_CARD_CONFLICT = 0x02;
    private static final byte EVENT_TIME_OVERLAP = 0x03;
    private static final byte EVENT_DRIVING_WITHOUT_CARD = 0x04;
    private static final byte EVENT_CARD_INSERT_WHILE_DRIVE = 0x05;
    private static final byte EVENT_LAST_CARD_SESSION_NOT_CORRECT = 0x06;
    private static final byte EVENT_OVER_SPEED = 0x07;
    private static final byte EVENT_POWER_SUPPLY = 0x08;
    private static final byte EVENT_MOTION_DATA_ERROR = 0x09;
    private static final byte EVENT_CONFLICT_VEHICLES_MOVE = 10; // 0x0A
    private static final byte EVENT_SEC_NO_DETAILS = 16; // 0x10
    private static final byte EVENT_MOTION_SENSOR_SEC = 17; // 0x11
    private static final byte EVENT_CARD_SEC = 18; // 0x12
    private static final byte EVENT_CHANGE_MOTION_SENSOR = 19; // 0x13
    private static final byte EVENT_CARD_DATA_INPUT_ERROR = 20; // 0x14
    private static final byte EVENT_CARD_DATA_STORE_ERROR = 21; // 0x15
    private static final byte EVENT_INTERNAL_DATA_TRANSFER_ERROR  = 22; // 0x16
    private static final byte EVENT_CASE_OPEN = 23; // 0x17  
    private static final byte EVENT_HARDWARE_SABOTAGE  = 24; // 0x18
    private static final byte EVENT_SENSOR_SEC_NO_DETAILS = 32; // 0x20
    private static final byte EVENT_SENSOR_SEC = 33; // 0x21
    private static final byte EVENT_SENSOR_DATA_ERROR = 34; // 0x22
    private static final byte EVENT_SENSOR_INTERNAL_DATA_TRANSFER = 35; // 0x23
    private static final byte EVENT_SENSOR_CASE_OPEN = 36; // 0x24
    private static final byte EVENT_SENSOR_HARDWARE_SABOTAGE = 37; // 0x25
    private static final byte FAULTS_CONTROL_DEVICE = 48; // 0x30
    private static final byte FAULTS_INTERNAL = 49; // 0x31
    private static final byte FAULTS_PRINTER = 50; // 0x32
    private static final byte FAULTS_DISPLAY = 51; // 0x33
    private static final byte FAULTS_DOWNLOAD = 52; // 0x34
    private static final byte FAULTS_SENSOR = 53; // 0x35
    private static final byte FAULTS_CARD = 64; // 0x40
    private static final byte EVENT_DRIVE_TIME_OVERFLOW = 69; // 0x45
    private static final byte EVENT_GOTO_CALIBRATION = 0;
    
    /**
     * The product is computed in long, so it cannot overflow int: 86400 seconds becomes 86400000
     * ms plus MS_PLUS, one day after the epoch start. parseData passes a signed int, so a raw
     * value with its top bit set gives a negative count and a date before that epoch.
     */
    public static Date convertDate(long timeInSec) {
        long dt = timeInSec * 1000;
        dt += MS_PLUS;
        return new Date(dt);
    }

    /**
     * Reads 8 big-endian bytes as a signed long and formats them in decimal before the lead symbol
     * is applied; a negative long yields a string that starts with '-'.
     */
    public static String getImei(DataInputStream aInput) throws IOException {
        //считываем первые 8 байт - номер ид/имей 
        long imeiNum = aInput.readLong();
        String imei = String.valueOf(imeiNum);
        imei = GenerateImeiFromId.appendLeadSymbol(imei, 15, IMEI_LEAD_SIMBOL);
        return imei;
    }
    
    /**
     * Returns false when the stream runs out or the end marker is wrong. The trailing marker is
     * read so that the record is fully consumed.
     */
    public static boolean parseData(DataInputStream di, PositioningPacket psPacket) {  
        // The record is 29 bytes: flag 1, time 4, latitude 4, longitude 4, altitude 2, GPS speed
        // 2, second speed 2, odometer 4, satellites 1, status 1, azimuth 2, marker 2. Fields are
        // stored as they are read, so a record rejected at the marker still leaves its values in
        // psPacket.
        byte flag;
    
        try {
            flag = di.readByte();
            
            //проверяем валидность записи
            if ((flag & FLAG_MASK_VALID) == FLAG_MASK_VALID ) {
                psPacket.setValidity(true);
                //проверяем бит высоты - спутников 3 или 4
                if ((flag & FLAG_MASK_ALT) == FLAG_MASK_ALT) {
                    // Provisional value, replaced below by the satellites byte when that byte is
                    // non-zero.
                    psPacket.setSattelitesCount(3);
                } else {
                    psPacket.setSattelitesCount(4);
                }
            } else {
                psPacket.setValidity(false);
            }
            
            //получаем время 
            psPacket.setTime(convertDate(di.readInt()));
            
            //получаем координаты
            float latitude = di.readInt() / (float)LAT_LONG_COEFF;
            psPacket.setLatitude(latitude);
            float longitude = di.readInt() / (float)LAT_LONG_COEFF;
            psPacket.setLongtitude(longitude);
            
            //получаем высоту
            int altitude = di.readShort();
            psPacket.setAltitude(altitude);

            // получаем скорость по gps и по спидометру/одометру
            float speedGps = di.readShort() / 10f;
            // The second speed is read so that the stream stays aligned; it is not stored in the
            // packet.
            float speedTaho = di.readShort() / 10;
            
            psPacket.setSpeed(speedGps);
            
            // получение суммы (пробег) по spidometru/odometru
            long odometr = di.readInt();
            // The raw odometer value is divided by 10 in long arithmetic, so the last digit is
            // dropped: 12345 becomes 1234.
            psPacket.setOdometr(odometr / 10);
            
            // получение suma_sputnikov
            byte availability = di.readByte();
            // A zero count keeps the value taken from the flag byte; any other value replaces it,
            // and this applies to records marked invalid as well.
            if (availability != 0) {
                psPacket.setSattelitesCount(availability);
            }
            
            // Получаем состояние стречи контакта DI+/-  
            byte status = di.readByte();
            psPacket.getDiscretteIns().put(0, (status & DIGITAL_IN_1) == DIGITAL_IN_1);
            psPacket.getDiscretteIns().put(1, (status & DIGITAL_IN_2) == DIGITAL_IN_2);
            
            //  получение sostoinia_knopki_SOS
            boolean SOS;
            if ((status & PANIC_IN_MASK) == PANIC_IN_MASK) {
                SOS = true;
            } else {
                SOS = false;
            }
            psPacket.setSOS(SOS);

            // получаем азимут
            int azimuth = di.readShort();
            // Azimuth comes in tenths, so a raw 1805 becomes 180.5.
            psPacket.setAzimuth(azimuth / 10f);

            // проверка стоп-бита 
            int finish = di.readShort();
            if (finish != MSG_END)  { 
                return false;
            } 
            return true;
        } catch (IOException ioEx) {
            return false;
        }
    }
    
    /**
     * Reads six signed 16-bit values into analog inputs 0 to 5 and then the marker, 14 bytes in
     * all. On a marker mismatch the whole analog map is cleared, which also drops any entries it
     * held before this call.
     */
    public static boolean parseAnalog (DataInputStream di, PositioningPacket psPacket) {
        int analogOut;
        try {
            // получение аналоговых входов 
            for (int i = 0; i < 6; i++) {
                analogOut = di.readShort();
                psPacket.getAnalogIns().put(i, (float)analogOut);
            }
            
            // проверка стоп-бита 
            int finish = di.readShort();
            if (finish != MSG_END)  { 
                psPacket.getAnalogIns().clear();
                return false;
            }
            return true;
        } catch (IOException ioEx) {
            return false;
        }
    }
    
    /**
     * Layout of 10 bytes: level 1 (2), one skipped byte, level 2 (2), one skipped byte, one
     * skipped 16-bit value, marker (2). Unlike parseData, this reader stores the two levels in
     * impulse inputs 0 and 1 only after the marker matches.
     */
    public static boolean parseFuel (DataInputStream di, PositioningPacket psPacket) {
        try {
            int fuelLevel1 = di.readShort();
            
            di.readByte();
            int fuelLevel2 = di.readShort();
            
            di.readByte();
            di.readShort();

            // проверка стоп-бита
            int finish = di.readShort();

            if (finish != MSG_END) { 
                return false;
            }

            psPacket.getImpulseIns().put(0, fuelLevel1);
            psPacket.getImpulseIns().put(1, fuelLevel2);
            
            return true;
        } catch (IOException ioEx) {
            return false;
        }
    }

    /**
     * Consumes 75 bytes: one leading byte, two blocks of one byte plus 35 bytes, and the marker.
     * The block contents are read and discarded, so psPacket is not changed and only the marker
     * decides the result.
     */
    public static boolean parseDriverCard (DataInputStream di, PositioningPacket psPacket) {
        try {
            di.readByte();
            
            // id водителя
            di.readByte(); // type of doc?
            byte[] fio1 = new byte[35]; // probably fio
            di.readFully(fio1, 0, fio1.length);

            // id сменщика
            di.readByte(); // type of doc?
            byte[] fio2 = new byte[35]; // fio 
            di.readFully(fio2, 0, fio2.length);
            
            // проверка стоп-бита 
            int finish = di.readShort();
            if (finish != MSG_END)  { 
                return false;
            } else {
                return true;
            }
        } catch (IOException ioEx) {
            return false;
        }
    }
    
    /**
     * Consumes 5 bytes. The voltage byte is read as signed tenths, so 124 gives 12.4 and raw
     * values above 127 come out negative. The voltage is stored only after the marker matches.
     */
    public static boolean parseMoreData (DataInputStream di, PositioningPacket psPacket) {
        try {
            di.readByte();
            
            // external Powersupply value
            float battery = di.readByte()/10.0f;
            
            // состояния по тахо
            di.readByte();
            
            // проверка стоп-бита
            int finish = di.readShort();
            
            if (finish != MSG_END)  { 
                return false;
            } else {
                psPacket.setUBattery(battery);
                return true;
            }
        } catch (IOException ioEx) {
            return false;
        }
    }
    
    /**
     * Consumes 3 bytes, a discarded event type byte and the marker; psPacket is not changed.
     */
    public static boolean parseEvent (DataInputStream di, PositioningPacket psPacket) {
        try {
            // event type
            di.readByte();

            int finish = di.readShort();
            if (finish != MSG_END)  { 
                return false;
            } else {
                return true;
            }
        } catch (IOException ioEx) {
            return false;
        }
    }
    
    /**
     * Skips a 12-byte prefix (8-byte id, 4-byte time) without storing it and returns true whenever
     * both reads succeed. An early end of stream propagates as IOException here rather than as
     * false.
     */
    public static boolean getImeiTimeInAddPack(DataInputStream di, PositioningPacket psPacket) throws IOException {
        di.readLong(); // imei
        di.readInt(); // time
        return true;
    }
    
    /**
     * The readers catch their own IOException and return false, so an early end of stream reaches
     * the caller as BadCrcException, the same as a wrong marker. The default case reads nothing
     * and leaves the stream where it was.
     */
    public static byte switchAndParse(DataInputStream di, PositioningPacket psPacket, byte type)
        throws BadCrcException {
        switch (type) {
            case MSG_ANALOG:
            case MSG_ANALOG_BLACKBOX:
                if (parseAnalog(di, psPacket)) {
                    return analogReaded;
                } else {
                    throw new BadCrcException();
                }
            case MSG_CAN_FUEL:
            case MSG_CAN_FUEL_BLACKBOX:
                if (parseFuel(di, psPacket)) {
                    return canReaded;
                } else {
                    throw new BadCrcException();
                }
            case DRIVER_CARD:
            case DRIVER_CARD_BLACKBOX:
                if (parseDriverCard(di, psPacket)) {
                    return driverReaded;
                } else {
                    throw new BadCrcException();
                }
            case MORE_DATA:
            case MORE_DATA_BLACKBOX:
                if (parseMoreData(di, psPacket)) {
                    return moreReaded;
                } else {
                    throw new BadCrcException();
                }
            case EVENT:
            case EVENT_BLACKBOX:
                if (parseEvent(di, psPacket)) {
                    return eventReaded;
                } else {
                    throw new BadCrcException();
                }
            default:
                return unknown;
        }
    }  
}
