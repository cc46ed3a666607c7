package com.ralledor.sensors.positioning.soap;

/**
 * Element and attribute names for the SOAP exchange. Prefixed names are built as prefix +
 * SOAP_DELIM + name.
 */
public class SoapTags {
    /**
     * Заголовок XML
     */
    public final static String HEADER = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>";
    /**
     * Префикс "soapenv"
     */
    public final static String SOAP_ENV_PREFIX = "soapenv";
    /**
     * Start/end tag Soap Envelope
     */
    public final static String SOAP_ENV_ENVELOPE = "Envelope";
    /**
     * Namespace для soap
     */
    public final static String SOAP_ENV_ENVELOPE_ATTR = "xmlns:env";
    /**
     * Namespace для soap
     */
    public final static String SOAP_ENV_NAMESPACE = "env";
    /**
     * Атрибут с адресом схемы soap envelope
     */    
    public final static String SOAP_ENV_ENVELOPE_ATTR_TEXT = "htt\u0440://s\u0441hemas.xmlsoap.org/soap/envelope";
    /**
     * Soap fault
     * <code>http://www.w&#1047;.org/2003/05/soa&#1088;-envelo&#1088;e</code>
     */
    public final static String SOAP_ENV_ERROR = "htt\u0440://www.w\u0417.org/2003/05/soa\u0440-envelo\u0440e";
    /**
     * Префикс "ws"
     */
    public final static String WS_PREFIX = "ws";
    /**
     * Joins a prefix and a name: "soapenv" + ":" + "Value" gives "soapenv:Value".
     */
    public final static String SOAP_DELIM = ":";
    /**
     * start tag+end tag SOAP Header 
     */
    public final static String SOAP_ENV_HEADER = "Header";
    /**
     * start tag+end tag SOAP body
     */
    public final static String SOAP_ENV_BODY = "Body";
    /**
     * start tag+end tag запроса на получение координат
     */
    public final static String WS_GET_COORD = "GetCoord";
    /**
     * Тег идентификатора объекта внутри сообщения от SOAP сервера
     */
    public final static String TAG_OBJECT_ID = "ObjectID";
    /**
     * start tag+end tag ответа на запрос координат
     */
    public final static String WS_GET_COORD_RESPONCE = "GetCoordResponce";
    /**
     * тег координат с аргументами
     */
    public final static String TAG_COORD = "Coord";
    /**
     * Attribute names of the Coord element.
     */
    public final static String ATTR_COORD_TIME = "time";
    public final static String ATTR_COORD_LON = "lon";
    public final static String ATTR_COORD_LAT = "lat";
    public final static String ATTR_COORD_ALT = "alt";
    public final static String ATTR_COORD_SPEED = "speed";
    public final static String ATTR_COORD_DIR = "dir";
    public final static String ATTR_COORD_VALID = "valid";
    /**
     * тег для AddInfo
     */
    public final static String TAG_ADDINFO = "AddInfo";
    /**
     * Attribute names of the AddInfo element.
     */
    public final static String ATTR_ADDINFO_MOTION = "motion";
    public final static String ATTR_ADDINFO_DIST = "dist";
    public final static String ATTR_ADDINFO_ONLINE = "online";
    public final static String ATTR_ADDINFO_MILEAGE = "mileage";
    /**
     * Тег для DigInput
     */
    public final static String TAG_DIG_INPUT = "DigI";
    /**
     * Аргумент тега для DigI
     */
    public final static String ATTR_DIG_INPUT = "inpnum";
    /**
     * тег output
     */    
    public final static String TAG_DIG_OUTNUM = "DigO";
    /**
     * Attribute name of the DigO element.
     */
    public final static String ATTR_DIG_OUTNUM = "outnum";
    /**
     * тег для аналогового входа
     */    
    public final static String TAG_ANALOGI = "AnalogI";
    /**
     * Attribute names of the AnalogI element.
     */
    public final static String ATTR_ANALOGI_NUM = "num";
    public final static String ATTR_ANALOGI_VAL = "val";
    /**
     * тег сообщения от контролера
     */    
    public final static String TAG_PORT_DATA = "PortData";
    /**
     * Attribute names of the PortData element.
     */
    public final static String ATTR_PORT_DATA_PORT = "port";
    public final static String ATTR_PORT_DATA_RECVD = "recvd";
    /**
     * тег мультимедиа 
     */    
    public final static String TAG_MULTIMEDIA = "Multimedia";
    /**
     * Attribute names of the Multimedia element.
     */
    public final static String ATTR_MULTIMEDIA_MMTP = "mmtp";
    public final static String ATTR_MULTIMEDIA_READ = "read";
    /**
     * тег start/end ответа CommandID
     */    
    public final static String TAG_COMMAND_ID = "CommandID";
    /**
     * start tag+end tag запроса на отправку комманды
     */
    public final static String WS_SEND_COMMAND = "SendCommand";
    public final static String TAG_COMMAND_STRING = "CommandString";
    /**
     * Ответ на отправку комманды
     */
    public final static String WS_SEND_COMMAND_RESPONCE = "SendCommandResponce";
    /**
     * Запрос на отправку сообщения
     */
    public final static String WS_SEND_МESSAGE = "Send\u041cessage";
    /**
     * Tag names for the message id and the message text.
     */
    public final static String TAG_MESSAGE_ID = "MessageID";
    public final static String TAG_MESSAGE_TEXT = "MessageText";
    /**
     * Ответ на отправку сообщения
     */
    public final static String WS_SEND_МESSAGE_RESPONSE = "Send\u041cessageResponse";
    /**
     * Запрос на отправку позиции в систему
     */
    public final static String WS_PUT_COORD = "PutCoord";
    /**
     * Response name for PutCoord.
     */
    public final static String WS_PUT_COORD_RESPONCE = "PutCoordResponce";
    /**
     * Запрос на отправку сообщения в систему
     */
    public final static String WS_PUT_MESSAGE = "PutMessage";
    public final static String TAG_TIME = "Time";
    public final static String WS_PUT_MESSAGE_RESPONCE = "PutMessageResponce";
    public final static String WS_PUT_COM_ANSWER = "PutComAnswer";
    // Тег подтверждения
    public final static String TAG_ANSWER_OK = "AnswerOk";
    public final static String TAG_АNSWER_STRING = "\u0410nswerString";
    public final static String WS_PUT_COM_ANSWER_RESPONCE = "PutComAnswerResponce";
    /**
     * Запрос 
     */
    public final static String WS_PUT_MSG_ANSWER = "PutMsgAnswer";
    public final static String TAG_ANSWER = "Answer";
    public final static String WS_PUT_MSG_ANSWER_RESPONSE = "PutMsgAnswerResponse";
    /**
     * Soap fault envelope message
     */
    public final static String FAULT_ENV_PREFIX = "env";
    /**
     * Тег сообщения об ошибке Fault
     */
    public final static String FAULT_ENV_FAULT = "Fault";
    /**
     * Holds the same text as FAULT_ENV_FAULT but is a separate constant. Changing one does not
     * change the other.
     */
    public final static String WS_FAULT_RESPONSE = "Fault";
    /**
     * Code and Reason carry no prefix, unlike Value and Text.
     */
    public final static String FAULT_ENV_CODE = "Code";
    /**
     * Evaluates to "soapenv:Value".
     */
    public final static String TAG_FAULT_VALUE = SOAP_ENV_PREFIX+SOAP_DELIM+"Value";
    public final static String FAULT_ENV_REASON = "Reason";
    /**
     * Evaluates to "soapenv:Text".
     */
    public final static String TAG_FAULT_TEXT = SOAP_ENV_PREFIX+SOAP_DELIM+"Text";
    
    
}
