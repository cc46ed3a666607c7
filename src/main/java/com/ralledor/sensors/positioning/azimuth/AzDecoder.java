/*
 * Splits an Azimuth byte stream into messages and turns each into packets plus a confirmation.
 * tryDecode reads all remaining bytes as text, finds one frame, and uses AzUtils to check the
 * checksum and split id, type and body. parseMessage00 and parseRecord03 build packets from the
 * body with regular expressions. The confirmation string is written after them, so AzHandler
 * receives the packets before the text it sends back. A frame it cannot use is consumed and
 * logged, so the stream moves on.
 */
package com.ralledor.sensors.positioning.azimuth;

import com.ralledor.sensors.arithmetic.GenerateImeiFromId;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes one Azimuth message "!id,type,body*hh" per call. Type 00 gives one packet, type 03 a
 * list with one packet per record; either is followed by the confirmation text to send back. A
 * message with a wrong checksum or another type is dropped.
 */
public class AzDecoder extends PositioningProtocolDecoder {

    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput pdo) throws Exception {
        int start = aBuffer.position();
        // Everything remaining is read; when the frame is incomplete, doDecode puts the position
        // back where it was.
        byte[] bytes = new byte[aBuffer.remaining()];
        aBuffer.get(bytes);
        String text = new String(bytes, AzUtils.AZIMUTH_CHARSET);
        int begin = text.indexOf(AzUtils.START_OF_MSG);
        if (begin < 0) {
            // no message starts here: the bytes are dropped
            return true;
        }
        // With no end character, indexOf gives -1 and end equals MSG_CRC_LENGTH, which the first
        // check catches; end beyond the text means the checksum characters have not all arrived.
        // Both wait for more bytes.
        int end = text.indexOf(AzUtils.END_OF_MSG, begin) + 1 + AzUtils.MSG_CRC_LENGTH;
        if (end <= AzUtils.MSG_CRC_LENGTH || end > text.length()) {
            return false;
        }
        // Moving by end characters as bytes holds when AZIMUTH_CHARSET maps each byte to one
        // character; bytes before the start character go with the frame, and bytes after it stay
        // for the next call.
        aBuffer.position(start + end);
        String frame = text.substring(begin, end);
        Map<String, String> packAndCrc = AzUtils.getPacketAndCrc(frame);
        // AzUtils reports a failed checksum as MESSAGE_ERROR_CODE in place of the message; the
        // frame is consumed and no confirmation is sent.
        if (AzUtils.MESSAGE_ERROR_CODE.equals(packAndCrc.get(AzUtils.MESSAGE))) {
            Logger.getLogger(AzDecoder.class.getName()).log(Level.WARNING, "Wrong checksum, dropped: {0}", frame);
            return true;
        }
        Map<String, String> idMsgData = AzUtils.getIdMsgData(packAndCrc.get(AzUtils.MESSAGE));
        try {
            // Id and type are hexadecimal; a NumberFormatException here, like any RuntimeException
            // in the parsing below, lands in the catch and drops the frame.
            int id = Integer.parseInt(idMsgData.get(AzUtils.ID), 16);
            int type = Integer.parseInt(idMsgData.get(AzUtils.MESSAGE_TYPE), 16);
            String imei = GenerateImeiFromId.generateImei(id, AzUtils.IMEI_LEAD_SYMBOL);
            String body = idMsgData.get(AzUtils.MESSAGE);
            if (type == AzUtils.MESSAGE_TYPE_00) {
                PositioningPacket packet = parseMessage00(body, imei);
                if (packet == null) {
                    return dropped(frame);
                }
                pdo.write(packet);
            } else if (type == AzUtils.MESSAGE_TYPE_03) {
                List<PositioningPacket> packets = new ArrayList<>();
                for (String record : body.split(AzUtils.PARSE_MESSAGE_03_DELIM)) {
                    PositioningPacket packet = parseRecord03(record, imei);
                    if (packet != null) {
                        packets.add(packet);
                    }
                }
                // The list is written even when every record was rejected, so the confirmation
                // still follows.
                pdo.write(packets);
            } else {
                return dropped(frame);
            }
            // Written after the packets so the handler sends it only once they have been passed
            // on; the received checksum is parsed from hex and echoed in the reply.
            pdo.write(AzUtils.constructFFResponse(id, type, Integer.parseInt(packAndCrc.get(AzUtils.CRC), 16)));
        } catch (RuntimeException ex) {
            // Reached from the confirmation step, this leaves the packets already written in place
            // but sends no reply.
            return dropped(frame);
        }
        return true;
    }

    private static boolean dropped(String aFrame) {
        Logger.getLogger(AzDecoder.class.getName()).log(Level.WARNING, "Message not understood, dropped: {0}", aFrame);
        return true;
    }

    /**
     * Body of a type 00 message: one character, then the fixed-width fields of
     * PARSE_BODY_MESSAGE_00. Returns null when the body does not fit.
     */
    private static PositioningPacket parseMessage00(String aBody, String aImei) {
        Matcher message = Pattern.compile(AzUtils.PARSE_MESSAGE_00).matcher(aBody);
        if (!message.matches()) {
            return null;
        }
        Matcher fields = Pattern.compile(AzUtils.PARSE_BODY_MESSAGE_00).matcher(message.group(2));
        if (!fields.matches()) {
            return null;
        }
        PositioningPacket packet = new PositioningPacket();
        packet.setImei(aImei);
        packet.setLatitude(AzUtils.getLatLong(fields.group(AzUtils.LATITUDE)));
        packet.setLongtitude(AzUtils.getLatLong(fields.group(AzUtils.LONGITUDE)));
        packet.setSpeed(AzUtils.getSpeedMessage00(fields.group(AzUtils.SPEED_00)));
        packet.setAzimuth(AzUtils.getCourse(fields.group(AzUtils.COURSE_00)));
        packet.setAltitude(AzUtils.getAltitude(fields.group(AzUtils.HEIGHT)));
        packet.setTime(AzUtils.getTimeDate(fields.group(AzUtils.DATE_00)));
        String analog = fields.group(AzUtils.AN_INP);
        // Only whole LEN_OF_AIN-character chunks are read and leftover characters are ignored;
        // chunk i, read as hex, becomes analog input i.
        for (int i = 0; i < analog.length() / AzUtils.LEN_OF_AIN; i++) {
            String value = analog.substring(i * AzUtils.LEN_OF_AIN, (i + 1) * AzUtils.LEN_OF_AIN);
            packet.getAnalogIns().put(i, (float) Integer.parseInt(value, 16));
        }
        int ins = Integer.parseInt(fields.group(AzUtils.DIG_INP), 16);
        // Bit i becomes input i, lowest bit first: 0x5 sets inputs 0 and 2 true and the other
        // DIGITAL_IN_NUM inputs false.
        for (int i = 0; i < AzUtils.DIGITAL_IN_NUM; i++) {
            packet.getDiscretteIns().put(i, ((ins >> i) & 1) == 1);
        }
        // Type 00 packets are always marked valid, so AzHandler always passes them on.
        packet.setValidity(true);
        return packet;
    }

    /**
     * One record of a type 03 message: F0, latitude, longitude, date and speed, then the optional
     * fields, each tagged by its letter. The record is valid when F0 reports a new fix. Returns
     * null when a required field is missing.
     */
    private static PositioningPacket parseRecord03(String aRecord, String aImei) {
        Matcher required = Pattern.compile(AzUtils.PARSE_MESSAGE_REQUIRED_PARAM_03).matcher(aRecord);
        if (!required.matches() || required.group(AzUtils.F0) == null || required.group(AzUtils.LATITUDE) == null
                || required.group(AzUtils.LONGITUDE) == null || required.group(AzUtils.DATE_03) == null
                || required.group(AzUtils.SPEED_03) == null) {
            return null;
        }
        PositioningPacket packet = new PositioningPacket();
        packet.setImei(aImei);
        packet.setLatitude(AzUtils.getLatLong(required.group(AzUtils.LATITUDE)));
        packet.setLongtitude(AzUtils.getLatLong(required.group(AzUtils.LONGITUDE)));
        packet.setTime(AzUtils.getTimeDate(required.group(AzUtils.DATE_03)));
        packet.setSpeed(AzUtils.getSpeedMessage03(required.group(AzUtils.SPEED_03)));
        // The navigation state is the F0 bits picked by the shift and mask; states at or above
        // MSG03_F0_NAV_CALC_NEW_2D count as valid.
        long navCalc = (Long.parseLong(required.group(AzUtils.F0), 16) >> AzUtils.MSG03_F0_NAV_CALC_SHIFT)
                & AzUtils.MSG03_F0_NAV_CALC_MASK;
        packet.setValidity(navCalc >= AzUtils.MSG03_F0_NAV_CALC_NEW_2D);
        // A second pattern scans the whole record; each match carries one tag, substring(1) cuts
        // the tag letter, and a later tag of the same kind overwrites an earlier one.
        Matcher optional = Pattern.compile(AzUtils.PARSE_MESSAGE_NOT_REQUIRED_PARAM_03).matcher(aRecord);
        while (optional.find()) {
            if (optional.group(AzUtils.HEIGHT_03) != null) {
                packet.setAltitude(AzUtils.getAltitude(optional.group(AzUtils.HEIGHT_03).substring(1)));
            } else if (optional.group(AzUtils.COURSE_03) != null) {
                packet.setAzimuth(AzUtils.getCourse(optional.group(AzUtils.COURSE_03).substring(1)));
            } else if (optional.group(AzUtils.SATTELITE) != null) {
                packet.setSattelitesCount(Integer.parseInt(optional.group(AzUtils.SATTELITE).substring(1), 16));
            }
        }
        return packet;
    }
}
