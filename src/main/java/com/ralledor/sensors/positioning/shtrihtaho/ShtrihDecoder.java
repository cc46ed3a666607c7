/*
 * Turns the device's line-based text into decoded messages, reading lines in order from the
 * session buffer. Each group starts with a device ID line, which sets the session's "imei"
 * attribute. If the next line starts with "$ATN" and "$<end>" follows, the group is an
 * authorization request and its reply is emitted. Otherwise navigation, input and odometer lines
 * fill one PositioningPacket, which is emitted only when the closing "$<end>" line is read. The
 * chosen reply is left in the ANSWER attribute for ShtrihHandler to send.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import static com.ralledor.sensors.positioning.shtrihtaho.ShtrihConstants.*;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;
import com.ralledor.sensors.positioning.utils.nmea.GPIOPParser;
import com.ralledor.sensors.positioning.utils.nmea.NmeaParserUtils;
import com.ralledor.sensors.positioning.utils.nmea.RMCParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 *
 * Класс необходим для декодирования информации присланной Таго
 *
 */
public class ShtrihDecoder extends PositioningProtocolDecoder {

    /**
     * Генерирует ответ пакета авторизации
     *
     */
    private String generateAuthAnswer() {
        // This gives "ACS,<SERVER_ID>,3600,30,10"; the checksum covers this text, without the
        // leading "$" that AUTH_RESPONCE adds.
        String header = String.format(AUTH_RESPONCE_HEADER, SERVER_ID);
        try {
            int crc = NmeaParserUtils.calcCrcNmeaMSG(header);
            // Integer.toHexString gives lower-case digits with no zero padding, so a checksum of
            // 10 is written as "a" and 255 as "ff".
            return String.format(AUTH_RESPONCE, header, Integer.toHexString(crc));
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ShtrihDecoder.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }

    /**
     * Парсинг пакета окончания
     *
     * @param aMessage исходная строка
     * @return Обнаружен ли конец
     */
    private boolean parseEndMessage(String aMessage) {
        // A null line, which readLine returns at end of input, counts as no terminator.
        if (aMessage != null) {
            Matcher endMatcer = END_COMPILE.matcher(aMessage);
            if (endMatcer.matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean tryDecode(IoSession is, IoBuffer ib, ProtocolDecoderOutput pdo) throws Exception {
        // readLine strips the CR and LF, so each line reaches the parsers without its terminator.
        BufferedReader rdStr = new BufferedReader(new InputStreamReader(ib.asInputStream(), SHTRIX_CHARSET));
        Map<String, String> pack = new HashMap<>(4);
        String firstString;
        String secondString;

        /**
         * Чтение 1-ой строки
         */
        while ((firstString = rdStr.readLine()) != null) {
            try {
                // A line that cannot be split into a message body is skipped, and the next line is
                // tried as a new first line.
                if (!NmeaParserUtils.parsePacket(firstString, pack)) {
                    continue;
                }
                PositioningPacket packet = new PositioningPacket();
                TACHORUSParser head = new TACHORUSParser();
                // The body must be a comma followed by digits; the packet gets its IMEI here, and
                // the later parsers add to this same object.
                if (!head.parseMessage(pack.get("msg"), packet)) {
                    continue;
                }
                // сохраняем imei
                is.setAttribute("imei", packet.getImei());
                /**
                 * Чтение 2-ой строки
                 */
                secondString = rdStr.readLine();
                if (secondString == null) {
                    return false;
                }

                // Если 2-ой строки с пакетом нет значит пакет с авторизации
                Matcher sm = HEADER_SECOND_COMPILE.matcher(secondString);
                // matches() needs the whole line to begin with "$ATN".
                if (sm.matches()) {
                    String end = rdStr.readLine();
                    if (parseEndMessage(end)) {
                        is.setAttribute(ANSWER, generateAuthAnswer());
                        // The reply string itself is emitted as the decoded message, so the
                        // handler gets a String, not a PositioningPacket, and then writes the
                        // ANSWER attribute.
                        pdo.write(is.getAttribute(ANSWER));
                    }
                } else {
                    pack.clear();
                    // The second and third lines go through getFormatPacketAndCrc, while the first
                    // and fourth use parsePacket; on any failure the lines already read for this
                    // group are dropped.
                    if (!NmeaParserUtils.getFormatPacketAndCrc(secondString, pack)) {
                        continue;
                    }
                    RMCParser NavigationParser = new RMCParser();
                    if (!NavigationParser.parseMessage(pack.get("msg"), packet)) {
                        continue;
                    }
                    /**
                     * Чтение 3-ей строки
                     */
                    String inputs = rdStr.readLine();
                    pack.clear();
                    if (inputs == null) {
                        return false;
                    }
                    if (!NmeaParserUtils.getFormatPacketAndCrc(inputs, pack)) {
                        continue;
                    }
                    GPIOPParser inputsParser = new GPIOPParser();
                    if (!inputsParser.parseMessage(pack.get("msg"), packet)) {
                        continue;
                    }
                    /**
                     * Чтение 4-ой строки
                     */
                    String odm = rdStr.readLine();
                    pack.clear();
                    if (odm == null) {
                        return false;
                    }
                    if (!NmeaParserUtils.parsePacket(odm, pack)) {
                        continue;
                    }
                    ODMParser odmParser = new ODMParser();
                    if (!odmParser.parseMessage(pack.get("msg"), packet)) {
                        continue;
                    }
                    String end = rdStr.readLine();
                    // Формируем ответ
                    if (parseEndMessage(end)) {
                        // Without the closing "$<end>" line the filled packet is discarded and no
                        // reply is set.
                        pdo.write(packet);
                        is.setAttribute(ANSWER, PACKET_RESPONCE);
                    }
                } // end if
            } catch (NotAllBytesException ex) {
                return false;
            }
        }
        // Reached only after every line in the buffer has been read.
        return true;
    }
}
