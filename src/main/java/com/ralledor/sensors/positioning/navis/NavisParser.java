package com.ralledor.sensors.positioning.navis;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.io.DataInputStream;
import java.io.IOException;

public class NavisParser {
    /**
     * Calls follow the wire order of the blocks. Reordering them shifts every later field, and
     * blocks a model does not override consume nothing.
     */
    public void parseCurrMessage(NavisCommon aObj, DataInputStream aInfo, PositioningPacket aPack)throws IOException {
       // обрабатываем блок 1
       aObj.parseBlock1(aInfo, aPack);
       // обрабатываем первый блок дискретных вводо-выводов
       aObj.parseDigitalIO(aInfo, aPack);
       //обрабатываем блок напряжений
       aObj.parseBlockUBat(aInfo, aPack);
       //обрабатываем блок первой температуры
       aObj.parseBlockTemp1(aInfo, aPack);
       //обрабатываем блок второго телеметрического расширения
       aObj.parseBlockTemp2(aInfo, aPack);
       //обрабатываем блок расширения аналоговых входов
       aObj.parseBlockAin(aInfo, aPack);
       //обрабатываем блок 3
       aObj.parseBlock3(aInfo, aPack);
       //обрабатываем блок с данными ДУТов
       aObj.parseBlockFuel(aInfo, aPack);
       //обрабатываем блок третьего телеметрического расширения
       aObj.parseBlockTemp3(aInfo, aPack);
    }
}
