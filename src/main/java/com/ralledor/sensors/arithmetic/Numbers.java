package com.ralledor.sensors.arithmetic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Класс для записи в строку числ.
 *
 */
public class Numbers {

    /**
     * Записать big ending (most-significant byte at the left-most) значение в строку байт.
     * @param toWrite
     *            Число, которое нужно записать.
     * @param aStream
     *            Поток, в который нужно записать значение.
     * @param aSize
     *            Размер записываемого числа в байтах.
     * @throws IOException 
     */
    public static void writeInt(int toWrite, OutputStream aStream, int aSize) throws IOException{
            // With aSize below 4, only the low aSize bytes are written, most significant first.
            // For example, 0x1234 with size 2 gives 0x12 0x34.
            assert(aSize<=4);
            for (int i = 1; i <= aSize; i++) {
                    aStream.write(toWrite>>>((aSize-i)*Byte.SIZE));
            }
    }

    /**
     * Прочитать big ending (most-significant byte at the left-most) значение из строки байт.
     * @param aStream
     *            Поток из которого читаем.
     * @param aSize
     *            Размер искомого числа в байтах.
     * @return Значение, вычисленное из строки байт.
     * @throws IOException 
     */
    public static int readInt(InputStream aStream, int aSize) throws IOException {
            assert(aSize<=4);
            int res = 0;
            for (int i = 1; i <= aSize; i++) {
                    // The result is not sign-extended; a 2-byte 0xFFFF reads as 65535. An
                    // end-of-stream -1 corrupts the value.
                    res |= (aStream.read()<<((aSize-i)*Byte.SIZE));
            }
            return res;
    }

    /**
     * Записать big ending (most-significant byte at the left-most) значение в строку байт.
     * @param toWrite
     *            Число, которое нужно записать.
     * @param aStream
     *            Поток, в который нужно записать значение.
     * @param aSize
     *            Размер записываемого числа в байтах.
     * @throws IOException 
     */
    public static void writeLong(long toWrite, OutputStream aStream, int aSize) throws IOException{
            assert(aSize <= 8);
            for (int i = 1; i <= aSize; i++) {
                    aStream.write((byte)(toWrite>>>((aSize-i)*Byte.SIZE)));
            }
    }

    /**
     * Прочитать big ending (most-significant byte at the left-most) значение из строки байт.
     * @param aStream
     *            Поток из которого читаем.
     * @param aSize
     *            Размер искомого числа в байтах.
     * @return Значение, вычисленное из строки байт.
     * @throws IOException 
     */
    public static long readLong(InputStream aStream, int aSize) throws IOException{
            assert(aSize <= 8);
            long tmp;
            long res = 0;
            for(int i=1;i<=aSize; i++){
                    tmp = aStream.read();
                    // tmp is a long, so the shift is 64-bit and byte positions up to 7 are kept.
                    res |= tmp<<((aSize-i)*Byte.SIZE);
            }
            return res;
    }
    
    /**
     * Перевести integer в массив из 4 байт
     * @param value Число, которое надо перевести
     * @return массив байт
     */
    public static byte[] intToByteArray(int value) {
            // Big-endian: the most significant byte comes first.
            return new byte[] {
                    (byte)(value >>> 24),
                    (byte)(value >>> 16),
                    (byte)(value >>> 8),
                    (byte)value};
    }
}
