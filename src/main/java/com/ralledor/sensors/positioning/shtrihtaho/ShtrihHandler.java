/*
 * Handles decoded Shtrih-Tacho messages for each session. It first sends any text command queued
 * for the session's device, then passes positioning packets to the receiver, and then writes the
 * reply that the decoder left in the ANSWER attribute. Commands go out as a "$MSG" line with a
 * checksum, followed by a "$<end>" line.
 */
package com.ralledor.sensors.positioning.shtrihtaho;

import static com.ralledor.sensors.positioning.shtrihtaho.ShtrihConstants.*;

import com.ralledor.sensors.positioning.DevicesCommunication;
import com.ralledor.sensors.positioning.PositioningIoHandler;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.utils.nmea.NmeaParserUtils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;

public class ShtrihHandler extends PositioningIoHandler {

    /**
     * Дополнение сообщения пользователя спецсимволами
     *
     * @param aMessage исходная строка
     * @return обработанная строка
     */
    public String wrapMessage(String aMessage) {
        StringBuilder command = new StringBuilder();
        command.append("$");
        // With the text "Hi" this gives MSG,'<MESSAGE_CAPTION>','Hi'; the checksum covers this
        // text but not the leading "$".
        String mes = String.format(MESSAGE_PATTERN, MESSAGE_CAPTION, aMessage);
        try {
            int crc = NmeaParserUtils.calcCrcNmeaMSG(mes);
            // The checksum is two upper-case hex digits: 10 becomes "0A" and 255 becomes "FF".
            command.append(mes).append("*").append(String.format("%02X", crc)).append(CRLF).append("$<end>").append(CRLF);
            return command.toString();
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ShtrihHandler.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private void sendCommand(IoSession is) {
        Object imei = is.getAttribute("imei");
        if ((imei != null) && (imei instanceof String)) {
            // The "imei" attribute is set by ShtrihDecoder from the device ID line, so no command
            // goes out before a first group has been decoded.
            DevicesCommunication.DeviceRequest toSend = reciever.getRequest((String) imei);
            if ((toSend != null) && (toSend.getRequest() instanceof String)) {
                String command = (String) toSend.getRequest();
                if (!command.isEmpty()) {
                    is.write(wrapMessage(command));
                    // The response is set as soon as the write is queued, and notify wakes one
                    // thread waiting on this request object; holding the lock is required for
                    // notify.
                    synchronized (toSend) {
                        toSend.setResponse("Сообщение успешно отправлено.");
                        toSend.notify();
                    }
                }
            }
        }
    }

    @Override
    public void doMessageReceive(IoSession is, Object o) throws Exception {
        // This runs for every message, so a pending command is sent before this message's reply.
        sendCommand(is);
        //Если пакет позиционирования
        if (o instanceof PositioningPacket) {
            PositioningPacket packet = (PositioningPacket) o;
            reciever.received(packet);
        }

        // отправка подготовленного декодером ответа
        if (is.getAttribute(ANSWER) != null) {
            String response = (String) is.getAttribute(ANSWER);
            is.write(response);
        }
    }
}
