package com.ralledor.sensors.arithmetic;

import com.ralledor.sensors.positioning.exceptions.NotAllBytesException;
import com.ralledor.sensors.positioning.exceptions.UnExpectedStartException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Класс для byte stuffing-а. То есть удаления контрольных символов, если они
 * встретились в теле сообщения.
 */
public class ByteStuffing {
	/**
	 * Ведущий символ IMEI.
	 **/
	public static final String IMEI_LEAD_SYMBOL = "G";
	/**
	 * Декодированный из StuffMessage код замены 0x7Е.
	 */
	protected static final int DECODE_TO_7E = 0x5E;
	/**
	 * Декодированный код замены 0x7D.
	 */
	protected static final int DECODE_TO_7D = 0x5D;
	/**
	 * Размер ответного сообщения c одной нулевой информационной эл-й.
	 */
	protected static final int ANSWER_SIZE = 8;

	/**
	 * Расшифровать stuffed сообщение.
	 * 
	 * @param aInfo
	 * 			Входящий поток, внутри которого содержится сообщение.
	 * @param startByte
	 * 			Начальный символ сообщения.
	 * @param stuffByte
	 * 			Стаффит байт (символ, дублирующий собой того, кто вызвал обмен данных).
	 * @param unstuffStart
	 * 			Декодированный начальный символ.
	 * @param unstuffStuff
	 * 			Декодированный stuffed symbol
	 * @param aCrcLenght
	 * 			Длина контрольной суммы в байтах.
	 * @param readCmd
	 * 			Есть ли команда после стартового символа
	 * @return Нестаффленное сообщение.
	 * @throws NotAllBytesException 
	 * @throws UnExpectedStartException 
	 */
	public static byte[] unstaffPack(DataInputStream aInfo,
			byte startByte, byte stuffByte, byte unstuffStart, byte unstuffStuff,
			byte aCrcLenght, boolean readCmd) throws NotAllBytesException, UnExpectedStartException {
		// Returns the unstuffed packet: start byte, optional command, two length bytes, payload
		// and CRC. Fewer than 5 available bytes is treated as an incomplete packet.
		try {
			// Необходимо иметь по меньшей мере 5 байт:
			// 1 стартовый, 1 стаффинг, 1 length(2-х байтовый), CRC (1/2 байтовый)
			if (aInfo.available()>=5) {
				
				// Стартовый символ
				byte bt = aInfo.readByte();
				// Any other first byte aborts; the byte has already been consumed from the stream.
				if (bt != startByte) {
					throw new UnExpectedStartException();
				}
				
				short cmd = 0;
				if (readCmd) {
					// The command byte is copied as read, without unstuffing.
					cmd = aInfo.readByte();
				}
				
				int size = 0;
				// Два байта, прочитанных как Little endian.
				for(int i=0; i<2; i++){
					bt = aInfo.readByte();
					// An escaped length byte takes two stream bytes. The escape sequence is
					// stuffByte followed by unstuffStart or unstuffStuff; any other follower is
					// kept as is.
					if (bt == stuffByte) {
						bt = aInfo.readByte();
						if (bt == unstuffStart) {
							bt = startByte;
						} else if (bt == unstuffStuff) {
							bt = stuffByte;
						}
					}
					// Little-endian: the first byte is the low byte. For example, bytes 0x10 0x02
					// give a size of 0x0210 = 528.
					if (i>0)
						size ^= (bt & 0xFF) << 8 ;
					else
						size ^= bt & 0xFF;
					
				}// -- byte loop
				
				// проверка на достаточность длины
				if (aInfo.available() < size + aCrcLenght) {
					throw new NotAllBytesException();
				}
				
				// The header is start plus two length bytes (3), or 4 when a command byte is
				// present.
				int i = 3; // позиция с учетом Длины
								
				if (readCmd) i++; // доп. позиция
				
				byte[] msg = new byte[i+size+aCrcLenght];
				
				msg[0] = startByte;

				if (readCmd) {
					msg[1] = (byte) (cmd & 0xFF);
					// Little endian byte order
					// - 0 младший, потом старший
					msg[2] = (byte) (size & 0xFF);
					msg[3] = (byte) ((size >> 8) & 0xFF);
				} else {
					msg[1] = (byte) ( size & 0xFF);
					msg[2] = (byte) ((size >> 8) & 0xFF);
				}
								
				// размер пакета
				while (size > 0) {
					bt = aInfo.readByte();
					// An escape is stuffByte followed by the code byte, as in the length above.
					if (bt == stuffByte) {
						// проверка на достаточность длины
						if (aInfo.available() < size + aCrcLenght) {
							throw new NotAllBytesException();
						}
						bt = aInfo.readByte();
						{
							if (bt == unstuffStart) {
								bt = startByte;
							} else if (bt == unstuffStuff) {
								bt = stuffByte;
							}
						}
					}
					msg[i] = bt;
					i++; // к следующей позиции
					size--;
				}// -- size loop
				int crc = 0;
				// If fewer CRC bytes than aCrcLenght are available, the CRC slots stay zero and
				// the packet is still returned.
				if (aInfo.available()>=aCrcLenght) {
					size = aCrcLenght;
					while (size > 0) {
						bt = aInfo.readByte();
						if (bt == stuffByte) {
							// проверка на достаточность длины
							if (aInfo.available() < size) {
								throw new NotAllBytesException();
							}
							bt = aInfo.readByte();
							{
								if (bt == unstuffStart)
									bt = startByte;
								else if (bt == unstuffStuff)
									bt = stuffByte;
							}
						}
						msg[i]=bt;
						size--;
						i++;
					}					
				}
				
				return msg;
			}
		} catch (IOException ex) {
			// Any read failure, including end of stream, is reported as an unexpected start rather
			// than as a short packet.
			throw new UnExpectedStartException();
		}
		throw new NotAllBytesException();
	}

	/**
	 * Заменяет в потоке контрольные символы.
	 * 
	 * @param aInfo
	 *            Сообщение, в котором нужно произвести замену.
	 * @param startByte
	 * 			Начальный символ сообщения.
	 * @param stuffByte
	 * 			Стаффит байт (символ, дублирующий собой того, кто вызвал обмен данных).
	 * @param unstuffStart
	 * 			Декодированный начальный символ.
	 * @param unstuffStuff
	 * 			Декодированный stuffed symbol
	 * @return Сообщение с замененными контрольными символами.
	 */
	public static byte[] staffPack(byte[] aInfo,
			byte startByte, byte stuffByte, byte unstuffStart, byte unstuffStuff) {
		List<Byte> msgStuffed = new ArrayList<>(aInfo.length);
		for (int i = 0; i < aInfo.length; i++) {
			// Each start or stuff byte becomes a two-byte escape, so the output can be up to twice
			// the input length. For example, {start, 0x01} becomes {stuff, unstuffStart, 0x01}.
			if (aInfo[i] == startByte) {
				msgStuffed.add(stuffByte);
				msgStuffed.add(unstuffStart);
			} else if (aInfo[i] == stuffByte) {
				msgStuffed.add(stuffByte);
				msgStuffed.add(unstuffStuff);
			} else {
				msgStuffed.add(aInfo[i]);
			}
		}
		byte[] msg = new byte[msgStuffed.size()];
		for (int i = 0; i < msgStuffed.size(); i++) {
			msg[i] = msgStuffed.get(i);
		}
		return msg;
	}
}
