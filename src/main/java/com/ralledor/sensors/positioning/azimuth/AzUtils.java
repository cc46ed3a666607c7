package com.ralledor.sensors.positioning.azimuth;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzUtils {

    public static final String IMEI_LEAD_SYMBOL = "a";
    public static final String AZIMUTH_CHARSET = "US-ASCII";
    protected static final String START_OF_MSG = "!";
    protected static final String END_OF_MSG = "*";
    protected static final int ID_LEN = 4;
    protected static final String FIELD_DELIM = ",";
    protected static final String CONFIRM_CODE = "FF";
    protected static final int MSG_CMD_LENGTH = 2;
    protected static final int MSG_CRC_LENGTH = 2;
    protected static final int LEN_OF_AIN = 3;
    protected static final int DIGITAL_IN_NUM = 5;
    protected static final int FUEL_SENSOR_NOT_FOUND = 0;
    protected static final int FUEL_SENSOR_INVALID = 1;
    protected static final String MESSAGE_TYPE_ATTR = "MSG_TYPE";
    protected static final String CRC_TYPE_ATTR = "CRC_TYPE";
    protected static final String ID_TYPE_ATTR = "ID_TYPE";
    protected static final String MESSAGE_ERROR_CODE = "-1"; // код ошибки возвращаемый в результате операции парсинга
    /**
     * The array index is the bit number in the status mask, so the order must not change.
     */
    protected static final String MESSAGE_00[] = //битовая маска поля F 13 
            {"POWER_ON", //бит 0 включение
                "POWER_OFF", //бит 1 выключение, 
                "GPS_ANT", //бит 2 обрыв/замыкание GPS антенны
                "SIM", //бит 3 SIM вставлена/отсутствует,
                "GSM_REG", //бит 4 регистрация в сети GSM
                "NAV_RECIVED", //бит 5 сигнал GPS/ГЛОНАСС 
                "NAV_LOST", //бит 6 потеря LBS-соответствия (по которому рассчитывается местоположение), 
                "LIGHTNING", //бит 7 импульс грозового разряда, 
                "EXT_POWER", //бит 8 пропадание внешнего питания, 
                "AKK_POWER", //бит 9 потеря питания с акк.
                "DIGITAL_INP1", //бит 10 сработал цифровой вход 1, 
                "DIGITAL_INP2", //бит 11 сработал цифровой вход 2, 
                "DIGITAL_INP3", //бит 12 сработал цифровой вход 3,
                "DIGITAL_INP4", //бит 13 сработал цифровой вход 4,
                "DIGITAL_INP5", //бит 14 сработал цифровой вход 5,
                "ANALOG_INP1", //бит 15 сработал аналоговый вход 1,
                "ANALOG_INP2", //бит 16 сработал аналоговый вход 2,
                "ANALOG_INP3", //бит 17 сработал аналоговый вход 3,
                "PASSED_WAY", //бит 18 пройден путь,
                "TIME", //бит 19 таймер 
                "SPEED", //бит 20 изменение скорости, 
                "COURSE", //бит 21 изменение направления,
                "COUNTER", //бит 22 отправка пакета по просьбе абонента
                "BEG_INC_CALL", //бит 23 начало приема голосового звонка,
                "END_INC_CALL", //бит 24 окончание приема голосового звонка
                "BEG_OUT_CALL", //бит 25 начало исходящего голосового звонка 
                "END_OUT_CALL", //бит 26 окончание исходящего голосового звонка
                "MOTION_SENSOR" //бит 27 сработал датчик движения
            };
    /**
     * This matches MESSAGE_00 up to bit 27, except that bits 13 and 14 are reserved. It adds bits
     * 28 and 29.
     */
    protected static final String MESSAGE_03[] = //битовая маска поля F 13  
            {"POWER_ON", //бит 0 включение
                "POWER_OFF", //бит 1 выключение, 
                "GPS_ANT", //бит 2 обрыв/замыкание GPS антенны
                "SIM", //бит 3 SIM вставлена/отсутствует,
                "GSM_REG", //бит 4 регистрация в сети GSM
                "NAV_RECIVED", //бит 5 сигнал GPS/ГЛОНАСС 
                "NAV_LOST", //бит 6 потеря LBS-соответствия (по которому рассчитывается местоположение), 
                "LIGHTNING", //бит 7 импульс грозового разряда, 
                "EXT_POWER", //бит 8 пропадание внешнего питания, 
                "AKK_POWER", //бит 9 потеря питания с акк.
                "DIGITAL_INP1", //бит 10 сработал цифровой вход 1, 
                "DIGITAL_INP2", //бит 11 сработал цифровой вход 2, 
                "DIGITAL_INP3", //бит 12 сработал цифровой вход 3,
                "RESERVED", //бит 13 зарезервирован,
                "RESERVED", //бит 14 зарезервирован,
                "ANALOG_INP1", //бит 15 сработал аналоговый вход 1,
                "ANALOG_INP2", //бит 16 сработал аналоговый вход 2,
                "ANALOG_INP3", //бит 17 сработал аналоговый вход 3,
                "PASSED_WAY", //бит 18 пройден путь,
                "TIME", //бит 19 таймер 
                "SPEED", //бит 20 изменение скорости, 
                "COURSE", //бит 21 изменение направления,
                "COUNTER", //бит 22 отправка пакета по просьбе абонента
                "BEG_INC_CALL", //бит 23 начало приема голосового звонка,
                "END_INC_CALL", //бит 24 окончание приема голосового звонка
                "BEG_OUT_CALL", //бит 25 начало исходящего голосового звонка 
                "END_OUT_CALL", //бит 26 окончание исходящего голосового звонка
                "MOTION_SENSOR", //бит 27 сработал датчик движения
                "RFID",//бит 28 RFID данные
                "FUEL_LLC"//бит 29 данные переданы через LLC контроллер
            };
    protected static final int HIGH_BIT_MASK = 0x08;
    protected static final int HIGH_BIT_CLEAR = 0x7;
    protected static final int COURSE_COEFF = 2;
    /**
     * These are the largest positive two's-complement values: 2047 for 12 bits and 8388607 for 24
     * bits.
     */
    protected static final int MAX_POS_HASF_12BIT = ((int) Math.pow(2, 12) / 2) - 1;
    protected static final int HASF_12BIT_MASK = 0x0FFF;
    protected static final int MAX_POS_HASF_24BIT = ((int) Math.pow(2, 24) / 2) - 1;
    protected static final int HASF_24BIT_MASK = 0x00FFFFFF;
    protected static final float MILES_TO_KMPH = 1.853f;
    protected static final byte BAL_SB_LENGTH = 2; //баланс SUB BYTES, т.к. данные по балансу лежат в другом кодировании
    protected static final byte BAL_SB_START = 0; //стартовая позиция байта инфы по балансу
    protected static final byte BAL_DATA_START = 2; //стартовая позиция значения баланса
    protected static final byte BAL_SUCSESS = 0;
    protected static final byte BAL_OLD_VAL = 1;
    protected static final byte BAL_ERROR = 2;
    protected static final String BAL_STATUS = "BAL_STATUS";
    protected static final String BAL_VALUE = "BAL_VALUE";
    protected static final int MESSAGE_TYPE_00 = 0;
    protected static final int MESSAGE_TYPE_03 = 3;
    protected static final String CRC = "CRC"; // название группы, в которую забрасывается CRC сообщения в результате работы метода getPacketAndCrc
    protected static final String MESSAGE = "MSG"; // название группы, в которую забрасывается само сообщение в результате работы метода getPacketAndCrc
    protected static final String MESSAGE_TYPE = "msgType";
    protected static final String ID = "id"; // название группы, в которую забрасывается ID устройства в результате работы метода getIdMsgData
    /**
     * паттерн маски пакета. Должен содержать группы с именами MSG и CRC вокруг
     * значения MSG и CRC соответственно.
     */
    protected static final String PACKAGE_PATTERN = "!(?<" + MESSAGE + ">.*)\\*(?<" + CRC + ">[0-9A-Z]{2}).*";
    protected static final String PARSE_COMMON_PATTERN = "(?<" + ID + ">[0-9A-Z]{0," + ID_LEN + "})"
            + FIELD_DELIM + "(?<" + MESSAGE_TYPE + ">[0-9A-Z]{" + MSG_CMD_LENGTH + "})"
            + FIELD_DELIM + "(?<" + MESSAGE + ">.*)"; //паттерн для парсинга IMEI, типа сообщения, само сообщение
    protected static final String PARSE_MESSAGE_00 = "([0-9A-Z]{1})(" + FIELD_DELIM + ".*)"; //паттерн для парсинга зашифрованного сообщение типа 00
    protected static final String F0 = "F0";
    protected static final String LATITUDE = "F1";
    protected static final String LONGITUDE = "F2";
    protected static final String SPEED_00 = "F3";
    protected static final String DATE_03 = "F3";
    protected static final String COURSE_00 = "F4";
    protected static final String SPEED_03 = "F4";
    protected static final String HEIGHT = "F5";
    protected static final String DATE_00 = "F6";
    protected static final String AN_INP = "F7";
    protected static final String DIG_INP = "F8";
    protected static final String DIG_OUT = "F9";
    protected static final String IGNITION = "F10";
    protected static final String ANTENNA = "F11";
    protected static final String AKKUMULATOR = "F12";
    protected static final String STATUS = "F13";
    protected static final String HEIGHT_03 = "aF5";
    protected static final String COURSE_03 = "bF6";
    protected static final String AN_IN0_03 = "cF7";
    protected static final String AN_IN1_03 = "dF8";
    protected static final String AN_IN2_03 = "eF9";
    protected static final String LLC_FUEL0 = "fF10";
    protected static final String LLC_FUEL1 = "gF11";
    protected static final String LLC_FUEL2 = "hF12";
    protected static final String COUNTER0 = "kF13";
    protected static final String COUNTER1 = "mF14";
    protected static final String COUNTER2 = "nF15";
    protected static final String RFID = "oF16";
    protected static final String CAN1 = "pF17";
    protected static final String CAN2 = "sF18";
    protected static final String CAN3 = "tF19";
    protected static final String CAN4 = "xF20";
    protected static final String CAN5 = "yF21";
    protected static final String SATTELITE = "zF22";
    //паттерн для парсинга зашифрованного сообщение типа 00
    protected static final String BAL = "BAL";
    /**
     * The body begins with a delimiter, and every field has a fixed width. Only F0 also accepts
     * lowercase letters.
     */
    protected static final String PARSE_BODY_MESSAGE_00 = FIELD_DELIM + "(?<" + F0 + ">[0-9A-Za-z]{4})"
            + FIELD_DELIM + "(?<" + LATITUDE + ">[0-9A-Z]{8})"
            + FIELD_DELIM + "(?<" + LONGITUDE + ">[0-9A-Z]{8})"
            + FIELD_DELIM + "(?<" + SPEED_00 + ">[0-9A-Z]{2})"
            + FIELD_DELIM + "(?<" + COURSE_00 + ">[0-9A-Z]{2})"
            + FIELD_DELIM + "(?<" + HEIGHT + ">[0-9A-Z]{4})"
            + FIELD_DELIM + "(?<" + DATE_00 + ">[0-9A-Z]{8})"
            + FIELD_DELIM + "(?<" + AN_INP + ">[0-9A-Z]{9})"
            + FIELD_DELIM + "(?<" + DIG_INP + ">[0-9A-Z]{2})"
            + FIELD_DELIM + "(?<" + DIG_OUT + ">[0-9A-Z]{2})"
            + FIELD_DELIM + "(?<" + IGNITION + ">[0-9]{1})"
            + FIELD_DELIM + "(?<" + ANTENNA + ">[0-9]{1})"
            + FIELD_DELIM + "(?<" + AKKUMULATOR + ">[0-9]{1})"
            + FIELD_DELIM + "(?<" + STATUS + ">[0-9A-Z]{2}).*";
    protected static final String PARSE_MESSAGE_03 = "([0-9,A-Z]{8}),?(.*)"; //паттерн для парсинга зашифрованного сообщение типа msg03 (2 группы)
    protected static final String PARSE_MESSAGE_03_DELIM = ";"; // разделитель сообщений типа 03
    /**
     * Under matches(), BAL is filled only when the text starts with eight [0-9A-Z] characters.
     * Otherwise the optional group is skipped at position zero, and the whole text goes to MSG.
     */
    protected static final String PARSE_MESSAGE_03_BALANS = ".*?(?<" + BAL + ">[0-9A-Z]{8})?,?(?<" + MESSAGE + ">.*)"; //паттерн для парсинга баланса
    //паттерн для парсинга сообщение типа msg03 обязательные "обычные" влаги (группы с названиями F0-F4)
    protected static final String PARSE_MESSAGE_REQUIRED_PARAM_03 = ".*?"
            + "(?<" + F0 + ">[0-9A-Z]{8})?(,)"
            + "(?<" + LATITUDE + ">[0-9A-Z]{8})?(,)"
            + "(?<" + LONGITUDE + ">[0-9A-Z]{8})?(,)"
            + "(?<" + DATE_03 + ">[0-9A-Z]{8})?(,)"
            + "(?<" + SPEED_03 + ">[0-9A-Z]{3})?.*";
    /**
     * Each group name starts with the same letter that tags its field in the data. The final empty
     * alternative matches zero characters, so find() also returns empty matches with every group
     * null, and callers must test groups for null.
     */
    protected static final String PARSE_MESSAGE_NOT_REQUIRED_PARAM_03
            = "(?<" + HEIGHT_03 + ">a[0-9,A-Z]{4})|"
            + "(?<" + COURSE_03 + ">b[0-9,A-Z]{2})|"
            + "(?<" + AN_IN0_03 + ">c[0-9,A-Z]{3})|"
            + "(?<" + AN_IN1_03 + ">d[0-9,A-Z]{3})|"
            + "(?<" + AN_IN2_03 + ">e[0-9,A-Z]{3})|"
            + "(?<" + LLC_FUEL0 + ">f[0-9,A-Z]{3})|"
            + "(?<" + LLC_FUEL1 + ">g[0-9,A-Z]{3})|"
            + "(?<" + LLC_FUEL2 + ">h[0-9,A-Z]{3})|"
            + "(?<" + COUNTER0 + ">k[0-9,A-Z]{6})|"
            + "(?<" + COUNTER1 + ">m[0-9,A-Z]{6})|"
            + "(?<" + COUNTER2 + ">n[0-9,A-Z]{6})|"
            + "(?<" + RFID + ">o[0-9,A-Z]{32})|"
            + "(?<" + CAN1 + ">p[0-9,A-Z]{0,8})|"
            + "(?<" + CAN2 + ">s[0-9,A-Z]{0,8})|"
            + "(?<" + CAN3 + ">t[0-9,A-Z]{0,8})|"
            + "(?<" + CAN4 + ">x[0-9,A-Z]{0,8})|"
            + "(?<" + CAN5 + ">y[0-9,A-Z]{0,8})|"
            + "(?<" + SATTELITE + ">z[0-9,A-Z]{2})|"; //паттерн для парсинга "опциональных" данных сообщений msg03 (группы с названиями начинаются на a-z)
    public static final int MSG03_F0_IN3 = 0x00040000;
    public static final int MSG03_F0_IN2 = 0x00020000;
    public static final int MSG03_F0_IN1 = 0x00010000;
    public static final int MSG03_F0_OUT3 = 0x00008000;
    public static final int MSG03_F0_OUT2 = 0x00004000;
    public static final int MSG03_F0_OUT1 = 0x00002000;
    public static final int IS_MOVING = 0x00001000;
    public static final int IGNITION_ERROR = 0x00000800;
    public static final int IGNITION_STATUS = 0x00000400;
    /**
     * The low bits of F0 are: NAV_CALC as two bits from bit 8, AKK as two bits from bit 6, antenna
     * status as two bits from bit 4, then the single flags in bits 3..0. Example: 0x321 gives nav
     * 3 (NEW_3D), akk 0, antenna 2 (SHORT) and EXT_POWER set.
     */
    public static final long MSG03_F0_NAV_CALC_MASK = 0x3;
    public static final int MSG03_F0_NAV_CALC_SHIFT = 8;
    public static final int MSG03_F0_AKK_SHIFT = 6;
    public static final int MSG03_F0_AKK_MASK = 0x3;
    public static final int MSG03_F0_ANT_SHIFT = 4;
    public static final int MSG03_F0_ANT_STATUS = 0x3;
    public static final int MSG03_F0_TIME_STATUS = 0x8;
    public static final int MSG03_F0_SIM_PRESENT = 0x4;
    public static final int MSG03_F0_GSM_REG = 0x2;
    public static final int MSG03_F0_EXT_POWER = 0x1;
    public static final int MSG03_F0_NAV_CALC_OLD_2D = 0x0;
    public static final int MSG03_F0_NAV_CALC_OLD_3D = 0x1;
    public static final int MSG03_F0_NAV_CALC_NEW_2D = 0x2;
    public static final int MSG03_F0_NAV_CALC_NEW_3D = 0x3;
    public static final int MSG03_F0_ANT_STATUS_OK = 0x0;
    public static final int MSG03_F0_ANT_STATUS_OPEN = 0x1; //обрыв антенны
    public static final int MSG03_F0_ANT_STATUS_SHORT = 0x2; // замыкание антенны
    public static final int AZIMUTH_VOLTAGE = 12;

    /**
     * Расчет контрольной суммы сообщения (сумма всех символов сообщения, без
     * модуля, по модулю 256)
     *
     * @param aMsg : сообщение
     * @return кнтрольная сумма сообщения
     * @throws java.io.UnsupportedEncodingException
     */
    public static int calcCrcMSG(String aMsg) throws UnsupportedEncodingException {
        int summCrc = 0;
        int i;
        byte[] bytes = aMsg.getBytes(AZIMUTH_CHARSET);
        // This is a plain sum of the byte values mod 256, for example "AB" = 65 + 66 = 131 = 0x83.
        // The loop is bounded by the character count, which equals the byte count only for
        // US-ASCII text.
        for (i = 0; i < aMsg.length(); i++) {
            summCrc = summCrc + bytes[i];
        }
        return summCrc % 256;
    }

    public static boolean checkPacket(String aInfo) {
        // Only the framing is checked here, not the checksum. matches() needs the whole string,
        // and '.' does not match line breaks, so a trailing CR or LF makes the check fail.
        Pattern pack = Pattern.compile(PACKAGE_PATTERN);
        Matcher pkg = pack.matcher(aInfo);
        try {
            if (pkg.matches() == false) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;

        }
    }

    /**
     * Returns crc and package from response of AZIMUTH device
     *
     * @param aInfo - String from AZIMUTH device
     * @return map with MESSAGE - package, CRC - crc; if error "-1" is returned
     * for both
     */
    public static Map<String, String> getPacketAndCrc(String aInfo) {
        int calc;
        Pattern pack = Pattern.compile(PACKAGE_PATTERN);
        // matches() must cover the whole input, and '.' stops at line terminators, so line
        // terminators have to be removed first. The greedy MSG group ends at the last '*' that is
        // followed by two [0-9A-Z] characters.
        Matcher pkg = pack.matcher(aInfo);
        Map<String, String> packAndCrc = new HashMap<String, String>();
        try {
            if (pkg.matches()) {
                String body = pkg.group(MESSAGE);
                String crc = pkg.group(CRC);
                try {
                    calc = AzUtils.calcCrcMSG(body);
                    // A CRC text made of letters outside A-F passes the pattern, but parseInt then
                    // throws. The outer catch turns this into the "-1" pair, the same result as a
                    // CRC mismatch.
                    if (calc - Integer.parseInt(crc, 16) == 0) {
                        packAndCrc.put(MESSAGE, body);
                        packAndCrc.put(CRC, crc);
                        return packAndCrc;
                    }
                } catch (UnsupportedEncodingException encEx) {
                    packAndCrc.put(MESSAGE, MESSAGE_ERROR_CODE);
                    packAndCrc.put(CRC, MESSAGE_ERROR_CODE);
                    return packAndCrc;
                }
            }
        } catch (Exception ex) {
            packAndCrc.put(MESSAGE, MESSAGE_ERROR_CODE);
            packAndCrc.put(CRC, MESSAGE_ERROR_CODE);
            return packAndCrc;
        }
        packAndCrc.put(MESSAGE, MESSAGE_ERROR_CODE);
        packAndCrc.put(CRC, MESSAGE_ERROR_CODE);
        return packAndCrc;
    }

    /**
     * Method parse string parse return IMEI, type of message and message in
     * HEX(without IMEI)
     *
     * @param aInfo - String from AZIMUTH device
     * @return IMEI, type of message and message in HEX(without IMEI); map from
     * collection of parsed line : ID - id device, MESSAGE_TYPE - type of
     * message, MESSAGE - message body; if error "-1" is returned
     */
    public static Map<String, String> getIdMsgData(String aInfo) {
        Pattern pack = Pattern.compile(PARSE_COMMON_PATTERN);
        Matcher pkg = pack.matcher(aInfo);
        Map<String, String> idMsgData = new HashMap<String, String>();
        // find() may start anywhere in the text. The ID is the 0 to 4 characters just before the
        // first ",XX," and may be empty. For example, "0001,03,..." gives id "0001" and type "03".
        if (pkg.find()) {
            String id = pkg.group(ID);
            String msgType = pkg.group(MESSAGE_TYPE);
            String body = pkg.group(MESSAGE);
            idMsgData.put(ID, id);
            idMsgData.put(MESSAGE_TYPE, msgType);
            idMsgData.put(MESSAGE, body);
            return idMsgData;
        } else {
            idMsgData.put(ID, MESSAGE_ERROR_CODE);
            idMsgData.put(MESSAGE_TYPE, MESSAGE_ERROR_CODE);
            idMsgData.put(MESSAGE, MESSAGE_ERROR_CODE);
            return idMsgData;
        }
    }

    /**
     * getTimeDate from HEX
     *
     * @param aInfo - String from AZIMUTH device
     * @return date and time of the event (GMT)
     */
    public static Date getTimeDate(String aInfo) {
        // The field is a count of seconds. It is split into whole days (86400 s each) and the
        // seconds left within that day. The day count is moved by 731000 days and then turned into
        // year, month and day with a calendar formula in which the year starts in March. 146097 is
        // the number of days in 400 Gregorian years, 1461 the days in 4 Julian years, and 153 the
        // days in the five months from March to July.
        int j = Integer.parseInt(aInfo, 16);
        int dt, y, m, d, t;
        dt = j / 86400;
        t = j - dt * 86400;
        dt += 731000;
        y = (4 * dt - 1) / 146097;
        d = (4 * dt - 1 - 146097 * y) / 4;
        dt = (4 * d + 3) / 1461;
        d = (4 * d + 7 - 1461 * dt) / 4;
        m = (5 * d - 3) / 153;
        d = (5 * d + 2 - 153 * m) / 5;
        y = 100 * y + dt;
        // In this formula months 0..9 stand for March..December and become 3..12. Months 10..11
        // are January and February of the next year, so the year is raised by one. Changing the
        // order of these steps shifts every date.
        if (m < 10) {
            m += 3;
        } else {
            m -= 9;
            y++;
        }
        int year = y;
        int month = m;
        int day = d;
        int sec = t % 60;
        t /= 60;
        int hour = t / 60;
        int minute = t % 60;
        // "GMT-0" resolves to GMT, so the fields set below are read as UTC and not as the server's
        // local time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
        cal.set(year, month - 1, day, hour, minute, sec);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * getLatLong from HEX
     *
     * @param aInfo - String from AZIMUTH device
     * @return Latitude in degrees
     */
    public static float getLatLong(String aInfo) {
        // After the sign is handled, the decimal digits of the value mean DDD MM mmmmm: degrees,
        // whole minutes, then five digits of fractional minutes. Example: 554512340 gives 55
        // degrees and 45.1234 minutes, so 55 + 45.1234 / 60 ≈ 55.75206.
        final int GET_DEGREE = 10000000;
        final int GET_MIN = 100000;
        final float CONV_TO_DEG = 1 / (float) 60;
        int highByte = Byte.parseByte(aInfo.substring(0, 1), 16);
        long location = 0;
        // Bit 3 of the first hex digit is a sign flag, not part of the size. It is cleared, and
        // the whole value is negated. Integer.toString gives the same digit as hex here because
        // the cleared value is only 0..7.
        if ((highByte & HIGH_BIT_MASK) > 0) {
            highByte &= HIGH_BIT_CLEAR;
            aInfo = Integer.toString(highByte).concat(aInfo.substring(1));
            location = -Long.parseLong(aInfo, 16);
        } else {
            location = Long.parseLong(aInfo, 16);
        }
        // The first division is on longs, so it keeps whole degrees only. For negative input
        // Java's % keeps the sign, so the degrees, the minutes and the fraction all stay negative
        // and add up the right way.
        float locInDegree = location / GET_DEGREE;
        float minPartOfMin = location % GET_DEGREE;
        long min = (long) minPartOfMin / GET_MIN;
        float partOfMin = (long) minPartOfMin % GET_MIN;
        partOfMin /= GET_MIN;
        minPartOfMin = (min + partOfMin) * CONV_TO_DEG;
        locInDegree += minPartOfMin;
        return locInDegree;
    }

    /**
     * getAltitude from HEX
     *
     * @param aInfo - String from AZIMUTH device
     * @return altitude in meters
     */
    public static int getAltitude(String aInfo) {
        int height = 0;
        // This uses the same sign-and-size layout as getLatLong: bit 3 of the first hex digit
        // marks a negative height. For example, "8064" gives -100.
        int highByte = Byte.parseByte(aInfo.substring(0, 1), 16);
        if ((highByte & HIGH_BIT_MASK) > 0) {
            highByte &= HIGH_BIT_CLEAR;
            aInfo = Integer.toString(highByte).concat(aInfo.substring(1));
            height = -Integer.parseInt(aInfo, 16);
        } else {
            height = Integer.parseInt(aInfo, 16);
        }
        return height;
    }

    /**
     * getCourse from HEX
     *
     * @param aInfo - String from AZIMUTH device
     * @return course in degrees
     */
    public static int getCourse(String aInfo) {
        // The field counts steps of 2 degrees, so "5A" = 90 gives 180 degrees.
        int course = Integer.parseInt(aInfo, 16);
        course *= COURSE_COEFF;
        return course;
    }

    /**
     * getSpeedMessage from HEX
     *
     * @param aInfo - String from AZIMUTH device
     * @return speed in kmph
     */
    public static int getSpeedMessage00(String aInfo) {
        return Integer.parseInt(aInfo, 16);
    }

    private static float getSpeedMilesPh03(String aInfo) {
        // The hex value is read as tenths. For example, 0x1F4 = 500 gives 50.0.
        int data = Integer.parseInt(aInfo, 16);
        float DecPart = data % 10;
        DecPart = DecPart / 10;
        data = data / 10;
        return data + DecPart;
    }

    /**
     * getSpeedMessage from HEX
     *
     * @param aInfo - String from AZIMUTH device
     * @return speed in kmph
     */
    public static float getSpeedMessage03(String aInfo) {
        // The raw field holds tenths of a unit, and the result keeps one decimal, cut off rather
        // than rounded. Example: "1F4" = 500 becomes 50.0, then 500 after ×10, then 926.5 after
        // ×1.853, then 926 as an int, which gives 92.6.
        float spd = getSpeedMilesPh03(aInfo);
        spd *= 10;
        spd *= MILES_TO_KMPH;
        int data = (int) spd;
        float DecPart = data % 10;
        DecPart = DecPart / 10;
        data = data / 10;
        spd = data + DecPart;
        return spd;
    }

    // values above aMaxNum are negative numbers in two's complement within aMask
    public static int convBitSignedToDec(String aInfo, int aMaxNum, int aMask) {
        int data;
        data = Integer.parseInt(aInfo, 16);
        // Values above aMaxNum have the sign bit set. Subtracting 1, inverting and masking gives
        // the size of the negative number. Example with 12 bits (aMaxNum 2047, aMask 0x0FFF):
        // "FFF" = 4095 gives -1, and "800" = 2048 gives -2048.
        if (data > aMaxNum) {
            data -= 1;
            data = ~data;
            data &= aMask;
            data = -data;
        }
        return data;
    }

    /**
     * constructFFResponse counter
     *
     * @param aId numeric of device
     * @param aCodeOfMessage type of Azimuth message
     * @param aCrc - crc of the confirmed message
     * @return confirmation string
     */
    public static String constructFFResponse(int aId, int aCodeOfMessage, int aCrc) {
        // The id is padded to 4 hex digits and the CRC to 2. appendLeadNull never shortens, so an
        // id above 0xFFFF produces a longer field.
        String identificator = Integer.toString(aId, 16).toUpperCase();
        identificator = appendLeadNull(identificator, ID_LEN);
        String messCode = Integer.toString(aCodeOfMessage, 16);
        messCode = appendLeadNull(messCode, MSG_CMD_LENGTH);
        String resCrc = Integer.toString(aCrc, 16).toUpperCase();
        resCrc = appendLeadNull(resCrc, MSG_CRC_LENGTH);
        String message = START_OF_MSG + identificator
                + FIELD_DELIM + CONFIRM_CODE + FIELD_DELIM
                + messCode + FIELD_DELIM
                + resCrc + END_OF_MSG;
        int msgCrc = 0;
        try {
            // The checksum covers only the text between '!' and '*', the same span that
            // PACKAGE_PATTERN captures as MSG. Example: id 1, code 0, crc 0x5A gives
            // "!0001,FF,00,5A*A7", because the character sum 679 mod 256 is 167 = 0xA7.
            msgCrc = calcCrcMSG(message.substring(1, message.length()-1));
        } catch (UnsupportedEncodingException ex) {
            return MESSAGE_ERROR_CODE;
        }
        String messageCrc = Integer.toString(msgCrc, 16).toUpperCase();
        messageCrc = appendLeadNull(messageCrc, MSG_CRC_LENGTH);
        message += messageCrc;
        return message;
    }

    public static Map<String, Float> parseBalans(String aBAL) {
        Map<String, Float> balansAndStatus = new HashMap<String, Float>();
        String str;
        int balData;
        float balans;
        // The first two hex characters are the status, and the rest is a signed 24-bit count in
        // hundredths. Example: "00000136" gives status 0 and balance 3.10. "00FFFF9C" gives -100,
        // which is -1.0. Any unknown status is reported as BAL_ERROR with the value 0.
        int balStatus = Integer.parseInt(aBAL.substring(BAL_SB_START, BAL_SB_START + BAL_SB_LENGTH), 16);
        switch (balStatus) {
            case BAL_SUCSESS:
                str = aBAL.substring(BAL_DATA_START);
                balData = convBitSignedToDec(str, MAX_POS_HASF_24BIT, HASF_24BIT_MASK);
                balans = balData / 100;
                float decPart = balData % 100;
                decPart = decPart / 100;
                balans += decPart;
                balansAndStatus.put(BAL_STATUS, (float) BAL_SUCSESS);
                balansAndStatus.put(BAL_VALUE, balans);
                return balansAndStatus;
            case BAL_OLD_VAL:
                str = aBAL.substring(BAL_DATA_START);
                balData = convBitSignedToDec(str, MAX_POS_HASF_24BIT, HASF_24BIT_MASK);
                balans = balData / 100;
                decPart = balData % 100;
                decPart = decPart / 100;
                balans += decPart;
                balansAndStatus.put(BAL_STATUS, (float) BAL_OLD_VAL);
                balansAndStatus.put(BAL_VALUE, balans);
                return balansAndStatus;
            case BAL_ERROR:
                balansAndStatus.put(BAL_STATUS, (float) BAL_ERROR);
                balansAndStatus.put(BAL_VALUE, 0f);
                return balansAndStatus;
            default:
                balansAndStatus.put(BAL_STATUS, (float) BAL_ERROR);
                balansAndStatus.put(BAL_VALUE, 0f);
                return balansAndStatus;
        }
    }

    /**
     * Only shorter strings are padded with leading zeros. Strings of aReqLen characters or more
     * are returned unchanged.
     */
    public static String appendLeadNull(String aMsg, int aReqLen) {
        int currLen = aMsg.length();
        if (currLen < aReqLen) {
            String addons = "";
            for (int i = 1; i <= aReqLen - currLen; i++) {
                addons += "0";
            }
            aMsg = addons + aMsg;
        }
        return aMsg;
    }
}
