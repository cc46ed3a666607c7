/*
 * Holds the Omnicom framing bytes, command codes and event ids shared by the Omnicom decoder and
 * encoder.
 */
package com.ralledor.sensors.positioning.omnicom;

public class OmnicomConstants {
    /**
     * These four bytes go to ByteStuffing.unstaffPack as the frame start, the escape byte and the
     * two bytes that follow an escape; they are the values SLIP framing uses, where DB DC stands
     * for C0 and DB DD for DB.
     */
    public static final byte START_BYTE = (byte) 0xC0;
    public static final byte STUFF_BYTE = (byte) 0xDB;
    public static final byte UNSTAFF_START = (byte) 0xDC;
    public static final byte UNSTAFF_STUFF = (byte) 0xDD;
    /**
     * Command codes run from 0x80 to 0x96 and fit the one unsigned byte the decoder reads. The
     * decoder switches on REG_TO_KC codes such as 0x80 and 0x86, and the encoder answers with
     * KC_TO_REG codes such as 0x85 and 0x87.
     */
    public static final short REG_TO_KC_REG_ID = 0x0080;
    public static final short KC_TO_REG_KC_ID = 0x0081;
    public static final short KC_TO_REG_DATA_REQUEST = 0x0085;
    public static final short REG_TO_KC_ARCHIV_DATA = 0x0086;
    public static final short KC_TO_REG_DEL_ARCH_REC = 0x0087;
    public static final short REG_TO_KC_ARCHIV_DELETE_CONFIRM = 0x0088;
    public static final short KC_TO_REG_SEND_UPDATE_FW = 0x0089;
    public static final short REG_TO_KC_UPDATE_DATA_ACCEPT = 0x008A;
    public static final short KC_TO_REG_FINISH_UPDATE = 0x008B;
    public static final short REG_TO_KC_UPDATE_ACCEPT = 0x008C;
    public static final short KC_TO_REG_GET_PARAM = 0x008D;
    public static final short REG_TO_KC_PARAMS = 0x008E;
    public static final short KC_TO_REG_PARAMS_SET_REQ = 0x008F;
    public static final short REG_TO_KC_PARAMS_CONFIRM = 0x0090;
    public static final short KC_TO_REG_START_UPDATE = 0x0091;
    public static final short REG_TO_KC_CONFIRM_91 = 0x0092;
    public static final short TIME_SYNC_REQ = 0x0093;
    public static final short TIME_SYNC_RESP = 0x0094;
    public static final short REG_TO_KC_DATA_KEEP_SESSION = 0x0096;
    /**
     * Passed with the registrator id to GenerateImeiFromId.generateImei when a device registers.
     */
    public static final String IMEI_LEAD_SYMBOL = "O";
    /**
     * Event ids come in the repeated list at the start of each record body; the decoder checks
     * only for M_ID_EVENT_SOS, which makes a record valid even without navigation data.
     */
    public static final short M_ID_EVENT_TIMER                  = 1; //таймер
    public static final short M_ID_EVENT_DRIVER_REG                = 2; //регистрация водителя
    public static final short M_ID_EVENT_POWER_ON                = 3;//включение прибора
    public static final short M_ID_EVENT_FIRING_ON               = 4;//включение зажигания
    public static final short M_ID_EVENT_FIRING_OFF               = 5;//выключение зажигания
    public static final short M_ID_EVENT_BACKUP_POWER               = 6;//потеря резервного питания
    public static final short M_ID_EVENT_MAIN_POWER                = 7;//восстановление основного питания
    public static final short M_ID_EVENT_SOS                   = 8;//триггер тревожной кнопки
    public static final short M_ID_EVENT_TURNING_POINT             = 9;//поворот
    public static final short M_ID_EVENT_DISCHARGE_BACKUP_AKK         = 10;//разряд аккумулятора
    public static final short M_ID_EVENT_OPENING_DEVICE              = 11;//вскрытие прибора
    public static final short M_ID_EVENT_FULL_POWER_OFF            = 12;//полная потеря питания
    public static final short M_ID_EVENT_VOICE_CALL              = 13;//входящий вызов
    public static final short M_ID_EVENT_SMS                   = 14;//входящее сообщение
    public static final short M_ID_EVENT_PHOTO                 = 15;//снимок с камеры
    public static final short M_ID_EVENT_SMOOTH_TURN              = 16;//плавный поворот
    public static final short M_ID_EVENT_PRFS_CHANGED               = 17;//изменение профиля оборудования
    public static final short M_ID_EVENT_LOGS                  = 18;//сообщение от счетчика
    public static final short M_ID_EVENT_WAKEUP                = 19; //прибор пробудился


}
