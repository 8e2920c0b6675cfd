package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.USSDComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This is the class for writing key/value pairs request data. This is the base
 * class for the multi-part data writer.
 */
public abstract class KeyValueDataWriter extends DataWriter
{
    // abstract method of appending a key/value pair into the string builder
    protected abstract void appendKeyValueData(StringBuilder sb, String key, String value) throws Exception;

    // the personalisation values delimiters
    static final String PSND_VALUES_UNIT_SEP = "__@";
    /**
     * Values of one destination are joined with PSND_VALUES_UNIT_SEP, and the groups of different
     * destinations with PSND_VALUES_GRP_SEP. For example, ["a","b"] and ["c"] give "a__@b__#c".
     */
    static final String PSND_VALUES_GRP_SEP = "__#";

    // the separator for destinations
    static final String DESTINATIONS_SEPARATOR = ",";

    public void writeUSSDRequest(USSDComposer uc, OutputStream os) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        writeUSSDData(uc, sb);
        writeRequestData(sb.toString(), os);
    }
    
    private void writeUSSDData(SMSComposer tmc, StringBuilder strBuilder) throws Exception
    {
        writeSMSProperties(tmc, strBuilder);
        writeCommonMessageProperties(tmc, strBuilder);
        writeDestinations(tmc, strBuilder);
    }

    /**
     * Writes raw data for a text message request. Raw data is specific to the
     * content type request format.
     * @param msgsList A list holding the single <code>SMSComposer</code> object.
     * @param os Reference to writable stream object.
     * @throws Exception
     */
    public void writeSMSRequest(List<SMSComposer> msgsList, OutputStream os) throws Exception
    {
        if(msgsList == null || msgsList.isEmpty())
            throw new Exception("Invalid reference to messages list for writing text message request.");

        // A key/value body can hold only one message, so a batch of several is refused instead of
        // being written partly.
        if( msgsList.size() > 1 )
            throw new Exception("There must be only one message object for writing key/value message data.");

        // get reference to the first (only) object in the list
        SMSComposer tmc = msgsList.get(0);

        StringBuilder sb = new StringBuilder();

        // Properties are written in this order: SMS fields, then schedule and notify fields, then
        // "to" and "values". Destinations come last, so a failure while validating them leaves the
        // stream untouched.
        writeSMSProperties(tmc, sb);
        writeCommonMessageProperties(tmc, sb);
        writeDestinations(tmc, sb);

        writeRequestData(sb.toString(), os);
    }

    /**
     * Writes SMS-specific properties data to a stream.
     * @param tmc Reference to valid <code>SMSComposer</code> object.
     * @param sb Reference to <code>StringBuilder</code> object to write data to.
     * @throws Exception error
     */
    private void writeSMSProperties(SMSComposer tmc, StringBuilder sb) throws Exception
    {
        MessageCategory category = tmc.getCategory();
        // Every category other than MC_SMS is labelled "ussd".
        String categoryLabel = category == MessageCategory.MC_SMS ? "sms" : "ussd";

        // write the category identifier
        appendKeyValueData(sb, "category", categoryLabel);

        // message
        appendKeyValueData(sb, "text", tmc.getMessage());

        // message type
        appendKeyValueData(sb, "type", Integer.toString(tmc.getMessageType().getId()));

        // sender name
        appendKeyValueData(sb, "sender", tmc.getSender());

        // WAP-Push
        if( tmc.getMessageType() == TextMessageType.WAP_PUSH )
            appendKeyValueData(sb, "wapURL", tmc.getWapURL());

        // message has variables but is not to be personalised
        if( tmc.getMessageVariablesCount() > 0 && !tmc.isPersonalised() )
            appendKeyValueData(sb, "isPsnd", "false");
    }

    /**
     * Writes VoiceComposer-specific properties data to a stream.
     * @param vmc The <code>VoiceComposer</code> object from which the data to be
     * written is retrieved.
     * @param sb Reference to <code>StringBuilder</code> object to write data to.
     * @throws Exception
     */
    private void writeVoiceProperties(VoiceComposer vmc, StringBuilder sb) throws Exception
    {
        String sender = vmc.getSender();
        String tplRef = vmc.getTemplateReference();

        if( sender != null && !sender.isEmpty() )
            appendKeyValueData(sb, "sender", sender);

        if( tplRef != null && !tplRef.isEmpty() )
            appendKeyValueData(sb, "template", tplRef);
    }

    /**
     * Writes the message data for an instance of the VoiceComposer object.
     * @param vmc The <code>VoiceComposer</code> object from which the data to be
     * written is retrieved.
     * @param sb Reference to a <code>StringBuilder</code> object to write the data
     * into.
     * @throws Exception
     */
    protected void writeVoiceMessageData(VoiceComposer vmc, StringBuilder sb) throws Exception
    {
        writeVoiceProperties(vmc, sb);
        writeCommonMessageProperties(vmc, sb);
        writeDestinations(vmc, sb);
    }

    /**
     * Writes data that are common to all message types.
     * @param mc Reference to a valid <code>MessageComposer</code> object.
     * @param store Reference to the global <code>StringBuilder</code> object.
     * @throws Exception error
     */
    @Override
    protected void writeCommonMessageProperties(Composer mc, Object store) throws Exception
    {
        if( mc == null )
            throw new Exception("Invalid reference to message object for writing common message properties.");
        
        // The instanceof test also rejects null, so the explicit null check is only for clarity.
        if( store == null || !(store instanceof StringBuilder) )
            throw new Exception("Invalid reference to storage object for writing common message properties.");

        // 'Schedule' properties
        if( mc instanceof MessageComposer && ((MessageComposer)mc).schedule() )
        {
            // The composer supplies index 0 as the Date and index 1 as the UTC offset string. Any
            // other shape fails on the casts below.
            Object[] scheduleInfo = ((MessageComposer)mc).getScheduleInfo();
            // write the date value
            writeScheduleInfoData(((Date)scheduleInfo[0]), ((String)scheduleInfo[1]), store);
        }
        // notification properties
        if( mc.notifyDeliveries() )
        {
            Object[] notifyInfo = mc.getNotifyURLInfo();
            // Index 0 is the URL and index 1 is the DataContentType for notifications.
            writeNotifyInfoData((String)notifyInfo[0], ((DataContentType)notifyInfo[1]), store);
        }
    }

    /**
     * Writes message scheduling info to a stream object.
     *
     * @param dateTime The date-time to schedule message delivery for.
     * @param utcOffset The offset of the time zone of the date specified as
     * the value of <code>dateTime</code>.
     * @throws Exception error
     */
    @Override
    protected void writeScheduleInfoData(Date dateTime, String utcOffset, Object store) throws Exception
    {
        validateScheduleInfo(dateTime, utcOffset);
        
        StringBuilder sb = (StringBuilder)store;
        
        // schedule date-time value
        appendKeyValueData(sb, "schedule", dateTimeToStr(dateTime));

        // time zone offset
        if( utcOffset != null && !utcOffset.isEmpty() )
            appendKeyValueData(sb, "utcOffset", utcOffset);
    }

    /**
     * Writes message delivery notification info to the request message.
     * @param url The delivery notification URL.
     * @param contentType The data content type to use for delivery notifications.
     * @throws Exception error
     */
    @Override
    protected void writeNotifyInfoData(String url, DataContentType contentType, Object store) throws Exception
    {
        validateDeliveryNotificationInfo(url, contentType);

        StringBuilder sb = (StringBuilder)store;

        // URL of the application that will receive the delivery notifications
        appendKeyValueData(sb, "notifyURL", url);

        // format for delivery notifications
        appendKeyValueData(sb, "notifyAccept", RequestUtil.getDataContentTypeLabel(contentType));
    }

    /**
     * Writes the message destinations to a storage object.
     * @param mc The <code>MessageComposer</code> object from which destination
     * details are to be read.
     * @param store Reference to the <code>StringBuilder</code> object to write into.
     * @throws Exception error
     */
    @Override
    protected void writeDestinations(Composer mc, Object store) throws Exception
    {
        if( mc == null )
            throw new Exception("Invalid reference to message object for writing destinations data.");
        
        ComposerDestinationsList destsList = mc.getDestinations();
        
        // Only an empty list is rejected. If every destination is DM_NONE, "to" is still written,
        // with an empty value.
        if( destsList.getCount() == 0 )
            throw new Exception("There are no items to write message destinations data.");

        // complete destinations string
        String destsStr = "";
        // complete personalisation values string
        String valuesStr = "";

        for ( ComposerDestination cd : destsList )
        {
            // the string representing the current destination information
            String tempDestsStr = "";
            // the string holding the current destination personalisation values
            String valStr = "";

            // exclude destinations with a flag not to write them
            if( cd.getWriteMode() == DestinationMode.DM_NONE )
                continue;

            String phoneNumber = cd.getPhoneNumber();
            // Only MessageComposer destinations are checked against the sender name. An exception
            // here aborts before "to" is appended.
            if( mc instanceof MessageComposer )
                ((MessageComposer)mc).validateDestinationSenderName(phoneNumber);

            String messageId = cd.getMessageId();
            Object destData = cd.getData();

            // Each entry is "phone" or "phone@messageId". For example, 0241 with m1 and then 0242
            // gives "0241@m1,0242".
            tempDestsStr = phoneNumber;
            // if we have message ID value, include it for write with the destination phone number
            if( messageId != null && !messageId.isEmpty() )
                tempDestsStr = String.format("%s@%s", phoneNumber, messageId);

            // if we have personalisation properties
            if( destData != null && destData instanceof PersonalisedValues )
            {
                // get personalisation values for this destination
                valStr = getPersonalisedValuesStr(((PersonalisedValues)destData));
                // A group is added only for destinations that carry PersonalisedValues, in list
                // order. Destinations without them add no group, so the "values" groups line up
                // with "to" only when every written destination has values.
                valuesStr += String.format("%s%s",
                        valuesStr.isEmpty() ? "" : PSND_VALUES_GRP_SEP, valStr );
            }

            // The separator is added only after the first entry, so the string never starts with a
            // comma.
            destsStr += String.format("%s%s",
                    destsStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR, tempDestsStr );
        }
        // append the - "to" property key value to the data
        appendKeyValueData((StringBuilder)store, "to", destsStr);

        // if we have non-empty values string, insert the "values" property
        if( ! valuesStr.isEmpty() )
            appendKeyValueData((StringBuilder)store, "values", valuesStr);
    }

    /**
     * Returns the personalisation string value formatted of the values specified
     * for the current message destination.
     * @param pv Reference to a <code>PersonalisedValues</code> object holding
     * personalisation data for a message.
     * @return Personalisation string value.
     */
    private String getPersonalisedValuesStr(PersonalisedValues pv)
    {
        String valStr = "";

        for ( String value : pv.export() )
        {
            // Values keep the order returned by export(). An empty export gives an empty string,
            // and that still counts as a group for the caller.
            valStr += String.format("%s%s",
                    valStr.isEmpty() ? "" : PSND_VALUES_UNIT_SEP, value);
        }
        
        return valStr;
    }

    /**
     * Writes message reference value to the storage.
     * @param reference The reference to use for the message.
     * @param sb Reference to a <code>StringBuilder</code> object to write the data
     * into.
     * @throws Exception error
     */
    private void writeMessageReferenceId(String reference, StringBuilder sb) throws Exception
    {
        appendKeyValueData(sb, "reference", reference);
    }

    /**
     * Writes the request for sending a message to specific destinations, reading
     * the message IDs from a list.
     * @param templateId The message template identifier.
     * @param messageIds The list of message IDs.
     * @param os Reference to writable stream object.
     * @throws Exception
     */
    @Override
    public void writeDestinationsDeliveryRequest(String templateId, List<String> messageIds, OutputStream os) throws Exception
    {
        if( templateId == null || templateId.isEmpty() )
            throw new Exception("Invalid message template identifier for writing destinations delivery request.");

        if( messageIds == null || messageIds.isEmpty() )
            throw new Exception("Invalid reference to list object for writing destinations delivery request.");

        StringBuilder sb = new StringBuilder();

        // write first the template identifier
        writeMessageReferenceId(templateId, sb);

        // concatenate the message IDs in a comma-separated string
        String idsStr = "";
        for (String msgId : messageIds)
        {
            // IDs are comma-joined in list order; for example, ["a","b"] gives "a,b".
            idsStr += (idsStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR) + msgId;
        }

        appendKeyValueData(sb, "to", idsStr);
        writeRequestData(sb.toString(), os);
    }

    /**
     * Writes the Destination-specific properties details.
     * @param mc The <code>MessageComposer</code> object from which destination
     * details are to be read.
     * @throws Exception
     */
    public void writeDestinationsData(Composer mc, OutputStream os) throws Exception
    {
        if(mc == null)
            throw new Exception("Invalid reference to message object for writing destinations data.");

        StringBuilder sb = new StringBuilder();
        // write the message destinations
        writeDestinations(mc, sb);

        writeRequestData(sb.toString(), os);
    }

    /**
     * Writes a request to load scheduled message families.
     * @param data Reference to valid arguments object.
     * @throws Exception error
     */
    @Override
    public void writeScheduledMessagesLoadRequest(HashMap<String, Object> data, OutputStream os) throws Exception
    {
        validateScheduledMessagesLoadData(data);

        StringBuilder sb = new StringBuilder();

        String tplId = (String)data.get("templateId");
        if( tplId != null && !tplId.isEmpty() )
            writeMessageReferenceId(tplId, sb);

        // The category is sent as its numeric id here, unlike the "sms"/"ussd" label used when
        // writing messages.
        if( data.get("category") != null )
        {
            MessageCategory mcat = (MessageCategory)data.get("category");
            appendKeyValueData(sb, "category", Integer.toString(mcat.getId()));
        }

        // "from" and "to" are written only as a pair. The offset is sent only when both dates are
        // present, under the lower-case key "utcoffset".
        if( data.get("dateFrom") != null && data.get("dateTo") != null )
        {
            Date dateFrom = (Date)data.get("dateFrom");
            Date dateTo = (Date)data.get("dateTo");
            appendKeyValueData(sb, "from", dateTimeToStr(dateFrom));
            appendKeyValueData(sb, "to", dateTimeToStr(dateTo));
            
            if( data.get("utcOffset") != null )
            {
                String utcOffset = data.get("utcOffset").toString();
                appendKeyValueData(sb, "utcoffset", utcOffset);
            }
        }
        writeRequestData(sb.toString(), os);
    }

    /**
     * Writes raw data for a scheduled message update request. Raw data is
     * specific to the content type request format.
     * <p>
     * This method writes the key/value data for updating a message from a family of
     * scheduled messages in the Notify gateway. The method updates message
     * contents and information for destinations.
     * </p>
     * @param mc A reference to the <code>MessageComposer</code> object.
     * @throws Exception when there is internal error.
     */
    @Override
    public void writeScheduledMessageUpdateRequest(Composer mc, OutputStream os) throws Exception
    {
        if( mc == null )
            throw new Exception("Invalid object reference for writing scheduled message update request.");
        
        StringBuilder sb = new StringBuilder();
        MessageCategory category = mc.getCategory();

        // The cast assumes a MessageComposer; any other Composer throws ClassCastException. The
        // template id is written as "reference" ahead of all other fields.
        writeMessageReferenceId(((MessageComposer)mc).getTemplateId(), sb);

        // main message parameters
        if( category == MessageCategory.MC_SMS || category == MessageCategory.MC_USSD)
            writeSMSProperties((SMSComposer)mc, sb);
        else
            writeVoiceProperties((VoiceComposer)mc, sb);

        // destinations
        if( mc.getDestinationsCount() > 0 )
            writeScheduledMessageDestinations(mc, sb);

        writeRequestData(sb.toString(), os);
    }

    /**
     * Writes the scheduled message destinations to the request data.
     * @param mc The <code>MessageComposer</code> object from which destination
     * details are to be read.
     * @throws Exception
     */
    private void writeScheduledMessageDestinations(Composer mc, StringBuilder sb) throws Exception
    {
        ComposerDestinationsList destsList = mc.getDestinations();

        if( destsList == null || destsList.isEmpty() )
            return;

        // variables to hold the destinations strings
        String delStr = "";
        String addStr = "";
        String addValues = "";
        String updateStr = "";
        String updateValues = "";

        // go through the destinations list and add to the appropriate string
        for ( ComposerDestination cd : destsList )
        {
            // the message ID
            String messageId;
            // the phone number
            String phoneNumber;
            // the temporary phone number string value
            String tempStr;
            // the destination personalisation values
            String valStr;

            // get the destination flagged for a write operation
            DestinationMode destMode = cd.getWriteMode();

            // exclude destinations with a flag not to write them
            if( destMode == DestinationMode.DM_NONE )
                continue;

            phoneNumber = cd.getPhoneNumber();
            ((MessageComposer)mc).validateDestinationSenderName(phoneNumber);
            messageId = cd.getMessageId();
            Object destData = cd.getData();

            switch( destMode )
            {
                case DM_ADD:
                    // concatenate phone and message IDs if one is provided for the destination
                    tempStr = phoneNumber + (messageId == null ? "" : "@" + messageId);
                    addStr += String.format("%s%s",
                            (addStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR), tempStr);

                    // if we have personalisation properties
                    if( destData != null && destData instanceof PersonalisedValues )
                    {
                        // get personalisation values for this destination
                        valStr = getPersonalisedValuesStr(((PersonalisedValues)destData));
                        addValues += String.format("%s%s",
                                (addValues.isEmpty() ? "" : PSND_VALUES_GRP_SEP), valStr );
                    }
                    break;

                case DM_UPDATE:
                    
                    // the phone number, prefixed with the message ID to use for identification
                    tempStr = String.format("%s@%s", messageId, phoneNumber);
                    updateStr += String.format("%s%s",
                            (updateStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR), tempStr);

                    // if we have personalisation properties
                    if( destData != null && destData instanceof PersonalisedValues )
                    {
                        // get personalisation values for this destination
                        valStr = getPersonalisedValuesStr(((PersonalisedValues)destData));
                        updateValues += String.format("%s%s",
                                (updateValues.isEmpty() ? "" : PSND_VALUES_GRP_SEP), valStr );
                    }
                    break;

                case DM_DELETE:
                    // the destination message Id
                    if( messageId != null && !messageId.isEmpty() )
                    {
                        delStr += String.format("%s%s",
                                (delStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR), messageId);
                    }
                    break;

                default:
                    break;
            }
        }

        // append the resulting key/value data to the request data
        if( ! addStr.isEmpty() )
        {
            // add the "to-add" parameter value
            appendKeyValueData(sb, "to-add", addStr);
            
            // if we have non-empty values string
            if( ! addValues.isEmpty() )
                appendKeyValueData(sb, "values-add", addValues);
        }

        if( !updateStr.isEmpty() )
        {
            // add the "to-update" parameter value
            appendKeyValueData(sb, "to-update", updateStr);
            
            // if we have non-empty values string
            if( ! updateValues.isEmpty() )
                appendKeyValueData(sb, "values-update", updateValues);
        }
        
        if( ! delStr.isEmpty() )
        {
            // add the "to-delete" parameter value
            appendKeyValueData(sb, "to-delete", delStr);
        }
    }

    /**
     * Writes a request whose only argument is the message template identifier.
     *
     * @param templateId The message reference identifier.
     * @throws Exception
     */
    private void writeTemplateIdArgumentRequest(String templateId, OutputStream os) throws Exception
    {
        // The body holds a single "reference" field. Each public caller first rejects a null or
        // empty template id.
        StringBuilder sb = new StringBuilder();

        // write the message identifier
        writeMessageReferenceId(templateId, sb);
        writeRequestData(sb.toString(), os);
    }

    /**
     * Writes a request to load the destinations of a family of scheduled messages.
     *
     * @param templateId The identifier of the scheduled message family template.
     * @throws Exception on error.
     */
    @Override
    public void writeScheduledMessageDestinationsLoadRequest(String templateId, OutputStream os) throws Exception
    {
        if( templateId == null || templateId.isEmpty() )
            throw new Exception("Invalid message template identifier for loading scheduled message destinations.");

        writeTemplateIdArgumentRequest(templateId, os);
    }

    /**
     * Writes a request to cancel schedule of a message.
     *
     * @param templateId The identifier of the scheduled message family template or
     * a single message reference identifier.
     * @throws Exception on error.
     */
    @Override
    public void writeCancelScheduleRequest(String templateId, OutputStream os) throws Exception
    {
        if( templateId == null || templateId.isEmpty() )
            throw new Exception("Invalid message template identifier for cancelling message scheduling.");

        writeTemplateIdArgumentRequest(templateId, os);
    }

    /**
     * Writes a request to dispatch a scheduled message.
     *
     * @param templateId The identifier of the scheduled message family template or
     * a single scheduled message reference identifier.
     * @throws Exception on error.
     */
    @Override
    public void writeDispatchScheduledMessageRequest(String templateId, OutputStream os) throws Exception
    {
        if( templateId == null || templateId.isEmpty() )
            throw new Exception("Invalid message template identifier for dispatching scheduled message.");

        writeTemplateIdArgumentRequest(templateId, os);
    }

    /**
     * Writes a request to queue a scheduled message.
     *
     * @param templateId The identifier of the scheduled message family template or
     * a single scheduled message reference identifier.
     * @throws Exception on error.
     */
    @Override
    public void writeMessageDeliveryRequest(String templateId, OutputStream os) throws Exception
    {
        if( templateId == null || templateId.isEmpty() )
            throw new Exception("Invalid message template identifier for writing message delivery request data.");

        writeTemplateIdArgumentRequest(templateId, os);
    }
}
