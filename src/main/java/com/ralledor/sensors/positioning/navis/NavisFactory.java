package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public class NavisFactory {
    
     /**
     *
     * получает на вход поток, список пакетов и imei
     * первый байт потока - количество записей, далее записи разбираются по одной
     * 
     * @param aInfo - входной поток
     * @param aPsРackets - список, в который добавляются пакеты
     * @param aImei - imei терминала
     * @return количество записей
     * 
     * @throws java.io.IOException
     * 
     */
    public static int parseMessageArray(DataInputStream aInfo, List<PositioningPacket> aPsРackets, String aImei) throws IOException{
        // The count byte is unsigned, up to 255 records. Records share one stream, so each must be
        // consumed exactly.
        int size = aInfo.readUnsignedByte();
        for (int i = 0; i < size; i++) {
            PositioningPacket aPack = new PositioningPacket();
            parseMessage(aInfo, aPack, aImei);
            aPsРackets.add(aPack);
        }
        return size;
    }
    
    public static long parseMessage(DataInputStream aInfo, PositioningPacket aPsPack, String aImei) throws IOException {
          //первый байт - id терминала
        byte msgType = aInfo.readByte();
        // A leading zero byte means the model code is in the next byte.
        if (msgType == 0) {
            //следующий байт-id терминала
            msgType = aInfo.readByte();
        }
        //следующие 4 байта - номер записи 
        long recordNum = aInfo.readInt();
        NavisParser parser;
        
        // получаем все что приходит по этому номеру
        switch (msgType) {
            case NavisConstants.S_2100:
                parser = new NavisParser();
                NavisS2100 navis2100 = new NavisS2100();
                parser.parseCurrMessage(navis2100, aInfo, aPsPack);
                break;
            case NavisConstants.S_2110:
                parser = new NavisParser();
                NavisS2110 navis2110 = new NavisS2110();
                parser.parseCurrMessage(navis2110, aInfo, aPsPack);
                break;
            case NavisConstants.E_1115:
                parser = new NavisParser();
                NavisE1115 navis1115 = new NavisE1115();
                parser.parseCurrMessage(navis1115, aInfo, aPsPack);
                break;
            case NavisConstants.E_1120:
                parser = new NavisParser();
                NavisE1120 navis1120 = new NavisE1120();
                parser.parseCurrMessage(navis1120, aInfo, aPsPack);
                break;
            case NavisConstants.S_2115:
                parser = new NavisParser();
                NavisS2115 navis2115 = new NavisS2115();
                parser.parseCurrMessage(navis2115, aInfo, aPsPack);
                break;
            case NavisConstants.S_2114:
                parser = new NavisParser();
                NavisS2114 navis2114 = new NavisS2114();
                parser.parseCurrMessage(navis2114, aInfo, aPsPack);
                break;
            case NavisConstants.S_2117:
                parser = new NavisParser();
                NavisS2117 navis2117 = new NavisS2117();
                parser.parseCurrMessage(navis2117, aInfo, aPsPack);
                break;
        }
        
        //если запись валидная мы ее обрабатываем
        if (aPsPack.getValidity()) {
            aPsPack.setValidity(true);
            aPsPack.setImei(aImei);
        }
        // The record number is returned so the caller can acknowledge it.
        return recordNum;
    }
}
