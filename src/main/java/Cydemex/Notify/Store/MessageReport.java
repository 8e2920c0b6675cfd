/*
 * Builds a report of one sent message from a string-keyed map and exposes it only through getters.
 * create reads each optional key, casting most values to their expected types. The message type is
 * resolved only for the SMS category. Destinations default to an empty list, and a validation tag
 * is kept only together with a validation value.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.MessageValidation;
import Cydemex.Notify.Enums.TextMessageType;

import java.util.HashMap;

public class MessageReport
{
    private MessageValidation _messageValidation;
    private Object _messageValidationTag = null;
    private String _reference = null;
    private String _sender = null;
    private String _text = null;
    /**
     * Holds a TextMessageType only when the category is MC_SMS, and null otherwise.
     */
    private Object _type;
    private MessageCategory _category;
    private boolean _personalised = false;
    private boolean _deliveryReport = false;
    /**
     * Starts as an empty list so getDestinationsCount works when the map has no "destinations"
     * key.
     */
    private MessageDestinationsList _destinations = new MessageDestinationsList();

    private MessageReport() { }

    /**
     * This method has no null check, so a null map throws a NullPointerException at the first
     * containsKey.
     */
    public static MessageReport create(HashMap<String, Object> values) throws Exception
    {
        MessageReport msgReport = new MessageReport();
        if(values.containsKey("reference"))
        {
            msgReport._reference = values.get("reference").toString();
        }
        if(values.containsKey("sender"))
        {
            msgReport._sender = values.get("sender").toString();
        }
        if(values.containsKey("text"))
        {
            msgReport._text = values.get("text").toString();            
        }
        if(values.containsKey("type") &&
           values.containsKey("category"))
        {
            // The == comparison works because enum constants are single instances. Any other
            // category, or a category that is not this enum instance, leaves the type unset even
            // when "type" is present.
            if(values.get("category") == MessageCategory.MC_SMS)
            {
                msgReport._type = TextMessageType.fromInt(Integer.parseInt(values.get("type").toString()));
            }
        }
        if(values.containsKey("category"))
        {
            msgReport._category = (MessageCategory)values.get("category");
        }
        if(values.containsKey("personalised"))
        {
            // Both flags must be Boolean objects: a "true" string throws a ClassCastException, and
            // a null value throws a NullPointerException on unboxing.
            msgReport._personalised = (Boolean)values.get("personalised");
        }
        if(values.containsKey("delivery"))
        {
            msgReport._deliveryReport = (Boolean)values.get("delivery");
        }
        if(values.containsKey("destinations"))
        {
            // The supplied list replaces the default by reference.
            msgReport._destinations = (MessageDestinationsList)values.get("destinations");
        }
        if(values.containsKey("validation"))
        {
            msgReport._messageValidation = (MessageValidation)values.get("validation");

            // A "validationTag" without a "validation" key is ignored.
            if(values.containsKey("validationTag"))
            {
                msgReport._messageValidationTag = values.get("validationTag");
            }
        }
        
        return msgReport;
    }

    public MessageValidation getValidation() { return _messageValidation; }
    public Object getValidationTag() { return _messageValidationTag; }
    public String getReference() { return _reference; }
    public String getMessage() { return _text; }
    public Object getMessageType() { return _type; }
    public String getSender() { return _sender; }
    public MessageCategory getMessageCategory() { return _category; }
    public boolean isPersonalised() { return _personalised; }
    public boolean isDeliveryReport() { return _deliveryReport; }
    /**
     * Delegates to the list, so it reflects whatever list create stored.
     */
    public int getDestinationsCount() { return _destinations.getCount(); }
    public MessageDestinationsList getDestinations() { return _destinations; }
}
