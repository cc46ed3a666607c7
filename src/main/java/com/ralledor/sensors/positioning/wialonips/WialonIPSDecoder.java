/*
 * Consumes one CRLF-terminated line per call and returns false while no full line is buffered. The
 * type tag picks the branch. A login stores its first field as the session's "imei" attribute.
 * Data and short data lines go through WialonIPSShortParser and may emit a packet before the
 * reply. A ping gets an empty answer, and any other type gets a structure error. Each understood
 * line writes exactly one answer.
 */
package com.ralledor.sensors.positioning.wialonips;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes one line "#type#message" ending in CRLF per call. A login keeps its IMEI on the session;
 * a data line gives a packet when its fields are accepted. Each line is followed by its answer.
 */
public class WialonIPSDecoder extends PositioningProtocolDecoder {

    protected static final int SHORT_DATA_FIELDS = 10;

    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput pdo) throws Exception {
        int end = aBuffer.position();
        // Scans for the CR of a CR LF pair and stops at limit minus 2, so the LF check never reads
        // past the limit. For example, with "ab\r\n" from position 0 it stops at 2.
        while (end + 1 < aBuffer.limit() && (aBuffer.get(end) != '\r' || aBuffer.get(end + 1) != '\n')) {
            end++;
        }
        // With no pair found, the position is left unchanged and false is returned so more bytes
        // are awaited.
        if (end + 1 >= aBuffer.limit()) {
            return false;
        }
        byte[] bytes = new byte[end - aBuffer.position()];
        aBuffer.get(bytes);
        // Skips the CR LF so the next call starts at the next line.
        aBuffer.skip(2);
        String line = new String(bytes, WialonIPSUtils.LELL_CHARSET);
        Map<String, String> pack = new HashMap<>();
        if (!WialonIPSUtils.getTypeAndMsg(line, pack)) {
            Logger.getLogger(WialonIPSDecoder.class.getName()).log(Level.WARNING, "Line not understood, dropped: {0}", line);
            // Returns true even here, because the line's bytes are already consumed.
            return true;
        }
        String type = pack.get(WialonIPSUtils.TYPE);
        String message = pack.get(WialonIPSUtils.MESSAGE);
        switch (type) {
            case WialonIPSUtils.TYPE_LOGIN:
                is.setAttribute("imei", message.split(";")[0]);
                pdo.write(WialonIPSUtils.generateAnswer(type, WialonIPSShortParser.PACK_SUCCESSFULL_REG));
                break;
            case WialonIPSUtils.TYPE_DATA:
                // the first ten fields of a data line are those of a short data line: parsed as one
                String[] fields = message.split(";", SHORT_DATA_FIELDS + 1);
                // Split with limit 11 puts every field after the tenth into the eleventh element,
                // so keeping ten drops the rest. For example, 12 fields give an 11-element array
                // cut to 10.
                if (fields.length > SHORT_DATA_FIELDS) {
                    message = String.join(";", Arrays.copyOf(fields, SHORT_DATA_FIELDS));
                }
            // Data lines fall through into this case, since there is no break after the trim.
            case WialonIPSUtils.TYPE_SHORT_DATA:
                PositioningPacket packet = new PositioningPacket();
                // Before any login the attribute is absent and the packet's IMEI is null.
                packet.setImei((String) is.getAttribute("imei"));
                String code;
                try {
                    String answer = new WialonIPSShortParser().parseMessage(message, packet);
                    // The reply code is the text after the last '#' of the parser's answer.
                    code = answer.substring(answer.lastIndexOf('#') + 1);
                } catch (NotAllBytesException ex) {
                    code = WialonIPSShortParser.PACK_STRUCT_ERR;
                }
                // Only a valid packet is emitted, but the answer is written either way.
                if (packet.getValidity()) {
                    pdo.write(packet);
                }
                pdo.write(WialonIPSUtils.generateAnswer(type, code));
                break;
            case WialonIPSUtils.TYPE_PING:
                pdo.write(WialonIPSUtils.generateAnswer(type, ""));
                break;
            default:
                // Unknown types are answered with the structure error code.
                pdo.write(WialonIPSUtils.generateAnswer(type, WialonIPSShortParser.PACK_STRUCT_ERR));
        }
        return true;
    }
}
