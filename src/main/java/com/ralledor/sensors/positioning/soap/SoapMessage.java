/*
 * Plain holder for one SOAP-server exchange: the object ID, type, command ID and text, an error
 * message, numbered answers and an attached positioning packet. Every field starts as null except
 * commandId, which starts at 0, and answers.
 */
package com.ralledor.sensors.positioning.soap;

import com.ralledor.sensors.positioning.PositioningPacket;

import java.util.HashMap;
import java.util.Map;

/**
 * Пакет с информацией для запроса Soap-сервера
 */
public class SoapMessage {
    private String objectId;
    private String type;
    private long commandId;
    private String commandText;
    private String errorMessage;
    /**
     * Created empty along with the object and never replaced; getAnswers returns this same map, so
     * callers add answers through it.
     */
    private Map<Integer, String> answers = new HashMap<>(); 
    private PositioningPacket packet;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String aObjectId) {
        this.objectId = aObjectId;
    }

    public long getCommandId() {
        return commandId;
    }

    public void setCommandId(long aCommandId) {
        this.commandId = aCommandId;
    }

    public String getCommandText() {
        return commandText;
    }

    public void setCommandText(String aCommandText) {
        this.commandText = aCommandText;
    }

    public Map<Integer, String> getAnswers() {
        return answers;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String aErrorMessage) {
        this.errorMessage = aErrorMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        this.type = aType;
    }

    public PositioningPacket getPacket() {
        return packet;
    }

    public void setPacket(PositioningPacket aPacket) {
        this.packet = aPacket;
    }
}
