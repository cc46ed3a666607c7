/*
 * Decodes SOAP input by reading only the first line of the buffer as US-ASCII and passing it to
 * SoapUtilsParse.parseResponse. Nothing is written to the decoder output, and the method returns
 * true whenever no exception is thrown.
 */
package com.ralledor.sensors.positioning.soap;

import com.ralledor.sensors.positioning.PositioningPacket;
import com.ralledor.sensors.positioning.PositioningProtocolDecoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 *
 * Класс необходим для декодирования информации присланной по SOAP
 */
public class SoapDecoder extends PositioningProtocolDecoder {
    /**
     * Кодировка для чтения пакетов
     */
    public final static String  CHARSET = "US-ASCII";
    
    @Override
    public boolean tryDecode(IoSession is, IoBuffer ib, ProtocolDecoderOutput pdo) throws Exception {
        PositioningPacket packet = new PositioningPacket();
        String answer= "";
        InputStreamReader isReader = new InputStreamReader(ib.asInputStream(), CHARSET);
        BufferedReader rdStr = new BufferedReader(isReader);
        String info = "";
        // At end of input readLine returns null, and string concatenation turns that into the text
        // "null".
        info += rdStr.readLine();
        
        SoapUtilsParse.parseResponse(info);
        return true;
    }
}
