package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;

public class NavisParser {
    /**
     * Calls follow the wire order of the blocks. Reordering them shifts every later field, and
     * blocks a model does not override consume nothing.
     */
    public void parseCurrMessage(NavisCommon aModel, DataInputStream aInfo, PositioningPacket aPack)throws IOException {
       // обрабатываем блок 1
       aModel.parseBlock1(aInfo, aPack);
       // обрабатываем первый блок дискретных вводо-выводов
       aModel.parseDigitalIO(aInfo, aPack);
       //обрабатываем блок напряжений
       aModel.parseBlockUBat(aInfo, aPack);
       //обрабатываем блок первой температуры
       aModel.parseBlockTemp1(aInfo, aPack);
       //обрабатываем блок второго телеметрического расширения
       aModel.parseBlockTemp2(aInfo, aPack);
       //обрабатываем блок расширения аналоговых входов
       aModel.parseBlockAin(aInfo, aPack);
       //обрабатываем блок 3
       aModel.parseBlock3(aInfo, aPack);
       //обрабатываем блок с данными ДУТов
       aModel.parseBlockFuel(aInfo, aPack);
       //обрабатываем блок третьего телеметрического расширения
       aModel.parseBlockTemp3(aInfo, aPack);
    }
}
