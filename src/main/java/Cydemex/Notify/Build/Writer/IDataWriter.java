package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.USSDComposer;
import Cydemex.Notify.Compose.VoiceComposer;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * This is the interface for data writing.
 */
public interface IDataWriter
{
    /**
     * Writes a request to load scheduled message families.
     * @param data Reference to valid arguments object.
     * @param os Reference to writable stream object.
     * @throws Exception error
     */
    void writeScheduledMessagesLoadRequest(HashMap<String, Object> data, OutputStream os) throws Exception;

    /**
     * Writes a request to load the destinations of a family of scheduled messages.
     *
     * @param templateId The identifier of the scheduled message family template.
     * @param os Reference to writable stream object.
     * @throws Exception error
     */
    void writeScheduledMessageDestinationsLoadRequest(String templateId, OutputStream os) throws Exception;

    /**
     * Writes a request to cancel schedule of a message.
     *
     * @param templateId The identifier of the scheduled message family template or
     * a single message reference identifier.
     * @param os Reference to writable stream object.
     * @throws Exception on error.
     */
    void writeCancelScheduleRequest(String templateId, OutputStream os) throws Exception;

    /**
     * Writes a request to dispatch a scheduled message.
     *
     * @param templateId The identifier of the scheduled message family template or
     * a single scheduled message reference identifier.
     * @param os Reference to writable stream object.
     * @throws Exception on error.
     */
    void writeDispatchScheduledMessageRequest(String templateId, OutputStream os) throws Exception;

    /**
     * Writes a request to queue a scheduled message.
     *
     * @param templateId The identifier of the scheduled message family template or
     * a single scheduled message reference identifier.
     * @param os Reference to writable stream object.
     * @throws Exception on error.
     */
    void writeMessageDeliveryRequest(String templateId, OutputStream os) throws Exception;

    /**
     * Writes a request to access the destinations for a batch of scheduled
     * messages.
     *
     * @param templateId The identifier of the scheduled message family template.
     * @param refList Reference to a collection of message reference identifiers.
     * @param os Reference to writable stream object.
     * @throws Exception on error.
     */
    void writeDestinationsDeliveryRequest(String templateId, List<String> refList, OutputStream os) throws Exception;

    /**
     * Writes raw destinations data of a message. Raw data is specific to the
     * content type request format.
     * @param mc A reference to the <code>Composer</code> object.
     * @param os Reference to writable stream object.
     * @throws Exception
     */
    void writeDestinationsData(Composer mc, OutputStream os) throws Exception;

    /**
     * Writes raw data for a scheduled message update request. Raw data is
     * specific to the content type request format.
     * @param mc A reference to the <code>Composer</code> object.
     * @param os Reference to writable stream object.
     * @throws Exception
     */
    void writeScheduledMessageUpdateRequest(Composer mc, OutputStream os) throws Exception;

    /**
     * Writes a request for a Text-To-Speech message.
     *
     * @param msgsList Reference to a List of VoiceComposer objects.
     * @param os Reference to writable stream object.
     * @throws Exception
     */
    void writeVoiceRequest(List<VoiceComposer> msgsList, OutputStream os) throws Exception;

    /**
     * Writes request data for a list of SMS objects.
     * @param msgsList The collection of <code>SMSComposer</code> objects
     * to format.
     * @param os Reference to writable stream object.
     * @throws Exception
     */
    void writeSMSRequest(List<SMSComposer> msgsList, OutputStream os) throws Exception;
    /**
     * Writes request data for a single USSD message to the stream. Unlike the SMS and voice
     * methods, it takes one composer rather than a list.
     */
    void writeUSSDRequest(USSDComposer uc, OutputStream os) throws Exception;
}
