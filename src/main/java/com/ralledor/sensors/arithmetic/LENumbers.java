package com.ralledor.sensors.arithmetic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Класс для записи в строку little ending (least-significant byte at the left-most) чисел.
 *
 */
public class LENumbers {

    /**
     * Записать число как little ending
     * @param toWrite
     *            Число, которое нужно записать
     * @param aStream
     *            Поток, в который нужно записать
     * @param aSize
     *            Размер записываемого числа
     * @throws IOException 
     */
    public static void writeInt(int toWrite, OutputStream aStream, int aSize) throws IOException{
            // OutputStream.write keeps only the low 8 bits, so no masking is needed. The lowest
            // byte is written first.
            assert(aSize<=4);
            for (int i = 0; i < aSize; i++) {
                    aStream.write(toWrite>>>(i*Byte.SIZE));
            }
    }

    /**
     * Прочитать little ending (least-significant byte at the left-most) число из потока
     * @param aStream
     *            Поток, из которого нужно прочесть
     * @param aSize
     *            Размер читаемого числа
     * @return Число в обычной отрицательной и положительной кодировке
     * @throws IOException 
     */
    public static int readInt(InputStream aStream, int aSize) throws IOException{
            assert (aSize <= 4);
            int res = 0;
            for (int i = 0; i < aSize; i++) {
                    // read() returns -1 at end of stream, which would set all higher bits. Callers
                    // must make sure aSize bytes are available.
                    res |= (aStream.read()<<(i*Byte.SIZE));
            }
            return res;
    }

    /**
     * Записать non-signed little ending (least-significant byte at the left-most) значение в строку байт.
     * @param toWrite
     *            Число, которое нужно записать.
     * @param aStream
     *            Поток, в который нужно записать значение.
     * @param aSize
     *            Размер записываемого числа в байтах.
     * @throws IOException 
     */
    public static void writeLong(long toWrite, OutputStream aStream, int aSize) throws IOException{
            assert(aSize<=8);
            for (int i = 0; i < aSize; i++) {
                    aStream.write((byte)(toWrite>>>(i*Byte.SIZE)));
            }
    }

    /**
     * Прочитать non-signed little ending (least-significant byte at the left-most) значение из строки байт.
     * @param aStream
     *            Поток из которого читаем.
     * @param aSize
     *            Размер искомого числа в байтах.
     * @return значение, вычисленное из строки байт.
     * @throws IOException 
     */
    public static long readLong(InputStream aStream, int aSize) throws IOException{
            // tmp is a long, so shifts up to 56 bits are valid. With aSize 8 the top bit can come
            // out negative.
            assert (aSize<=8);
            long tmp;
            long res = 0;
            for (int i = 0; i < aSize; i++) {
                    tmp = aStream.read();
                    res |= tmp<<(i*Byte.SIZE);
            }
            return res;
    }
}
