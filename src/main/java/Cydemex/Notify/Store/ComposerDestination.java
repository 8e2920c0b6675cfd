package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.DestinationMode;

import java.util.HashMap;

/**
 * One destination held by a message composer: its phone number (null for a scheduled destination
 * removed by message id), message id, write mode, data and whether it was loaded as scheduled.
 */
public class ComposerDestination
{
    private String _phoneNumber;
    private String _messageId;
    private DestinationMode _writeMode;
    private Object _data;
    private boolean _scheduled;

    private ComposerDestination() { }

    public static ComposerDestination create(HashMap<String, Object> values) throws Exception
    {
        if(values == null)
        {
            throw new Exception("Invalid reference for creating composer destination.");
        }

        ComposerDestination cd = new ComposerDestination();
        cd._phoneNumber = (String)values.get("phoneNumber");
        cd._messageId = (String)values.get("messageId");
        cd._writeMode = (DestinationMode)values.get("destMode");
        cd._data = values.get("data");
        cd._scheduled = (Boolean)values.get("scheduled");

        return cd;
    }

    public String getPhoneNumber() { return _phoneNumber; }
    public String getMessageId() { return _messageId; }
    public DestinationMode getWriteMode() { return _writeMode; }
    public Object getData() { return _data; }
    public boolean isScheduled() { return _scheduled; }
}
