/*
 * Builds one message-destination record from a string-keyed map and exposes it only through
 * getters. create copies each key that is present into its field, converting values through
 * toString and then integer or date parsing. Setting statusId also sets the status enum through
 * setDestinationStatus. Absent keys leave object fields null and numeric fields at their defaults.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.DestinationValidation;
import Cydemex.Notify.Utils.RequestUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MessageDestination
{
    private String _destination;
    private String _country;
    private String _messageId;
    private String _message;
    private DestinationStatus _status;    
    private DestinationValidation _validation;
    private Date _submitDateTime;
    private Date _reportDateTime;
    /**
     * Stays 0 when the map has no "messageCount" key.
     */
    private int _messageCount = 0;
    private int _statusId;
    private Object _data;

    /**
     * Private so instances come only from create.
     */
    private MessageDestination() { }

    /**
     * A null map fails at once, while an empty map gives a record with every field unset. Values
     * are read through toString, so for statusId both Integer 3 and "3" give 3.
     */
    public static MessageDestination create(HashMap<String, Object> values) throws Exception
    {
        if(values == null)
        {
            throw new Exception("Invalid reference for creating message destination data.");
        }

        MessageDestination destInfo = new MessageDestination();        
        if(values.containsKey("phoneNumber"))
        {
            destInfo._destination = values.get("phoneNumber").toString();
        }
        if(values.containsKey("country"))
        {
            destInfo._country = values.get("country").toString();
        }
        if(values.containsKey("messageId"))
        {
            destInfo._messageId = values.get("messageId").toString();
        }
        if(values.containsKey("message"))
        {
            destInfo._message = values.get("message").toString();
        }
        if(values.containsKey("statusId"))
        {
            destInfo._statusId = Integer.parseInt(values.get("statusId").toString());
            // Runs only after _statusId is parsed, because the enum is derived from it. Without a
            // statusId key, _status stays null rather than DS_UNKNOWN.
            setDestinationStatus(destInfo);
        }
        if(values.containsKey("destValidation"))
        {
            // Cast directly, so the value must already be a DestinationValidation instance or a
            // ClassCastException is thrown.
            destInfo._validation = (DestinationValidation)values.get("destValidation");
        }
        if(values.containsKey("messageCount"))
        {
            destInfo._messageCount = Integer.parseInt(values.get("messageCount").toString());
        }
        if(values.containsKey("psndValues"))
        {
            destInfo._data = values.get("psndValues");
        }

        // One formatter serves both timestamps. Text that does not fit
        // RequestUtil.DATE_TIME_FORMAT makes parse throw a ParseException, which leaves create.
        SimpleDateFormat sdf = new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT);
        if(values.containsKey("submitDateTime"))
        {
            destInfo._submitDateTime = sdf.parse(values.get("submitDateTime").toString());
        }

        if(values.containsKey("reportDateTime"))
        {
            destInfo._reportDateTime = sdf.parse(values.get("reportDateTime").toString());
        }

        return destInfo;
    }
    
    /**
     * An id the enum does not define maps to DS_UNKNOWN instead of failing, so any integer
     * statusId yields a status.
     */
    private static void setDestinationStatus(MessageDestination destInfo) throws Exception    
    {
        if(DestinationStatus.isDefined(destInfo._statusId))
        {
            destInfo._status = DestinationStatus.fromInt(destInfo._statusId);
        }
        else
        {
            destInfo._status = DestinationStatus.DS_UNKNOWN;
        }
    }

    public int getMessageCount() { return _messageCount; }
    /**
     * Returns the value read from the "phoneNumber" key.
     */
    public String getPhoneNumber() { return _destination; }
    public String getCountry() { return _country; }
    public String getMessageId() { return _messageId; }
    public String getMessage() { return _message; }
    public DestinationStatus getStatus() { return _status; }
    public int getStatusId() { return _statusId; }
    public DestinationValidation getValidation() { return _validation; }
    public Date getSubmitDateTime() { return _submitDateTime; }
    public Date getReportDateTime() { return _reportDateTime; }
    public Object getData() { return _data; }
}
