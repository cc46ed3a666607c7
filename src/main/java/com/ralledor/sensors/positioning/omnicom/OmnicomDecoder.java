/*
 * Decodes one byte-stuffed Omnicom frame per call and writes either the command code alone or a
 * list of positioning records followed by the command code. After unstuffing, a frame holds a
 * start byte, a command byte, a two-byte little-endian length, the message, and a two-byte
 * little-endian CRC16-CCITT over everything after the start byte. Registration sets the session
 * attribute "imei". Reading archive records sets "recNum", which OmnicomEncoder uses for its
 * delete reply.
 */
package com.ralledor.sensors.positioning.omnicom;

import static com.ralledor.sensors.positioning.omnicom.OmnicomConstants.*;

import com.ralledor.sensors.arithmetic.ByteStuffing;
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.GenerateImeiFromId;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.android.altsoft.ProtobufReader;
import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;
import com.ralledor.sensors.positioning.exceptions.UnExpectedStartException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class OmnicomDecoder extends PositioningProtocolDecoder {

    /**
     * Width of the trailing CRC, used both to read it and to leave it out of the checked bytes.
     */
    private static final byte CRC_LENGTH = 2;
    /**
     * Session attribute key for the last record number; it must equal the "recNum" literal set
     * while records are read.
     */
    public static final String RECORD_NUM = "recNum";

    @Override
    public boolean tryDecode(IoSession is, IoBuffer aBuffer, ProtocolDecoderOutput output) throws Exception {
        InputStream sensdata = aBuffer.asInputStream();
        DataInputStream di = new DataInputStream(sensdata);
        try {
            byte[] unstuffed = ByteStuffing.unstaffPack(di, START_BYTE, STUFF_BYTE, UNSTAFF_START, UNSTAFF_STUFF, CRC_LENGTH, true);
            // The command is masked to 0..255, so 0x86 reads as 134 and matches the short constant
            // instead of reading as -122.
            DataInputStream bis = new DataInputStream(new ByteArrayInputStream(unstuffed));
            // read start
            short start = bis.readByte();
            // command in unsigned char
            int cmd = bis.readByte() & 0xFF;
            //LE
            int length = LENumbers.readInt(bis, 2);
            // A frame with no message is passed on as its command code, without a CRC check.
            if (length == 0) {
                output.write(cmd);
                return true;
            }
            byte[] message = new byte[length];
            //message is before crc
            bis.read(message, 0, length);
            // Little-endian, as the length and as generateAnswer writes it.
            int crc = LENumbers.readInt(bis, CRC_LENGTH);
            // The CRC covers command, length and message. With an 8-byte message the unstuffed
            // frame has 14 bytes, forcrc takes the 13 after the start byte, and the sum runs over
            // its first 11.
            byte[] forcrc = new byte[unstuffed.length - 1];
            System.arraycopy(unstuffed, 1, forcrc, 0, forcrc.length);
            int calcedCrc = CrcCalculator.calcCRC16CCITT(forcrc, forcrc.length - CRC_LENGTH);
            // A mismatch drops the frame with no reply.
            if (calcedCrc != crc) {
                return true;
            }
            bis = new DataInputStream(new ByteArrayInputStream(message));
            switch (cmd) {
                // Registration carries a four-byte registrator id and a four-byte firmware value,
                // both little-endian. The id becomes the session's IMEI, and the echoed command
                // makes the encoder ask for data.
                case REG_TO_KC_REG_ID:
                    long regId;
                    long firmware;
                    regId = LENumbers.readInt(bis, 4);
                    firmware = LENumbers.readInt(bis, 4);
                    String imei = GenerateImeiFromId.generateImei(regId, IMEI_LEAD_SYMBOL);
                    is.setAttribute("imei", imei);
                    output.write(cmd);
                    break;
                case REG_TO_KC_ARCHIV_DATA:
                case REG_TO_KC_DATA_KEEP_SESSION:
                    long recNum;
                    long timeFirst;
                    short priority;
                    imei = "";
                    // Records are only accepted after registration; otherwise the session is
                    // closed and nothing is written.
                    if (is.getAttribute("imei") != null) {
                        imei = (String) is.getAttribute("imei");
                    } else {
                        is.close(false);
                        break;
                    }
                    List<PositioningPacket> psPackets = new ArrayList<PositioningPacket>();
                    // Each record is a four-byte number, a four-byte time, a priority byte, a
                    // two-byte length and a body of that length, with the multi-byte fields
                    // little-endian.
                    while (bis.available() > 0) {
                        recNum = LENumbers.readInt(bis, 4);
                        // The attribute is overwritten for each record, so for records 41, 42 and
                        // 43 the encoder confirms 43.
                        is.setAttribute("recNum", recNum);
                        timeFirst = LENumbers.readInt(bis, 4);
                        priority = bis.readByte();
                        int lenim = LENumbers.readInt(bis, 2);
                        byte[] onePack = new byte[lenim];
                        bis.read(onePack, 0, lenim);
                        DataInputStream msg = new DataInputStream(new ByteArrayInputStream(onePack));
                        PositioningPacket psPack = new PositioningPacket();
                        psPack.setImei(imei);
                        ArrayList<Long> mId = ProtobufReader.readPackRepeated(msg);

                        if (mId.indexOf((long) M_ID_EVENT_SOS) == -1) {
                            psPack.setSOS(false);
                        } else {
                            psPack.setSOS(true);
                        }
                        long key;
                        int type;
                        int tag;
                        boolean navReaded = false;

                        while (msg.available() > 0) {
                            // Field numbers above 15, as the log group's, take keys of more than one
                            // byte.
                            key = ProtobufReader.readVariant(msg);
                            // As in protobuf keys, the low three bits are the wire type and the
                            // rest the field number, so key 0x0A is field 1 with type 2; the byte
                            // cast keeps those three bits.
                            type = ProtobufReader.getType((byte) key);
                            tag = (int) (key >>> 3);
                            switch (tag) {
                                case OmnicomUtils.NAV_GROUP: // navigation
                                    OmnicomUtils.parseNAV(msg, psPack);
                                    navReaded = true;
                                    break;
                                case OmnicomUtils.GENERAL_GROUP: // general
                                    OmnicomUtils.parseGeneral(msg, psPack);
                                    break;
                                case OmnicomUtils.PHOTO_GROUP: // photo
                                    OmnicomUtils.parsePhoto(msg, psPack);
                                    break;
                                case OmnicomUtils.UNIDT_GROUP: // inputs
                                    OmnicomUtils.parseInputs(msg, psPack);
                                    break;
                                case OmnicomUtils.LLSDT_GROUP: // fuel
                                    OmnicomUtils.parseFuel(msg, psPack);
                                    break;
                                case OmnicomUtils.CANDT_GROUP: // CAN
                                    OmnicomUtils.parseCan(msg, psPack);
                                    break;
                                case OmnicomUtils.LOG_GROUP: // log
                                    OmnicomUtils.parseLog(msg, psPack);
                                    break;
                                default:
                                    // Any other field is skipped whole, so its bytes are not read
                                    // as keys.
                                    OmnicomUtils.skipField(msg, type);
                                    break;
                            }
                        }
                        // An SOS record is delivered even without a position; any other record is
                        // valid only if a navigation group was parsed.
                        if (psPack.getSOS()) {
                            psPack.setValidity(true);
                        } else {
                            psPack.setValidity(navReaded);
                        }
                        psPackets.add(psPack);
                    }
                    // The command follows the list, so the handler echoes it for the delete reply.
                    output.write(psPackets);
                    output.write(cmd);
                    break;

            }
        } catch (NotAllBytesException nabEx) {
            // A frame cut short waits for more bytes; a frame with an unexpected start is dropped.
            return false;
        } catch (UnExpectedStartException unEx) {
            return true;
        }
        return true;

    }
}
