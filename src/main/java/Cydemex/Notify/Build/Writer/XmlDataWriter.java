/*
 * Serialises SMS, USSD, voice, destination, delivery and scheduling requests as XML. Each public
 * write method builds its payload with a StAX XMLStreamWriter over an in-memory byte buffer. It
 * flushes the writer, decodes the bytes with the default text encoding, and puts the text in place
 * of the data placeholder inside the <request> template held in _requestBody. The filled body then
 * goes, with the caller's stream, to writeRequestData. Within each message element the order is
 * properties, then schedule and notify data, then a destinations block.
 */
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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public final class XmlDataWriter extends DataWriter
{
    /**
     * REQ_STR_TPL wraps the data placeholder in request tags, so a filled body reads
     * <request>payload</request>.
     */
    private final static String REQ_STR_TPL, AUTH_PLACEHOLDER, DATA_PLACEHOLDER;

    /**
     * Starts as the template in the constructor; each public write method replaces the data
     * placeholder in it before handing it on.
     */
    private String _requestBody;

    static
    {
        AUTH_PLACEHOLDER = "__%authPH%__";
        DATA_PLACEHOLDER = "__%dataPH%__";

        // String.format places the placeholder text exactly once between the opening and closing
        // request tags.
        REQ_STR_TPL = String.format(
                "<request>%s</request>",
                DATA_PLACEHOLDER);
    }

    public XmlDataWriter()
    {
        super();
        _requestBody = REQ_STR_TPL;
    }

    /**
     * A new factory is made on each call. escapeChars is passed through the factory property named
     * escapeCharacters, and the writer emits bytes into bos in the default text encoding.
     */
    private XMLStreamWriter createWriter(ByteArrayOutputStream bos, boolean escapeChars)
            throws Exception
    {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();

        xof.setProperty("escapeCharacters", escapeChars);

        return xof.createXMLStreamWriter(bos, RequestUtil.DEFAULT_TEXT_ENCODING);
    }

    /**
     * Every caller in this class goes through this overload, so escaping is always requested.
     */
    private XMLStreamWriter createWriter(ByteArrayOutputStream bos)
            throws Exception
    {
        return createWriter(bos, true);
    }

    /**
     * Wraps a single USSD composer in messages and message elements. writeUSSDData takes it as an
     * SMSComposer, so USSD shares the SMS property writer.
     */
    public void writeUSSDRequest(USSDComposer uc, OutputStream os) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter writer = createWriter(bos);

        writer.writeStartElement("messages");
        writer.writeStartElement("message");
        writeUSSDData(uc, writer);
        writer.writeEndElement();
        writer.writeEndElement();

        // The stream writer can hold output internally, so it is flushed before the buffer is
        // read; otherwise the byte array could miss trailing elements.
        writer.flush();
        byte[] xmlBytes = bos.toByteArray();
        bos.close();

        // The bytes are decoded with the same encoding the writer used to produce them before
        // being swapped in for DATA_PLACEHOLDER.
        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(xmlBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * Properties are written before destinations, matching the layout of a message element in
     * writeSMSRequest.
     */
    private void writeUSSDData(SMSComposer tmc, XMLStreamWriter writer) throws Exception
    {
        writeSMSProperties(tmc, writer);
        writeDestinations(tmc, writer);
    }

    /**
     * Writes one message element per composer in list order; a null or empty list fails before
     * anything is buffered.
     */
    public void writeSMSRequest(List<SMSComposer> msgsList, OutputStream os)
            throws Exception
    {
        if (msgsList == null || msgsList.isEmpty())
            throw new Exception("Invalid reference to list for writing text message data.");

        if (msgsList.isEmpty()) throw new Exception("There are no text message composer data to be written.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter writer = createWriter(bos);

        /*

        <request>
            <messages>
                ... <message> ...
            </messages>
        </request>
        */

        writer.writeStartElement("messages");

        // Each message gets properties (including any schedule and notify data) followed by its
        // destinations block; an exception from any composer stops the whole request before
        // writeRequestData is reached.
        for (SMSComposer tmc : msgsList)
        {
            writer.writeStartElement("message");

            writeSMSProperties(tmc, writer);

            // Write destination details
            writeDestinations(tmc, writer);

            writer.writeEndElement();
        }

        writer.writeEndElement();

        writer.flush();
        byte[] xmlBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(xmlBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * Writes category, text, type and sender in that fixed order. Only MC_SMS yields "sms"; any
     * other category, such as MC_USSD, is labelled "ussd".
     */
    private void writeSMSProperties(SMSComposer tmc, XMLStreamWriter xmlWriter) throws Exception
    {
        String messageText = tmc.getMessage();
        TextMessageType msgType = tmc.getMessageType();
        MessageCategory category = tmc.getCategory();
        String categoryLabel = category == MessageCategory.MC_SMS ? "sms" : "ussd";

        xmlWriter.writeStartElement("category");
        xmlWriter.writeCharacters(categoryLabel);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("text");
        xmlWriter.writeCharacters(messageText);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("type");
        // The type is sent as the numeric id from getId, not as the enum name.
        xmlWriter.writeCharacters(Integer.toString(msgType.getId()));
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("sender");
        xmlWriter.writeCharacters(tmc.getSender());
        xmlWriter.writeEndElement();

        // A WAP push needs a non-empty URL. If the URL is missing, the throw happens after
        // category, text, type and sender are already buffered, but that partial XML never reaches
        // the output stream.
        if (msgType == TextMessageType.WAP_PUSH)
        {
            String wapURL = tmc.getWapURL();

            if (wapURL == null || wapURL.isEmpty())
                throw new Exception("URL for wap push message has not been set.");

            xmlWriter.writeStartElement("wapURL");
            xmlWriter.writeCharacters(wapURL);
            xmlWriter.writeEndElement();
        }

        // isPsnd is emitted only when the text contains at least one variable; its value is the
        // literal "true" or "false" taken from isPersonalised.
        if (SMSComposer.getMessageVariablesCount(messageText) > 0)
        {
            xmlWriter.writeStartElement("isPsnd");

            xmlWriter.writeCharacters((tmc.isPersonalised() ? "true" : "false"));

            xmlWriter.writeEndElement();
        }

        // Schedule and notify data follow after any wapURL and isPsnd elements.
        writeCommonMessageProperties(tmc, xmlWriter);
    }

    /**
     * Unlike the key/value writer, this accepts several composers, each written as its own message
     * element.
     */
    public void writeVoiceRequest(List<VoiceComposer> msgsList, OutputStream os) throws Exception
    {
        if (msgsList == null || msgsList.isEmpty())
            throw new Exception("Invalid reference to messages list for writing voice message data.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        /*

        <request>
            <messages>
                ... <message> ...
            </messages>
        </request>		
 
        */

        xmlWriter.writeStartElement("messages");

        for (VoiceComposer vmc : msgsList)
        {
            // Checked as each composer is reached: in a list of two where the second is offline,
            // the first message is already buffered when this throws. A single offline composer
            // passes here but is stopped by writeVoiceProperties.
            if (vmc.isOfflineVoice() && msgsList.size() > 1)
                throw new Exception("Offline voice audio is not allowed in multi-voice message request.");

            xmlWriter.writeStartElement("message");

            writeVoiceProperties(vmc, xmlWriter);

            writeDestinations(vmc, xmlWriter);

            xmlWriter.writeEndElement();
        }

        xmlWriter.writeEndElement();

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }
    
    /**
     * Offline voice is rejected first, then a non-empty template reference is required. The sender
     * is optional and written only when non-empty.
     */
    private void writeVoiceProperties(VoiceComposer vmc, XMLStreamWriter xmlWriter) throws Exception
    {
        if (vmc.isOfflineVoice())
            throw new Exception("Unsupported data writer for writing offline voice data.");

        String sender = vmc.getSender();

        String tplRef = vmc.getTemplateReference();

        // A template reference is required unless the message is offline voice.
        if (!vmc.isOfflineVoice() && (tplRef == null || tplRef.isEmpty()))
            throw new Exception("Template reference has not been set for writing voice message data.");

        if (sender != null && !sender.isEmpty())
        {
            xmlWriter.writeStartElement("sender");
            xmlWriter.writeCharacters(sender);
            xmlWriter.writeEndElement();
        }

        if (tplRef != null && !tplRef.isEmpty())
        {
            // Write template reference
            xmlWriter.writeStartElement("template");
            xmlWriter.writeCharacters(tplRef);
            xmlWriter.writeEndElement();
        }

        writeCommonMessageProperties(vmc, xmlWriter);
    }

    /**
     * res must be an XMLStreamWriter. The schedule block is written only for a MessageComposer
     * whose schedule() returns true, while the notify block applies to any Composer with
     * notifyDeliveries(); schedule always precedes notify.
     */
    protected void writeCommonMessageProperties(Composer mc, Object res) throws Exception
    {
        if (res == null || !(res instanceof XMLStreamWriter))
            throw new Exception("Invalid storage object for writing common message properties.");

        XMLStreamWriter xmlWriter = (XMLStreamWriter) res;

        if (mc instanceof MessageComposer && ((MessageComposer) mc).schedule())
        {
            // The schedule info is a positional array: index 0 is cast to Date and index 1 to
            // String. The notify info likewise holds the URL at 0 and a DataContentType at 1. Any
            // other element type makes the cast throw ClassCastException.
            Object[] schedInfo = ((MessageComposer) mc).getScheduleInfo();

            writeScheduleInfoData((Date) schedInfo[0], (String) schedInfo[1], xmlWriter);
        }

        if (mc.notifyDeliveries())
        {
            Object[] notifyInfo = mc.getNotifyURLInfo();

            writeNotifyInfoData((String) notifyInfo[0],
                    (DataContentType) notifyInfo[1],
                    xmlWriter);
        }

    }

    /**
     * validateScheduleInfo runs before any element is written, so invalid input leaves no partial
     * schedule element. The output is schedule containing dateTime and, when the offset is
     * non-empty, utcOffset.
     */
    protected void writeScheduleInfoData
        (Date dateTime, String utcOffset, Object store) throws Exception
    {
        validateScheduleInfo(dateTime, utcOffset);

        XMLStreamWriter writer = (XMLStreamWriter)store;

        writer.writeStartElement("schedule");
        writer.writeStartElement("dateTime");
        writer.writeCharacters(dateTimeToStr(dateTime));
        writer.writeEndElement();

        if (utcOffset != null && !utcOffset.isEmpty())
        {
            writer.writeStartElement("utcOffset");
            writer.writeCharacters(utcOffset);
            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    /**
     * Validation comes first. The output is a notify element holding url and accept, where accept
     * carries the label RequestUtil gives for the content type.
     */
    protected void writeNotifyInfoData
        (String notifyURL, DataContentType notifyContentType, Object store) 
            throws Exception
    {
        validateDeliveryNotificationInfo(notifyURL, notifyContentType);

        // If delivery notification is enabled, then write notify info details

        XMLStreamWriter writer = (XMLStreamWriter) store;

        writer.writeStartElement("notify");

        writer.writeStartElement("url");
        writer.writeCharacters(notifyURL);
        writer.writeEndElement();

        writer.writeStartElement("accept");
        writer.writeCharacters(RequestUtil.getDataContentTypeLabel(notifyContentType));
        writer.writeEndElement();

        writer.writeEndElement();

    }

    /**
     * The body here is only a destinations element, with no messages or message wrapper around it.
     */
    public void writeDestinationsData(Composer mc, OutputStream os)
            throws Exception
    {
        if (mc == null)
            throw new Exception("Invalid reference to message object for writing destinations.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        writeDestinations(mc, xmlWriter);

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * Throws when the list has zero entries. A list whose entries are all DM_NONE still yields an
     * empty destinations element, because the skip happens only inside the loop.
     */
    protected void writeDestinations(Composer mc, Object store) throws Exception
    {
        if (mc == null)
            throw new Exception("Invalid reference to container object for writing message destinations data.");

        if (store == null || !(store instanceof XMLStreamWriter))
            throw new Exception("Invalid store object for writing message destinations data.");

        ComposerDestinationsList dests = mc.getDestinations();

        if (dests.getCount() == 0)
            throw new Exception("There are no destinations for writing.");

        XMLStreamWriter xmlWriter = (XMLStreamWriter) store;

        xmlWriter.writeStartElement("destinations");

        for (ComposerDestination cd : dests)
        {
            // If we have no data to write for this destination, skip to next.            
            if (cd.getWriteMode() == DestinationMode.DM_NONE) continue;

            // Write destination details
            String dest = cd.getPhoneNumber();

            // Only a MessageComposer validates the number against its sender name. Validation runs
            // before the item is written, so a failure stops partway through the block.
            if (mc instanceof MessageComposer)
                ((MessageComposer) mc).validateDestinationSenderName(dest);

            // Whatever getData returns is passed along; only PersonalisedValues produce output
            // further down.
            writeDestinationItem(dest, cd.getMessageId(), cd.getData(), xmlWriter);
        }

        xmlWriter.writeEndElement();
    }

    /**
     * Each destination becomes one item element holding to, id and optional values.
     */
    private void writeDestinationItem
            (String to, String id, Object destData, XMLStreamWriter xmlWriter)
            throws Exception
    {
        xmlWriter.writeStartElement("item");

        writeDestinationItemInfo(to, id, destData, xmlWriter);

        xmlWriter.writeEndElement();
    }

    /**
     * At least one of number and id is required. For example, to "" with id "m1" gives an item
     * holding only <id>m1</id>, while both empty throws.
     */
    private void writeDestinationItemInfo
        (String to, String id, Object destData, XMLStreamWriter xmlWriter)
            throws Exception
    {
        // Either Number or Id or both must have valid values
        if ((to == null || to.isEmpty()) && (id == null || id.isEmpty()))
            throw new Exception("Both destination and message identifier cannot be null for writing destination item info.");

        if (to != null && !to.isEmpty())
        {
            xmlWriter.writeStartElement("to");
            xmlWriter.writeCharacters(to);
            xmlWriter.writeEndElement();
        }

        if (id != null && !id.isEmpty())
        {
            xmlWriter.writeStartElement("id");
            xmlWriter.writeCharacters(id);
            xmlWriter.writeEndElement();
        }

        // Data of any other type, or null, adds nothing to the item.
        if (destData != null && destData instanceof PersonalisedValues)
            writeDestinationPersonalisedValues(
                    (PersonalisedValues) destData,
                     xmlWriter);
    }

    /**
     * Writes one value element per string, in the order export returns them, inside a single
     * values element.
     */
    private void writeDestinationPersonalisedValues
            (PersonalisedValues pv, XMLStreamWriter xmlWriter)
            throws Exception
    {
        xmlWriter.writeStartElement("values");

        for (String value : pv.export())
        {
            xmlWriter.writeStartElement("value");
            xmlWriter.writeCharacters(value);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeEndElement();
    }

    /**
     * The payload is a reference element followed by destinations holding one id element per
     * message id. For ids ["a", ""], the loop throws "Invalid message identifier at index '1'."
     * after "a" is buffered, and nothing is written to os.
     */
    public void writeDestinationsDeliveryRequest(String templateId,
            List<String> messageIds, OutputStream os) throws Exception
    {
        if (templateId == null || templateId.isEmpty())
            throw new Exception("Invalid message template identifier for destinations delivery request.");

        // Check to ensure we have valid ids and that they are not empty

        if (messageIds == null || messageIds.isEmpty())
            throw new Exception("Invalid or no destination identifiers for writing destinations delivery request data.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        writeMessageReferenceId(templateId, xmlWriter);

        xmlWriter.writeStartElement("destinations");

        for (int i = 0; i < messageIds.size(); i++)
        {
            String id = messageIds.get(i);

            if (id == null || id.isEmpty())
                throw new Exception(String.format("Invalid message identifier at index '%d'.", i));

            xmlWriter.writeStartElement("id");
            xmlWriter.writeCharacters(id);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeEndElement();

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * A non-empty templateId takes precedence, and category and dates are then ignored. Otherwise
     * the category is written as its numeric id, and the date range only when both dateFrom and
     * dateTo are present.
     */
    public void writeScheduledMessagesLoadRequest(HashMap<String, Object> data, OutputStream os)
            throws Exception
    {
        validateScheduledMessagesLoadData(data);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        // The map values are cast by key: templateId must be a String, category a MessageCategory,
        // and the dates Date objects, or the cast throws.
        String tplId = (String) data.get("templateId");
        if (tplId != null && !tplId.isEmpty())
            writeMessageReferenceId(tplId, xmlWriter);
        else
        {
            if (data.get("category") != null)
            {
                xmlWriter.writeStartElement("category");
                xmlWriter.writeCharacters(
                        Integer.toString(((MessageCategory) data.get("category")).getId()));
                xmlWriter.writeEndElement();
            }

            if (data.get("dateFrom") != null && data.get("dateTo") != null)
            {
                Date dateFrom = (Date) data.get("dateFrom");
                Date dateTo = (Date) data.get("dateTo");

                xmlWriter.writeStartElement("dateTime");

                xmlWriter.writeStartElement("from");
                xmlWriter.writeCharacters(dateTimeToStr(dateFrom));
                xmlWriter.writeEndElement();

                xmlWriter.writeStartElement("to");
                xmlWriter.writeCharacters(dateTimeToStr(dateTo));
                xmlWriter.writeEndElement();

                // The offset is taken through toString, so any non-null object is accepted; an
                // empty string omits the utcOffset element.
                Object utcOffsetValue = data.get("utcOffset");
                String utcOffset = utcOffsetValue != null ? utcOffsetValue.toString() : null;

                if (utcOffset != null && !utcOffset.isEmpty())
                {
                    xmlWriter.writeStartElement("utcOffset");
                    xmlWriter.writeCharacters(utcOffset);
                    xmlWriter.writeEndElement();
                }

                xmlWriter.writeEndElement();
            }
        }

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * mc is cast to MessageComposer for the reference, whatever its category. MC_SMS and MC_USSD
     * go to the SMS property writer and every other category to the voice writer, so a composer of
     * the wrong class fails its cast.
     */
    public void writeScheduledMessageUpdateRequest(Composer mc, OutputStream os)
            throws Exception
    {
        if (mc == null)
            throw new Exception
                ("Invalid object reference for writing scheduled message update data.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        MessageCategory category = mc.getCategory();

        writeMessageReferenceId(((MessageComposer) mc).getTemplateId(), xmlWriter);

        if (category == MessageCategory.MC_SMS || category == MessageCategory.MC_USSD)
            writeSMSProperties((SMSComposer) mc, xmlWriter);
        else
            writeVoiceProperties((VoiceComposer) mc, xmlWriter);

        // The destinations block is written only when the composer reports at least one
        // destination.
        if (mc.getDestinationsCount() > 0)
            writeScheduledMessageDestinations(mc, xmlWriter);

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * Sorts destinations by write mode into add, update and delete groups, each emitted only when
     * non-empty. Output order is always add, update, delete, whatever the list order; for example
     * [DELETE d1, ADD a1] gives add with a1 before delete with d1.
     */
    private void writeScheduledMessageDestinations(Composer mc, XMLStreamWriter xmlWriter) throws Exception
    {
        ComposerDestinationsList dests = mc.getDestinations();

        if (dests == null || dests.isEmpty()) return;

        List<ComposerDestination> addList = new ArrayList<ComposerDestination>();
        List<ComposerDestination> updateList = new ArrayList<ComposerDestination>();
        List<ComposerDestination> deleteList = new ArrayList<ComposerDestination>();

        for (ComposerDestination cd : dests)
        {
            DestinationMode destMode = cd.getWriteMode();

            // DM_NONE entries are skipped before validation. Any mode not named in the switch is
            // also left out, since the switch has no default.
            if (destMode == DestinationMode.DM_NONE) continue;

            // Write destination details
            String to = cd.getPhoneNumber();

            ((MessageComposer) mc).validateDestinationSenderName(to);

            switch (destMode)
            {
                case DM_ADD:
                    addList.add(cd);
                    break;

                case DM_UPDATE:
                    updateList.add(cd);
                    break;

                case DM_DELETE:
                    deleteList.add(cd);
                    break;
            }
        }

        xmlWriter.writeStartElement("destinations");

        if (!addList.isEmpty())
        {
            xmlWriter.writeStartElement("add");
            for (ComposerDestination cd : addList)
                writeDestinationItem(cd.getPhoneNumber(), cd.getMessageId(), cd.getData(), xmlWriter);
            xmlWriter.writeEndElement();
        }

        if (!updateList.isEmpty())
        {
            xmlWriter.writeStartElement("update");
            for (ComposerDestination cd : updateList)
                writeDestinationItem(cd.getPhoneNumber(), cd.getMessageId(), cd.getData(), xmlWriter);
            xmlWriter.writeEndElement();
        }

        if (!deleteList.isEmpty())
        {
            xmlWriter.writeStartElement("delete");
            // Delete items carry only the message id. A delete destination without an id therefore
            // throws in writeDestinationItemInfo.
            for (ComposerDestination cd : deleteList)
                writeDestinationItem(null, cd.getMessageId(), null, xmlWriter);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeEndElement();
    }

    /**
     * Shared by requests whose payload is only a reference element holding the template id;
     * callers check the id first.
     */
    private void writeTemplateIdArgumentRequest(String templateId, OutputStream os)
            throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        writeMessageReferenceId(templateId, xmlWriter);

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    private void writeMessageReferenceId(String reference, XMLStreamWriter xmlWriter)
            throws Exception
    {
        xmlWriter.writeStartElement("reference");
        xmlWriter.writeCharacters(reference);
        xmlWriter.writeEndElement();
    }

    public void writeMessageDeliveryRequest(String templateId, OutputStream os)
            throws Exception
    {
        if (templateId == null || templateId.isEmpty())
            throw new Exception("Invalid message template identifier for message delivery request.");

        writeTemplateIdArgumentRequest(templateId, os);
    }

    /**
     * The payload is just the reference element, as in writeTemplateIdArgumentRequest, giving
     * <request><reference>id</reference></request>.
     */
    public void writeScheduledMessageDestinationsLoadRequest(String templateId, OutputStream os)
            throws Exception
    {
        if (templateId == null || templateId.isEmpty())
            throw new Exception("Invalid message template identifier for loading scheduled message destinations.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter xmlWriter = createWriter(bos);

        writeMessageReferenceId(templateId, xmlWriter);

        xmlWriter.flush();
        byte[] dataBytes = bos.toByteArray();
        bos.close();

        _requestBody = _requestBody.replace(DATA_PLACEHOLDER, new String(dataBytes, RequestUtil.DEFAULT_TEXT_ENCODING));
        writeRequestData(_requestBody, os);
    }

    /**
     * Rejects a null or empty id, then sends a reference-only body.
     */
    public void writeCancelScheduleRequest(String templateId, OutputStream os)
            throws Exception
    {
        if (templateId == null || templateId.isEmpty())
            throw new Exception("Invalid message template identifier for cancelling message scheduling.");

        writeTemplateIdArgumentRequest(templateId, os);
    }

    /**
     * Rejects a null or empty id; the body is the same reference-only form used for delivery and
     * cancel requests.
     */
    public void writeDispatchScheduledMessageRequest(String templateId, OutputStream os)
            throws Exception
    {
        if (templateId == null || templateId.isEmpty())
            throw new Exception("Invalid message template identifier for dispatching scheduled message.");

        writeTemplateIdArgumentRequest(templateId, os);
    }
}
