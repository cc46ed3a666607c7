/*
 * Decodes framed binary telemetry from a MINA IoBuffer into lists of PositioningPacket and into
 * PacketResponse replies. tryDecode checks the transport header: version and prefix, header
 * length, header CRC8, routing address, frame data length and frame CRC16. It then either passes
 * the frame bytes to parseFrameData or answers with a status code through sendResponse.
 * parseFrameData skips any preamble that depends on the packet type and calls parseSDRRecords,
 * which reads the records and hands each record body to parseSDRSubRecords, which in turn
 * dispatches every subrecord to parseSDRSubRecord. The session attribute "imei", written by
 * subrecord type 1, is copied into the packet at the start of each record, so an IMEI arriving in
 * a record only shows in records parsed after it.
 */
package com.ralledor.sensors.positioning.egts;

import com.ralledor.sensors.arithmetic.CoordConverter;
import com.ralledor.sensors.arithmetic.CrcCalculator;
import com.ralledor.sensors.arithmetic.GenerateImeiFromId;
import com.ralledor.sensors.arithmetic.LENumbers;
import com.ralledor.sensors.arithmetic.Numbers;
import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;
import com.ralledor.sensors.positioning.egts.records.ServiceDataRecord;
import com.ralledor.sensors.positioning.egts.records.SubRecordResponse;
import com.ralledor.sensors.positioning.egts.records.SubRecordResultCode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Has no fields of its own; the only values kept between calls go into the IoSession, namely the
 * "imei" attribute and the packet id handed to SessionUtils.setPacketID.
 */
public class MinTransDecoder extends PositioningProtocolDecoder {

    /**
     * Compared in tryDecode with the second 2-byte routing address of a routed header; a routed
     * frame is decoded only when that value matches, and any other routed frame is answered with
     * status 144.
     */
    public static final int CURRENT_ADDRESS = 0x64;

    /**
     * Gate used by parseSDRSubRecords: when the record's service type is not one of these five
     * values, it returns null instead of a packet.
     */
    public boolean checkServiceType(int aServiceType) {
        return (aServiceType == 1
                || aServiceType == 2
                || aServiceType == 4
                || aServiceType == 9
                || aServiceType == 10);
    }

    /**
     * Written as a negated chain of inequalities, which is the same as membership in the set 0, 1,
     * 16–20 and 22–28. Type 21 and every other value give false, and parseSDRSubRecords then skips
     * that subrecord by its declared length.
     */
    public boolean checkSubServiceType(int aSubServiceType) {
        return !(aSubServiceType != 0
                && aSubServiceType != 1
                && aSubServiceType != 16
                && aSubServiceType != 17
                && aSubServiceType != 18
                && aSubServiceType != 19
                && aSubServiceType != 22
                && aSubServiceType != 23
                && aSubServiceType != 24
                && aSubServiceType != 25
                && aSubServiceType != 26
                && aSubServiceType != 27
                && aSubServiceType != 20
                && aSubServiceType != 28);
    }

    public void parseAclDataRecord(PositioningPacket aPacket, InputStream is) {
        try {
            LENumbers.readInt(is, 2);
            short dx = (short) Numbers.readInt(is, 2);
            short dy = (short) Numbers.readInt(is, 2);
            short dz = (short) Numbers.readInt(is, 2);

        } catch (IOException ex) {
            // The IOException is logged and not rethrown, so a short stream still makes this
            // method return normally.
            Logger.getLogger(MinTransDecoder.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Spreads one byte over eight discrete-input keys, with bit n going to key aShift + n.
     * Example: aDI = 0x05 and aShift = 8 give keys 8 and 10 true and keys 9 and 11–15 false. All
     * eight keys are written every time, so older values at those keys are always replaced. A -1
     * from an exhausted stream has every low bit set and so turns all eight keys true.
     */
    public void putDiscretteIns(PositioningPacket aPacket, int aDI, int aShift) {
        aPacket.getDiscretteIns().put(aShift + 7, (aDI & 0x80) >> 7 == 1);
        aPacket.getDiscretteIns().put(aShift + 6, (aDI & 0x40) >> 6 == 1);
        aPacket.getDiscretteIns().put(aShift + 5, (aDI & 0x20) >> 5 == 1);
        aPacket.getDiscretteIns().put(aShift + 4, (aDI & 0x10) >> 4 == 1);
        aPacket.getDiscretteIns().put(aShift + 3, (aDI & 0x08) >> 3 == 1);
        aPacket.getDiscretteIns().put(aShift + 2, (aDI & 0x04) >> 2 == 1);
        aPacket.getDiscretteIns().put(aShift + 1, (aDI & 0x02) >> 1 == 1);
        aPacket.getDiscretteIns().put(aShift + 0, (aDI & 0x01) == 1);
    }

    /**
     * Reads one subrecord body and writes what it finds into packet. Most cases read a fixed count
     * of bytes or a count driven by flags, and only types 27 and 28 use aLength, to skip raw data.
     * The return value is nonzero only when a type 0 confirmation carries a nonzero status;
     * parseSDRSubRecords copies such a value into the record's SubRecordResponse. When called from
     * parseSDRSubRecords, packet is never null, because that method creates one first.
     */
    public int parseSDRSubRecord(InputStream is, int aServiceType,
            int aSubServiceType, IoSession session, PositioningPacket packet, int aLength, ServiceDataRecord aResponse) throws IOException {
        switch (aSubServiceType) {
            case 0: {
                packet = null;// Не засоряем пакет
                // Type 0 body is a 2-byte confirmed record number followed by a 1-byte status.
                // Only the status is returned.
                short confirmedRecordNumber = (short) LENumbers.readInt(is, 2);
                short recordStatus = (short) is.read();
                return recordStatus;
            }
            case 1: {
                packet = null;// Не засоряем пакет
                // The 4-byte terminal identifier comes first; it is used only to build an IMEI
                // when the IMEI flag bit is clear.
                long TerminalIdentifier = LENumbers.readLong(is, 4);
                // Flag bits from bit 7 down to bit 0 announce the optional fields. The reads below
                // then take them in the order HDID, IMEI, IMSI, LNGC, NID, BS, MSISDN, and that
                // order has to match the byte order on the wire, or every later field is read from
                // the wrong offset.
                int flags = is.read();
                boolean mne = ((flags & 0x80) >> 7) == 1;// признак наличия поля MNE (Mobile Network Extension)
                boolean bse = ((flags & 0x40) >> 6) == 1; //признак наличия поля BS (Buffer Size)
                boolean nide = ((flags & 0x20) >> 5) == 1;//признак наличия поля NID (Network Identifier)
                boolean ssra = ((flags & 0x10) >> 4) == 1;//признак SSRA (SMS over SERVICE)
                boolean lngce = ((flags & 0x08) >> 3) == 1;//признак LNGC (Long Code Mask Support)
                boolean imsie = ((flags & 0x04) >> 2) == 1;//признак наличия поля IMSI
                boolean imeie = ((flags & 0x02) >> 1) == 1;//признак наличия поля IMEI 
                boolean hdide = (flags & 0x01) == 1;//признак наличия поля HDID (Hardware ID)

                // HDID takes 2 bytes and is present only when bit 0 is set; it stays 0 otherwise.
                int hdid = 0 ;
                if (hdide) {
                    hdid = LENumbers.readInt(is, 2);
                }

                // With bit 1 set, the IMEI is 15 bytes decoded as CP1251. Otherwise it is produced
                // by GenerateImeiFromId from the terminal identifier and the string "E".
                String imei = "";
                if (imeie) {
                    byte[] imeiBuffer = new byte[15];
                    is.read(imeiBuffer);
                    imei = new String(imeiBuffer, "CP1251");
                } else {
                    imei = GenerateImeiFromId.generateImei(TerminalIdentifier, "E");
                }

                // Stored on the session rather than in a packet, so every later record on this
                // connection picks it up through parseSDRSubRecords. Each new type 1 subrecord
                // overwrites it.
                session.setAttribute("imei", imei);

                // The remaining optional fields are read only to move the stream past them: IMSI
                // is 16 bytes, LNGC 3, NID 3, BS 2 and MSISDN 15.
                if (imsie) {
                    byte[] imsiBuffer = new byte[16];
                    is.read(imsiBuffer);
                    String imsi = new String(imsiBuffer, "CP1251");
                    // TODO imsi
                }
                if (lngce) {
                    byte[] lngcBuffer = new byte[3];
                    is.read(lngcBuffer);
                    String lngc = new String(lngcBuffer, "CP1251");
                    // TODO lngc
                }
                if (nide) {
                    int NID = Numbers.readInt(is, 3);
                    // TODO NID
                }
                if (bse) {
                    int BufferSize = LENumbers.readInt(is, 2);
                }
                if (mne) {
                    byte[] msisdnBuffer = new byte[15];
                    is.read(msisdnBuffer);
                    String msisdn = new String(msisdnBuffer, "CP1251");
                }

                // Confirms the identification by adding a result-code subrecord of type 9 with
                // status 0 to the record's entry in the response.
                SubRecordResultCode result = new SubRecordResultCode();
                result.setSubRecordType(9);
                result.setRecordStatus(0);
                aResponse.getSubRecords().add(result);

                return 0;
            }
            //Данные Positoin Data
            case 16: {
                if (packet != null) {
                    // Time is a 4-byte count of seconds added to a fixed millisecond offset.
                    // Example: a value of 100 gives the offset plus 100000 ms.
                    packet.setTime(new Date(1262304000000L + (LENumbers.readLong(is, 4) * 1000L)));
                    // Latitude and then longitude, 4 bytes each, are converted by CoordConverter;
                    // the boolean argument tells it which of the two it is converting.
                    float lat = CoordConverter.converCoordsFromEGTS(LENumbers.readLong(is, 4), false);
                    float lon = CoordConverter.converCoordsFromEGTS(LENumbers.readLong(is, 4), true);
                    // Bit 7 announces the altitude field, bits 6 and 5 negate longitude and
                    // latitude, and bit 0 sets packet validity. The other bits are decoded but not
                    // applied to the packet.
                    int flags = is.read();
                    boolean alte = ((flags & 0x80) >> 7) == 1;
                    boolean lohs = ((flags & 0x40) >> 6) == 1;// Долгота устройства восток или запад?
                    boolean lahs = ((flags & 0x20) >> 5) == 1;// Северная или Южная широта
                    boolean mv = ((flags & 0x10) >> 4) == 1;// Признак движения
                    boolean bb = ((flags & 0x08) >> 3) == 1;// Признак перехода GPS с выкюченного состояния
                    boolean cs = ((flags & 0x04) >> 2) == 1;// Координатная система
                    boolean fix = ((flags & 0x02) >> 1) == 1;
                    boolean vld = (flags & 0x01) == 1;
                    // The sign is applied after conversion, so CoordConverter always works on the
                    // unsigned magnitude.
                    if (lohs) {
                        lon = -lon;
                    }
                    if (lahs) {
                        lat = -lat;
                    }
                    packet.setLatitude(lat);
                    packet.setLongtitude(lon);
                    packet.setValidity(vld);
                    // In this 2-byte word, bit 15 is the ninth direction bit, bit 14 is the
                    // altitude sign, and the low 14 bits are speed in tenths. Example: 0x81F4
                    // gives dirh true, alts false and speed 0x1F4 = 500, so 50.0.
                    int speed = LENumbers.readInt(is, 2);
                    boolean dirh = ((speed & 0x8000) >> 15) == 1;// 16 бит
                    boolean alts = ((speed & 0x4000) >> 14) == 1;// 15 бит
                    speed = speed & 0x3FFF;// 14 бит
                    packet.setSpeed(speed / 10f);
                    // The direction byte supplies bits 0–7 and dirh adds bit 8, which gives the
                    // range 0–511. Example: dirh set and a byte of 0x2C give 0x12C = 300.
                    int direction = is.read(); //DIR(Direction)
                    if (dirh) {
                        direction = (0x100 | direction);
                    }
                    packet.setAzimuth(direction);
                    float Odometer = Numbers.readInt(is, 3) / 10; //Одометр
                    // The DIN byte fills discrete inputs 0–7. Case 18 uses keys 8 and up, so the
                    // two never overlap.
                    int din = is.read();
                    putDiscretteIns(packet, din, 0);
                    // SRC is read before the optional altitude because that is the byte order:
                    // DIN, SRC, and then the 3-byte ALT only when bit 7 of the flags is set.
                    int src = is.read();
                    // Altitude is 3 bytes, and its sign comes from bit 14 of the speed word read
                    // earlier, not from the altitude bytes.
                    if (alte) {
                        int alt = LENumbers.readInt(is, 3);
                        float fAlt = alt;
                        if (alts) {
                            fAlt *= -1;
                        }
                        packet.setAltitude(fAlt);
                    }
                    // Блок Source data. Первый байт uint
                    if (src >= 0 && src <= 37) {
                        // Of the source codes from 0 to 37, only 13 changes the packet, by raising
                        // the SOS flag; all other codes are ignored.
                        switch (src) {
                            case 13:
                                packet.setSOS(true);
                                break;
                        }
                    }
                }
                break;
            }
            //Данные о позиционировании
            case 17: {
                // Bits 4 to 0 announce NS, SAT, PDOP, HDOP and VDOP. The fields are read from the
                // lowest bit up, VDOP first and NS last, each of them 2 bytes except SAT, which is
                // 1.
                int flags = is.read();// Флаги
                boolean nsfe = ((flags & 0x10) >> 4) == 1;// признак наличия поля NS (Navigation System field)
                boolean sfe = ((flags & 0x08) >> 3) == 1;// признак наличия поля SAT (Satellites field)
                boolean pfe = ((flags & 0x04) >> 2) == 1;// признак наличия поля PDOP (Position Dilution Of Precision)
                boolean hfe = ((flags & 0x02) >> 1) == 1;// признак наличия поля HDOP (Horizontal Diluation Of Precision)
                boolean vfe = (flags & 0x01) == 1;// признак наличия поля VDOP (Vertical Diluation Of Precision)
                if (vfe) {
                    int VDOP = LENumbers.readInt(is, 2);// Фактор точности по высоте (Vertical Dilution of Precision)
                    if (packet != null) {
                        // DOP values arrive in hundredths; for example, 150 is stored as 1.5.
                        packet.setVdop(new Float((VDOP) / 100f));
                    }
                }
                if (hfe) {
                    int HDOP = LENumbers.readInt(is, 2);// Горизонтальный фактор точности (Horizontal Diluation of Precision)
                    if (packet != null) {
                        packet.setHdop(new Float((HDOP) / 100f));
                    }
                }
                if (pfe) {
                    // PDOP and NS are read only so that the stream stays aligned.
                    int PDOP = LENumbers.readInt(is, 2);
                }

                if (sfe) {
                    int sat = is.read(); // Кол-во используемых спутников.
                    if (packet != null) {
                        packet.setSattelitesCount(sat);
                    }
                }

                if (nsfe) {
                    int NS = LENumbers.readInt(is, 2);
                }
                return 0;
            }
            //Данные с дискретных датчиков
            case 18: {
                // The body starts with three bytes: a mask of extra input bytes, the states of
                // outputs 0–7, and a mask of analog values. All the extra input bytes come before
                // any analog value, which is why the two loops run in this order.
                int flags = is.read();// Дискретные входы
                int doutFlags = is.read();// Дискретные выходы
                int asFlags = is.read();// Добавленные данные с аналоговых сенсоров расширяющие блок количеством до 8 штук.
                if (packet != null) {
                    // Output bit n is stored under output key n, and all eight outputs are written
                    // even when they are zero.
                    packet.getDiscretteOuts().put(7, (doutFlags & 0x80) >> 7 == 1);
                    packet.getDiscretteOuts().put(6, (doutFlags & 0x40) >> 6 == 1);
                    packet.getDiscretteOuts().put(5, (doutFlags & 0x20) >> 5 == 1);
                    packet.getDiscretteOuts().put(4, (doutFlags & 0x10) >> 4 == 1);
                    packet.getDiscretteOuts().put(3, (doutFlags & 0x08) >> 3 == 1);
                    packet.getDiscretteOuts().put(2, (doutFlags & 0x04) >> 2 == 1);
                    packet.getDiscretteOuts().put(1, (doutFlags & 0x02) >> 1 == 1);
                    packet.getDiscretteOuts().put(0, (doutFlags & 0x01) == 1);
                    // Each set bit n announces one extra state byte that fills inputs 8(n+1) to
                    // 8(n+1)+7. Example: a mask of 0x05 means two bytes follow, the first going to
                    // keys 8–15 and the second to keys 24–31.
                    if (flags != 0) {
                        if ((flags & 0x01) == 1) {
                            int state0 = is.read();
                            putDiscretteIns(packet, state0, 8);
                        }
                        if (((flags & 0x02) >> 1) == 1) {
                            int state1 = is.read();
                            putDiscretteIns(packet, state1, 16);
                        }
                        if (((flags & 0x04) >> 2) == 1) {
                            int state2 = is.read();
                            putDiscretteIns(packet, state2, 24);
                        }
                        if (((flags & 0x08) >> 3) == 1) {
                            int state3 = is.read();
                            putDiscretteIns(packet, state3, 32);
                        }
                        if (((flags & 0x10) >> 4) == 1) {
                            int state4 = is.read();
                            putDiscretteIns(packet, state4, 40);
                        }
                        if (((flags & 0x20) >> 5) == 1) {
                            int state5 = is.read();
                            putDiscretteIns(packet, state5, 48);
                        }
                        if (((flags & 0x40) >> 6) == 1) {
                            int state6 = is.read();
                            putDiscretteIns(packet, state6, 56);
                        }
                        if (((flags & 0x80) >> 7) == 1) {
                            int state7 = is.read();
                            putDiscretteIns(packet, state7, 64);
                        }
                    }
                    // Each set bit n announces a 3-byte value stored as a float under analog key
                    // n. Example: 0x81 reads two values, for keys 0 and 7.
                    if (asFlags != 0) {
                        if ((asFlags & 0x01) == 1) {
                            packet.getAnalogIns().put(0, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x02) >> 1) == 1) {
                            packet.getAnalogIns().put(1, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x04) >> 2) == 1) {
                            packet.getAnalogIns().put(2, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x08) >> 3) == 1) {
                            packet.getAnalogIns().put(3, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x10) >> 4) == 1) {
                            packet.getAnalogIns().put(4, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x20) >> 5) == 1) {
                            packet.getAnalogIns().put(5, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x40) >> 6) == 1) {
                            packet.getAnalogIns().put(6, new Float(LENumbers.readInt(is, 3)));
                        }
                        if (((asFlags & 0x80) >> 7) == 1) {
                            packet.getAnalogIns().put(7, new Float(LENumbers.readInt(is, 3)));
                        }
                    }
                }
                return 0;
            }
            //Данные счетчиков (Counters Data).
            case 19: {
                // Each set bit n in the flag byte announces a 3-byte counter stored under impulse
                // key n. Example: 0x03 reads six bytes, for keys 0 and 1.
                int cfeFlags = is.read();// Флаги
                if (packet != null && cfeFlags != 0) {
                    if ((cfeFlags & 0x01) == 1) {
                        packet.getImpulseIns().put(0, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x02) >> 1) == 1) {
                        packet.getImpulseIns().put(1, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x04) >> 2) == 1) {
                        packet.getImpulseIns().put(2, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x08) >> 3) == 1) {
                        packet.getImpulseIns().put(3, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x10) >> 4) == 1) {
                        packet.getImpulseIns().put(4, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x20) >> 5) == 1) {
                        packet.getImpulseIns().put(5, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x40) >> 6) == 1) {
                        packet.getImpulseIns().put(6, LENumbers.readInt(is, 3));
                    }
                    if (((cfeFlags & 0x80) >> 7) == 1) {
                        packet.getImpulseIns().put(7, LENumbers.readInt(is, 3));
                    }
                }
                return 0;
            }
            // Данные по напряжению питания
            case 20: {
                // The body is five single bytes: an identifier, three voltages in tenths (124
                // becomes 12.4), and a status register.
                int VID = is.read();// Идентификатор
                float VPS = is.read() / 10f;// Напряжение основного источника питания. 
                float VBACK = is.read() / 10f;
                float VINT = is.read() / 10f;
                if (packet != null) {
                    // VPS becomes the input voltage and VINT the battery voltage; VBACK and the
                    // register bits do not reach the packet.
                    packet.setUIn(VPS);
                    packet.setUBattery(VINT);
                }
                int StatsReg = is.read();// Регистр состояния
                boolean navigeteModuleWork = ((StatsReg & 0x04) >> 2) == 1;
                boolean useReserve = ((StatsReg & 0x02) >> 1) == 1;
                boolean useInternal = (StatsReg & 0x01) == 1;

                return 0;
            }
            // Данные о состоянии шлейфовых входов
            case 22: {
                // Loop states are packed two per byte, with the low nibble for the even input and
                // the high nibble for the odd one. A shared byte is read only once, by whichever
                // of its pair of flag bits comes first.
                int linFlags = is.read();// Флаги
                if (packet != null && linFlags != 0) {
                    // Состояния двух входов упакованы в один байт по 4 бита
                    int lin01 = 0;
                    int lin23 = 0;
                    int lin45 = 0;
                    int lin67 = 0;
                    // Example: flags 0x03 read one byte for inputs 0 and 1. Flags 0x02 alone still
                    // read one byte here, and only its high nibble is used.
                    if ((linFlags & 0x01) == 1) {
                        lin01 = is.read();
                        byte lin0 = (byte) (lin01 & 0x0F);
                    }
                    if (((linFlags & 0x02) >> 1) == 1) {
                        if ((linFlags & 0x01) != 1) {
                            lin01 = is.read();
                        }
                        byte lin1 = (byte) ((lin01 & 0xF0) >> 4);
                    }
                    if (((linFlags & 0x04) >> 2) == 1) {
                        lin23 = is.read();
                        byte lin2 = (byte) (lin23 & 0x0F);
                    }
                    if (((linFlags & 0x08) >> 3) == 1) {
                        if (((linFlags & 0x04) >> 2) != 1) {
                            lin23 = is.read();
                        }
                        byte lin3 = (byte) ((lin23 & 0xF0) >> 4);
                    }
                    if (((linFlags & 0x10) >> 4) == 1) {
                        lin45 = is.read();
                        byte lin4 = (byte) (lin45 & 0x0F);
                    }
                    if (((linFlags & 0x20) >> 5) == 1) {
                        if (((linFlags & 0x10) >> 4) != 1) {
                            lin45 = is.read();
                        }
                        byte lin5 = (byte) ((lin45 & 0xF0) >> 4);
                    }
                    if (((linFlags & 0x40) >> 6) == 1) {
                        lin67 = is.read();
                        byte lin6 = (byte) (lin67 & 0x0F);
                    }
                    if (((linFlags & 0x80) >> 7) == 1) {
                        if (((linFlags & 0x40) >> 6) != 1) {
                            lin67 = is.read();
                        }
                        byte lin7 = (byte) ((lin67 & 0xF0) >> 4);
                    }
                }
                return 0;
            }
            // Данные с аналоговых датчиков
            case 24: {
                // One byte gives the sensor number and 3 bytes give the value, which is stored as
                // a float under that analog key.
                int sensNum = is.read();// Номер сенсора
                int sensValue = LENumbers.readInt(is, 3);// Значение сенсора
                if (packet != null) {
                    packet.getAnalogIns().put(sensNum, new Float(sensValue));
                }
                return 0;
            }
            // Данные счетчиков (Counters Data).
            case 25: {
                // Same layout as type 24, but the value goes into the impulse inputs as an
                // integer.
                int sensNum = is.read();// Номер сенсора
                int sensValue = LENumbers.readInt(is, 3);// Значение сенсора
                if (packet != null) {
                    packet.getImpulseIns().put(sensNum, sensValue);
                }
                return 0;
            }
            // Данные о состоянии шлейфового входа
            case 26: {
                // Consumes two bytes and takes the state from bits 8–11; nothing is written to the
                // packet.
                int sens = Numbers.readInt(is, 2);// Значение сенсора
                byte state = (byte) ((sens & 0x0F00) >> 8);// 4 бита уходят на состояние
                int sensNum = (sens & 0xF000) >> 12; //4 старших бита уходят на номер сенсора
                sensNum = sensNum & (sens & 0x00FF);
                return 0;
            }
            // Данные с дискретного датчика
            case 23: {
                // The state counts as on when any of bits 8–11 is set. The input number takes bits
                // 12–15 as its low four bits and the low byte shifted up by four.
                int sens = Numbers.readInt(is, 2);// Значение сенсора
                boolean state = ((sens & 0x0F00) >> 8) != 0;
                int sensNum = (sens & 0xF000) >> 12; //4 старших бита уходят на номер сенсора
                // Example: 0x1203 gives a state nibble of 2, so true, and a number of 1 | (0x03 <<
                // 4) = 0x31 = 49.
                sensNum = sensNum | ((sens & 0x00FF) << 4);
                if (packet != null) {
                    packet.getDiscretteIns().put(sensNum, state);
                }
                return 0;
            }
            // Данные датчиков уровня жидкости
            case 27: {
                // The flag byte holds LLSEF in bit 6, LLSVU in bits 4–5, RDF in bit 3 and LLSN in
                // bits 0–2. It is followed by a 2-byte address.
                int flags = is.read();// Флаги
                boolean llsef = ((flags & 0x40) >> 6) == 1;
                int llsvu = (flags & 0x30) >> 4;
                boolean rdf = ((flags & 0x08) >> 3) == 1;
                int llsn = flags & 0x07;
                int addr = LENumbers.readInt(is, 2);
                // With RDF clear, a 4-byte reading follows; it is stored under impulse key 1020 +
                // addr, but only when LLSEF is also clear.
                if (rdf == false) {
                    long llsd = LENumbers.readLong(is, 4);
                    if (llsef == false) {
                        if (packet != null) {
                            packet.getImpulseIns().put(1020 + addr, (int) llsd);
                        }
                    }
                } else {
                    // With RDF set, the rest of the subrecord is raw data. The flag byte and the
                    // address already took 3 bytes, so aLength - 3 are skipped. Example: aLength
                    // 10 skips 7. Math.max keeps the array size from going negative.
                    byte[] b = new byte[Math.max(aLength - 3, 0)];// Пропускаем необработанные данные
                    is.read(b);
                }
                return 0;
            }
            // Данные счетчиков пассажиров
            case 28: {
                // The header is five bytes: flags (bit 0 is RDF), a door mask, one more byte and a
                // 2-byte address. This is why the raw branch below skips aLength - 5 bytes.
                int flags = is.read();// Флаги
                boolean rdf = ((flags & 0x01) == 1);
                int doors = is.read();
                int var = is.read();
                int addr = LENumbers.readInt(is, 2);
                if (rdf == false) {
                    if (packet != null && doors != 0) {
                        // Each set door bit k reads a count byte and a status byte, stored under
                        // keys 1001 + 2k + addr and 1002 + 2k + addr. Example: addr 0 and doors
                        // 0x05 fill keys 1001, 1002, 1005 and 1006.
                        if ((doors & 0x01) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1001 + addr, count);
                            packet.getImpulseIns().put(1002 + addr, status);
                        }
                        if (((doors & 0x02) >> 1) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1003 + addr, count);
                            packet.getImpulseIns().put(1004 + addr, status);
                        }
                        if (((doors & 0x04) >> 2) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1005 + addr, count);
                            packet.getImpulseIns().put(1006 + addr, status);
                        }
                        if (((doors & 0x08) >> 3) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1007 + addr, count);
                            packet.getImpulseIns().put(1008 + addr, status);
                        }
                        if (((doors & 0x10) >> 4) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1009 + addr, count);
                            packet.getImpulseIns().put(1010 + addr, status);
                        }
                        if (((doors & 0x20) >> 5) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1011 + addr, count);
                            packet.getImpulseIns().put(1012 + addr, status);
                        }
                        if (((doors & 0x40) >> 6) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1013 + addr, count);
                            packet.getImpulseIns().put(1014 + addr, status);
                        }
                        if (((doors & 0x80) >> 7) == 1) {
                            int count = is.read();
                            int status = is.read();
                            packet.getImpulseIns().put(1015 + addr, count);
                            packet.getImpulseIns().put(1016 + addr, status);
                        }
                    }
                } else {
                    byte[] b = new byte[Math.max(aLength - 5, 0)];// Пропускаем необработанные данные
                    is.read(b);
                }
                return 0;
            }
            default:
                return 0;
        }
        return 0;
    }

    /**
     * Looks ahead through the subrecord headers within the next aSubRecordsBytesCount bytes,
     * reading each 1-byte type and 2-byte length and skipping each body, to see whether
     * aSubRecordType is among them. Example: a count of 20 and a first subrecord of type 17 with
     * length 5 put the next header 8 bytes further on. The result is true when the stream lacks
     * mark support or an IOException occurs, so parseSDRRecords then closes the current packet.
     */
    public boolean containsInSubRecords(int aSubRecordType, InputStream is, int aSubRecordsBytesCount) {
        if (is.markSupported()) {
            try {
                // The mark is set at the current stream position, which is the start of the
                // subrecords, so that reset can return the stream there for the real parse.
                is.mark(is.available());
                try {
                    int subRecordsLength = 0;
                    // The running total counts the declared lengths rather than the bytes actually
                    // skipped.
                    while (aSubRecordsBytesCount > subRecordsLength) {
                        // Парсинг подзаголовков
                        int subRecordType = is.read();
                        subRecordsLength++;
                        int subRecordLength = LENumbers.readInt(is, 2);
                        subRecordsLength += 2;
                        subRecordsLength += subRecordLength;
                        if (subRecordType == aSubRecordType) {
                            return true;
                        }
                        is.skip(subRecordLength);
                    }
                    return false;
                } finally {
                    // In finally, so the stream position is restored on both the true and the
                    // false path.
                    is.reset();
                }
            } catch (IOException ex) {
                Logger.getLogger(MinTransDecoder.class.getName()).log(Level.SEVERE, null, ex);
            }
        } // Если маркер не поддерживается, то в любом случае разрываем пакет.
        return true;
    }

    /**
     * Walks aLength bytes of subrecords belonging to one record and fills aPacket, creating a
     * packet when none is passed in. The same packet object is returned, so parseSDRRecords can
     * keep adding records to it.
     */
    public PositioningPacket parseSDRSubRecords(InputStream is, int aServiceType, IoSession session, ServiceDataRecord aResponse,
            SubRecordResponse aSubResponce, int aLength, PositioningPacket aPacket) throws IOException {
        // A null stream or an unlisted service type gives null.
        if ((is != null) && checkServiceType(aServiceType)) {
            if (aPacket == null) {
                aPacket = new PositioningPacket();
            }
            // The IMEI is taken from the session as it stands before this record's subrecords run,
            // so it may be null on a new connection.
            aPacket.setImei((String) session.getAttribute("imei"));

            int subRecordsLength = 0;
            // The total is advanced by the 3-byte header plus the declared length before the body
            // is parsed, so the loop ends on the declared lengths even when a case reads a
            // different number of bytes.
            while (aLength > subRecordsLength) {
                // Парсинг подзаголовков
                int subRecordType = is.read();
                subRecordsLength++;
                int subRecordLength = LENumbers.readInt(is, 2);
                subRecordsLength += 2;

                subRecordsLength += subRecordLength;
                // Zero-length subrecords and types rejected by checkSubServiceType are consumed by
                // reading their declared length into a scratch array.
                if ((subRecordLength > 0) && checkSubServiceType(subRecordType)) {
                    int result = parseSDRSubRecord(is, aServiceType, subRecordType, session, aPacket, subRecordLength, aResponse);
                    if (result != 0) {
                        aSubResponce.setRecordStatus(result);
                    }
                } else {
                    byte[] b = new byte[Math.max(subRecordLength, 0)];// Пропускаем необработанную подзапись
                    is.read(b);
                }
            }
            return aPacket;
        } else {
            return null;
        }
    }

    /**
     * Reads records until the stream has no more bytes. Each record has a 2-byte data length, a
     * 2-byte number, a flag byte, an optional 4-byte OID, EVID and TM, and then two service-type
     * bytes. Records keep adding to one packet until a record holding subrecord 16 arrives while
     * the current packet is valid; the current packet is then emitted and a new one begun. A
     * packet that is not valid at the end is dropped.
     */
    public List<PositioningPacket> parseSDRRecords(InputStream is, IoSession session, PacketResponse aResponse) throws IOException {
        if (is != null) {
            List<PositioningPacket> result = new ArrayList();
            PositioningPacket packet = null;
            while (is.available() > 0) {
                int len = LENumbers.readInt(is, 2);
                int num = LENumbers.readInt(is, 2);

                // The record is keyed by its number in the response, so a duplicate number
                // replaces the earlier entry.
                ServiceDataRecord sdr = new ServiceDataRecord(session);
                aResponse.getRecords().put(num, sdr);

                // Bits 0, 1 and 2 announce the OID, EVID and TM fields, which are read in that
                // order.
                int flags = is.read();// Флаги
                boolean ssod = ((flags & ~0x7F) >> 7) == 1;
                boolean rsod = ((flags & 0x40) >> 6) == 1;
                boolean grp = ((flags & 0x20) >> 5) == 1;
                int rpp = flags & 0x03;
                boolean tmfe = ((flags & 0x04) >> 2) == 1;
                boolean evfe = ((flags & 0x02) >> 1) == 1;
                boolean obfe = (flags & 0x01) == 1;

                // Of the three optional fields, only the OID is kept, on the ServiceDataRecord.
                if (obfe) {
                    long oid = LENumbers.readLong(is, 4);
                    sdr.setObjectID(oid);// Идентификатор
                    sdr.setObfe(obfe);
                }

                if (evfe) {
                    long evid = LENumbers.readLong(is, 4);
                }
                if (tmfe) {
                    long tm = LENumbers.readLong(is, 4);
                }

                // The second service-type byte is the one passed below to parseSDRSubRecords and
                // so checked by checkServiceType.
                int sServiceType = is.read();// Идентификатор службы-источника
                int rServiceType = is.read();// Идентификатор службы-получателя
                sdr.setRecipientST(sServiceType);
                sdr.setSourceST(rServiceType);

                // Every record gets a confirmation with status 0. parseSDRSubRecords may overwrite
                // that status with a nonzero result from a type 0 subrecord.
                SubRecordResponse resp = new SubRecordResponse();
                resp.setConfirmedRecordNumber(num);
                resp.setRecordStatus(0);
                resp.setSubRecordType(0);
                sdr.getSubRecords().add(resp);

                // Новые координаты начинают новый пакет
                if (packet != null && packet.isValid()) {
                    // The record header has been read in full, so the look-ahead scans exactly
                    // this record's len bytes of subrecords and then rewinds.
                    if (containsInSubRecords(16, is, len)) {
                        result.add(packet);
                        packet = null;
                    }
                }

                packet = parseSDRSubRecords(is, rServiceType, session, sdr, resp, len, packet);
            }
            // The last packet is added only when it is valid.
            if (packet != null && packet.isValid()) {
                result.add(packet);
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Packet type 0 carries a 2-byte number and a 1-byte processing result ahead of its records,
     * and that result is copied into the response. Type 1 starts with records. Type 2 starts with
     * a 2-byte signature length and the signature, which are skipped. Any other type, or null
     * data, gives null.
     */
    public List<PositioningPacket> parseFrameData(byte[] aFrameData, IoSession session, int aPacketType, PacketResponse aResponse) throws IOException {
        if (aFrameData != null) {
            InputStream is = new ByteArrayInputStream(aFrameData);
            switch (aPacketType) {
                case 0:
                    int rpi = LENumbers.readInt(is, 2);// Возвращаемый код
                    short processingResult = (short) is.read();// Результат обработки
                    aResponse.setProcessResult(processingResult);
                    return parseSDRRecords(is, session, aResponse);
                case 1:
                    return parseSDRRecords(is, session, aResponse);
                case 2:
                    // DataInputStream wraps the same ByteArrayInputStream, so the signature bytes
                    // it reads are also gone from is. readUnsignedShort is big-endian; for
                    // example, bytes 00 03 mean a 3-byte signature.
                    DataInputStream di = new DataInputStream(is);
                    int len = di.readUnsignedShort();// Длина подписи
                    byte[] signature = new byte[len];
                    di.read(signature);
                    return parseSDRRecords(is, session, aResponse);
            }
        }
        return null;
    }

    /**
     * The prefix is bits 6–7 of the flag byte, so only version 1 frames with both of those bits
     * clear pass.
     */
    public boolean checkProtocol(int aProtocolVersion, int aPrefix) {
        return (aProtocolVersion == 1) && (aPrefix == 0x00);
    }

    /**
     * Returns false for every value, so in tryDecode any nonzero encryption field leads to status
     * 129.
     */
    public boolean checkEncriptionAlgorithm(int aEncriptionAlgorithm) {
        return false;
    }

    /**
     * Returns null for every key id; tryDecode consults it only when the encryption field is
     * nonzero.
     */
    public String findSecurityKey(int aSecurityKeyId) {
        return null;
    }

    /**
     * Returns null; tryDecode reaches it only for encrypted frames, which checkEncriptionAlgorithm
     * already rejects.
     */
    public byte[] frameDataDecode(byte[] aFrameData) {
        return null;
    }

    /**
     * Returns null, so a frame with the compression bit set is answered with status 132.
     */
    public byte[] frameDataUnPack(byte[] aFrameData) {
        return null;
    }

    /**
     * Sets the status on the PacketResponse and writes that object to the session.
     */
    public void sendResponse(IoSession is, PacketResponse packet, int aProcessResult) {
        packet.setProcessResult(aProcessResult);
        is.write(packet);
    }

    /**
     * Returns false while the buffer holds too few bytes for a header or for a complete frame.
     * Otherwise it returns true after answering. Conditions and their replies: protocol check
     * fails, 128; header length other than 11 or 16, 131; header CRC mismatch, 137; routed to
     * another address, 144; frame CRC mismatch, 138; encryption not accepted or not decoded, 129;
     * unpacking fails, 132; empty or parsed frame, 0.
     */
    @Override
    public boolean tryDecode(IoSession is, IoBuffer ib, ProtocolDecoderOutput pdo) throws Exception {
        // The stream is marked at the start of the frame so that the header bytes can be read
        // again later for the CRC check.
        InputStream sensData = ib.asInputStream();
        int len = sensData.available();
        if (sensData.markSupported()) {
            sensData.mark(len);
        }
        // Four bytes are enough for the version, key id, flags and header length read below.
        if (len > 4) {
            PacketResponse resp = new PacketResponse();
            int protocolVersion = sensData.read();
            int securityKeyId = sensData.read();
            int flags = sensData.read();
            // Flag byte layout: prefix in bits 6–7, route in bit 5, encryption in bits 3–4,
            // compression in bit 2, priority in bits 0–1.
            int prefix = ((flags & ~0x3F) >> 6);
            if (checkProtocol(protocolVersion, prefix)) {
                resp.setProtocolVersion(protocolVersion);
                resp.setSecurityKeyID(securityKeyId);
                resp.setFlags(flags);
                boolean needRoute = ((flags & 0x20) >> 5) == 1;
                resp.setNeedRoute(needRoute);
                int encryptionAlgorithm = ((flags & 0x18) >> 3);
                boolean compressed = ((flags & 0x04) >> 2) == 1;
                int priority = (flags & 0x03);

                // Only header lengths 11 and 16 are accepted; the routed layout uses 16.
                int headerLength = sensData.read();
                if ((headerLength == 11) || (headerLength == 16)) {
                    // Too few buffered bytes return false, which waits for more data.
                    if (sensData.available() >= headerLength) {
                        int headerEncoding = sensData.read();
                        resp.setHeaderEncoding(headerEncoding);
                        // The frame data length and the packet id take 2 bytes each; the packet id
                        // becomes the confirmed id in the reply.
                        int frameDataLength = LENumbers.readInt(sensData, 2);
                        int packetId = LENumbers.readInt(sensData, 2);
                        resp.setConfirmedPacketID(packetId);
                        SessionUtils.setPacketID(is, packetId);
                        int packetType = sensData.read();
                        int peerAddress = 0;
                        int recipientAddress = 0;
                        int timeToLive = 0;
                        // The extra five bytes, two 2-byte addresses and a TTL byte, are read only
                        // when the route bit is set and the header is 16 bytes long.
                        if (needRoute && (headerLength == 16)) {
                            peerAddress = LENumbers.readInt(sensData, 2);
                            resp.setRecipientAddress(peerAddress);
                            recipientAddress = LENumbers.readInt(sensData, 2);
                            resp.setPeerAddress(recipientAddress);
                            timeToLive = sensData.read();
                            resp.setTimeToLive(30);
                            // Пересылка не реализована.
                        }

                        // The last header byte is the checksum. It is read first, and then the
                        // stream is rewound so that the bytes before it can be collected.
                        byte headerCheckSum = (byte) sensData.read();
                        // After the reset, headerLength - 1 bytes are read for the CRC and the
                        // checksum byte is skipped, which leaves the stream at the first frame
                        // data byte.
                        sensData.reset();
                        byte[] data = new byte[headerLength - 1];
                        len = sensData.read(data);
                        sensData.skip(1);

                        // Example: a header length of 11 computes calcCRC8Dallas over bytes 0 to 9
                        // and compares the result with byte 10.
                        byte crcCalc = CrcCalculator.calcCRC8Dallas(data, headerLength - 1);
                        if (crcCalc == headerCheckSum) {
                            // Frames without the route bit are always taken; routed ones only when
                            // the second address matches CURRENT_ADDRESS.
                            if ((!needRoute) || ((needRoute) && (recipientAddress == CURRENT_ADDRESS))) {
                                // An empty frame is confirmed at once with status 0, and no
                                // records are parsed.
                                if (frameDataLength > 0) {
                                    byte[] frameData = new byte[frameDataLength];
                                    // The whole frame and its 2-byte CRC must already be buffered;
                                    // otherwise the method returns false and waits.
                                    if (sensData.available() >= frameDataLength + 2) {
                                        int readLen = sensData.read(frameData);
                                        if (readLen == frameDataLength) {
                                            int frameDataCRC = LENumbers.readInt(sensData, 2);
                                            // The CRC16 covers only the frame data, not the
                                            // header.
                                            if (frameDataCRC == CrcCalculator.calcCRC16CCITT(frameData, frameDataLength)) {
                                                // With encryption 0, both conditions hold without
                                                // calling the key or algorithm checks.
                                                if (((encryptionAlgorithm == 0) || (checkEncriptionAlgorithm(encryptionAlgorithm)))
                                                        && ((encryptionAlgorithm == 0) || (findSecurityKey(securityKeyId) != null))) {
                                                    byte[] decryptData = frameData;
                                                    if ((encryptionAlgorithm == 0) || ((decryptData = frameDataDecode(frameData)) != null)) {
                                                        byte[] unCompressedData;
                                                        // Compressed data goes through frameDataUnPack;
                                                        // uncompressed data passes through unchanged.
                                                        if (compressed) {
                                                            unCompressedData = frameDataUnPack(decryptData);
                                                        } else {
                                                            unCompressedData = decryptData;
                                                        }

                                                        if ((!compressed) || ((compressed) && (unCompressedData != null))) {
                                                            // Packets from the frame are written to pdo as a
                                                            // single List, and only when there is at least one.
                                                            List<PositioningPacket> psPackets = parseFrameData(unCompressedData, is, packetType, resp);
                                                            if (psPackets != null && psPackets.size() > 0) {
                                                                pdo.write(psPackets);
                                                            }
                                                            // Packet type 0 frames are not answered; their
                                                            // filled PacketResponse is passed to pdo instead.
                                                            // Every other type gets a status 0 reply.
                                                            if (packetType != 0) {
                                                                sendResponse(is, resp, 0);
                                                            } else {
                                                                pdo.write(resp);
                                                            }
                                                            return true;
                                                        } else {
                                                            sendResponse(is, resp, 132);
                                                            return true;
                                                        }
                                                    } else {
                                                        sendResponse(is, resp, 129);
                                                        return true;
                                                    }
                                                } else {
                                                    sendResponse(is, resp, 129);
                                                    return true;
                                                }
                                            } else {
                                                sendResponse(is, resp, 138);
                                                return true;
                                            }
                                        } else {
                                            return false;
                                        }
                                    } else {
                                        return false;
                                    }
                                } else {
                                    sendResponse(is, resp, 0);
                                    return true;
                                }
                            } else {
                                if (timeToLive > 0) {
                                    timeToLive--;
                                    headerCheckSum = CrcCalculator.calcCRC8Dallas(data, headerLength - 1);
                                }
                                // The frame data and its CRC are still consumed, so the stream
                                // ends after this frame before the 144 reply.
                                if (frameDataLength > 0) {
                                    byte[] frameData = new byte[frameDataLength];
                                    len = sensData.read(frameData);
                                    int frameDataCRC = LENumbers.readInt(sensData, 2);
                                }
                                sendResponse(is, resp, 144);
                                return true;
                            }
                        } else {
                            // The frame bytes are consumed using the length declared in the
                            // failing header; the 2-byte CRC is read only when that length is
                            // above zero.
                            byte[] frameData = new byte[frameDataLength];
                            len = sensData.read(frameData);
                            if (frameDataLength > 0) {
                                int frameDataCRC = LENumbers.readInt(sensData, 2);
                            }
                            sendResponse(is, resp, 137);
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    // All remaining bytes are drained before status 131 is sent, so the next call
                    // starts on fresh data.
                    byte[] frameData = new byte[sensData.available()];
                    len = sensData.read(frameData);
                    sendResponse(is, resp, 131);
                    return true;
                }
            } else {

                // All remaining bytes are drained in the same way before status 128.
                byte[] frameData = new byte[sensData.available()];
                len = sensData.read(frameData);
                sendResponse(is, resp, 128);
                return true;
            }
        } else {
            // Four bytes or fewer cannot hold the fixed header fields, so the method waits for
            // more data.
            return false;
        }
    }
}
