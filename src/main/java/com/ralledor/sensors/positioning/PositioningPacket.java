/*
 * Holds one decoded position report as plain mutable state. Decoders create it and fill it through
 * the setters and the live input maps, and DevicesCommunication reads it to print a line and to
 * hand it to each retranslation target. Nothing here checks values, and unset primitives stay at
 * zero or false.
 */
package com.ralledor.sensors.positioning;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One position report decoded from a device frame. The IMEI, time, altitude, HDOP, VDOP and
 * battery voltage stay null until a decoder sets them.
 */
public class PositioningPacket {

    private String imei;
    /**
     * False until a decoder sets it; AzHandler passes only packets with true here to the receiver.
     */
    private boolean validity;
    /**
     * May stay null; DevicesCommunication then prints time=null.
     */
    private Date time;
    private float latitude;
    private float longtitude;
    private float speed;
    private float azimuth;
    /**
     * Boxed so an unset value can be told from 0; DevicesCommunication prints altitude=null when
     * it is unset.
     */
    private Float altitude;
    private Float hdop;
    private Float vdop;
    private int sattelitesCount;
    private float uIn;
    private Float uBattery;
    private boolean sos;
    private int temperature;
    private long odometr;
    private int deviceModel;
    private int deviceNumber;
    /**
     * Each map is keyed by input index and filled in place by the decoders through its getter;
     * DevicesCommunication leaves out any that stay empty.
     */
    private final Map<Integer, Boolean> discretteIns = new HashMap<>();
    private final Map<Integer, Boolean> discretteOuts = new HashMap<>();
    private final Map<Integer, Float> analogIns = new HashMap<>();
    private final Map<Integer, Integer> impulseIns = new HashMap<>();
    private final Map<Integer, Long> canIns = new HashMap<>();

    public String getImei() {
        return imei;
    }

    public void setImei(String aImei) {
        this.imei = aImei;
    }

    public boolean getValidity() {
        return validity;
    }

    /**
     * Same value as getValidity.
     */
    public boolean isValid() {
        return validity;
    }

    public void setValidity(boolean aValidity) {
        this.validity = aValidity;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date aTime) {
        this.time = aTime;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float aLatitude) {
        this.latitude = aLatitude;
    }

    public float getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(float aLongtitude) {
        this.longtitude = aLongtitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float aSpeed) {
        this.speed = aSpeed;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float aAzimuth) {
        this.azimuth = aAzimuth;
    }

    public Float getAltitude() {
        return altitude;
    }

    /**
     * The float is boxed on assignment, so once this is called getAltitude no longer returns null.
     */
    public void setAltitude(float aAltitude) {
        this.altitude = aAltitude;
    }

    public Float getHdop() {
        return hdop;
    }

    public void setHdop(float aHdop) {
        this.hdop = aHdop;
    }

    public Float getVdop() {
        return vdop;
    }

    public void setVdop(float aVdop) {
        this.vdop = aVdop;
    }

    public int getSattelitesCount() {
        return sattelitesCount;
    }

    public void setSattelitesCount(int aSattelitesCount) {
        this.sattelitesCount = aSattelitesCount;
    }

    public float getUIn() {
        return uIn;
    }

    public void setUIn(float aUIn) {
        this.uIn = aUIn;
    }

    public Float getUBattery() {
        return uBattery;
    }

    public void setUBattery(float aUBattery) {
        this.uBattery = aUBattery;
    }

    public boolean getSOS() {
        return sos;
    }

    public void setSOS(boolean aSOS) {
        this.sos = aSOS;
    }

    public void setTemperature(int aTemperature) {
        this.temperature = aTemperature;
    }

    public void setOdometr(long aOdometr) {
        this.odometr = aOdometr;
    }

    public void setDeviceModel(int aDeviceModel) {
        this.deviceModel = aDeviceModel;
    }

    public void setDeviceNumber(int aDeviceNumber) {
        this.deviceNumber = aDeviceNumber;
    }

    /**
     * Returns the field itself, so puts by the caller change this packet.
     */
    public Map<Integer, Boolean> getDiscretteIns() {
        return discretteIns;
    }

    public Map<Integer, Boolean> getDiscretteOuts() {
        return discretteOuts;
    }

    public Map<Integer, Float> getAnalogIns() {
        return analogIns;
    }

    public Map<Integer, Integer> getImpulseIns() {
        return impulseIns;
    }

    public Map<Integer, Long> getCanIns() {
        return canIns;
    }
}
