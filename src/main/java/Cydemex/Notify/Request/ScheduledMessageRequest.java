package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Reader.MessagePropertiesReader;
import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Collections.MessageComposerList;
import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Collections.MessageReportList;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageReport;
import Cydemex.Notify.Utils.MessageUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * Loads, cancels, dispatches and updates scheduled messages. All resources sit under
 * "message/scheduled".
 */
public class ScheduledMessageRequest extends NotifyRequest {
	
	private static final String _baseResource = "message/scheduled";
	
	/**
	 * Set to MC_SMS by init() until loadMessages supplies another category.
	 */
	private MessageCategory _category;
	private Date _fromDateTime = null;
	private Date _toDateTime = null;
	private String _templateId;
	private String _utcOffset = null;
	
	public ScheduledMessageRequest() { super(); init(); }
	
	public ScheduledMessageRequest(AuthProfile p) throws Exception { super(p); init(); }

	private void init() { _category = MessageCategory.MC_SMS; }
	
	/**
	 * Both dates must be set or neither; leaving both null means no date range.
	 */
	private void validateDates() throws Exception {
		if (_fromDateTime != null && _toDateTime == null)
			throw new Exception("'To Date' has not been set for scheduled messages request.");
		if (_fromDateTime == null && _toDateTime != null)
			throw new Exception("'From Date' has not been set for scheduled messages request.");
	}
	
	/**
	 * Returns null for a null or empty fragment, but throws on a non-empty fragment that fails
	 * validation. The reader is marked as scheduled and gets the auth profile only when one is
	 * set.
	 */
	private MessageComposerList createMessages(String dataFragment) throws Exception {
		if (dataFragment == null || dataFragment.isEmpty()) return null;
		if (!MessageResponse.isValidDataFragment(dataFragment))
			throw new Exception("Invalid response data fragment.");

		MessagePropertiesReader reader = new MessagePropertiesReader();
		reader.setDataFragment(dataFragment);
		reader.isScheduled(true);
		if (_authProfile != null) { reader.setAuthProfile(_authProfile); }
		
		return reader.getMessages();
	}
		
	/**
	 * Unset filters are still put into the map as null values.
	 */
	private HashMap<String, Object> prepareData(){		
	    HashMap<String, Object> hm = new HashMap<String, Object>();
	    hm.put("category", _category);
	    hm.put("dateFrom", _fromDateTime);
	    hm.put("dateTo", _toDateTime);
	    hm.put("utcOffset", _utcOffset);
	    hm.put("templateId", _templateId);
	    
	    return hm;
	}
	
	/**
	 * Sends the filters currently held in the fields, so callers must set them first. The response
	 * is requested as gzip binary XML.
	 */
	private MessageComposerList loadScheduled() throws Exception {
		
		setRequestResource(String.format("%s/load", _baseResource));
		setResponseContentType(DataContentType.DCT_GZBIN_XML);
		
		initHttpRequest();
		
		DataWriter dw = createDataWriter();
		dw.writeScheduledMessagesLoadRequest(prepareData(), _httpConn.getOutputStream());
		
		APIResponse apiResp = super.submit();
			
		return createMessages(apiResp.getDataFragment());
		
	}
	
	/**
	 * Loads scheduled messages of the specified category.
	 * @param category The category of messages to load. Use the MessageCategory enumeration to specify the required category.
	 */
	public MessageComposerList loadMessages(MessageCategory category) throws Exception {
		// Both dates null means no date range.
		return loadMessages(category, null, null);
	}
	
	/**
	 * Loads scheduled messages within the given date range.
	 * @param category The category of messages to load. Use the MessageCategory enumeration to specify the required category.
	 * @param fromDateTime The start date of the range for which scheduled messages will load.
	 * @param toDateTime The end date of the range for which scheduled messages will load.
	 */
	public MessageComposerList loadMessages(MessageCategory category, Date fromDateTime, Date toDateTime) throws Exception {
		return loadMessages(category, fromDateTime, toDateTime, null);
	}
	
	/**
	 * Loads scheduled messages within the given date range.
	 * @param category The category of messages to load. Use the MessageCategory enumeration to specify the required category.
	 * @param fromDate The start date of the range for which scheduled messages will load.
	 * @param toDate The end date of the range for which scheduled messages will load.
	 * @param utcOffset The time zone UTC offset of the dates; ignored when null or empty.
	 */
	public MessageComposerList loadMessages(MessageCategory category, Date fromDate, Date toDate, String utcOffset) throws Exception {
		// Every filter is reset on each call, so a templateId from an earlier loadMessage does not
		// narrow this load.
		_category = category;
		_fromDateTime = fromDate;
		_toDateTime = toDate;
		_templateId = null;
		_utcOffset = null;
		
		// An empty offset is treated like null; a non-empty one must pass validation.
		if (utcOffset != null && !utcOffset.isEmpty()){
			if (!MessageUtil.isValidTimeZoneUTCOffset(utcOffset))
				throw new Exception("Invalid UTC offset for loading scheduled messages.");
			_utcOffset = utcOffset;
		}
		
		validateDates();
		return loadScheduled();
	}

	/**
	 * Loads a single scheduled message based on the template identifier of the message.
	 * @param templateId The template identifier of the message to load.
	 */
	public MessageComposer loadMessage(String templateId) throws Exception {
		if (templateId == null || templateId.isEmpty())
			throw new Exception("Invalid identifier for loading scheduled message.");
		
		// Only the dates are cleared. The category and any UTC offset from an earlier loadMessages
		// call are still sent.
		_toDateTime = null;
		_fromDateTime = null;
		_templateId = templateId;

		MessageComposerList messages = loadScheduled();
		
		// Returns null when nothing matches; otherwise only the first loaded message is returned.
		if (messages == null || messages.getCount() == 0) return null;
		
		return messages.getItem(0);
	}

	/**
	 * Loads the destinations for a previously loaded scheduled message.
	 * @param message The MessageComposer object for which destinations will be populated. The MessageComposer object must have been loaded before the operation.
	 */
	public int loadDestinations(MessageComposer message) throws Exception {
		if (message == null) {
			throw new Exception("Invalid reference to message object for loading destinations.");
		}
				
		// For SMS composers the text must already be loaded; other composer types skip this check.
		if (message instanceof SMSComposer){
			String messageText = ((SMSComposer)message).getMessage();
			if (messageText == null || messageText.isEmpty())
				throw new Exception("Message text must be loaded before loading destinations for text messages.");
		}
		
		String templateId = message.getTemplateId();
		
		if (templateId == null || templateId.isEmpty()) {
			throw new Exception("Invalid template identifier for loading scheduled message destinations.");
		} else {
			// Progress jumps from 0 to 100 before the connection is even set up.
			_progressPercentage = 0;
			
			setRequestResource(String.format("%s/destinations/load", _baseResource));
			setResponseContentType(DataContentType.DCT_GZBIN_XML);
			
			_progressPercentage = 100;
			updateRequestSubmitProgress();
			
			initHttpRequest();
			
			DataWriter dw = createDataWriter();
			dw.writeScheduledMessageDestinationsLoadRequest(templateId, _httpConn.getOutputStream());
			
			APIResponse apiResp = super.submit();
			
			// Adds the returned destinations to the given message and returns what
			// populateScheduledDestinations reports.
			return MessageComposer.populateScheduledDestinations(message, apiResp.getDataFragment());
		}
	}
	
	/**
	 * Cancels the schedule of the specified message.
	 * @param mc The MessageComposer object for which scheduling must be cancelled. The message must be a scheduled message.
	 */
	public APIResponse cancelSchedule(MessageComposer mc) throws Exception {
		if (mc == null) {
			throw new Exception("Invalid message object reference for cancelling message scheduling.");
		}
		
		// Only messages flagged as scheduled can be cancelled.
		if (!mc.isScheduled()) {
			throw new Exception("The message has not been scheduled for cancelling.");
		}
		
		setRequestResource(String.format("%s/cancel", _baseResource));
		initHttpRequest();
		
		DataWriter dw = createDataWriter();
		dw.writeCancelScheduleRequest(mc.getTemplateId(), _httpConn.getOutputStream());
		
		return super.submit();
	}	

	/**
	 * Requests immediate dispatch of the specified scheduled message.
	 * @param mc The MessageComposer object to dispatch. The message must be a scheduled message.
	 */
	public APIResponse dispatchMessage(MessageComposer mc) throws Exception {
		if (mc == null) {
			throw new Exception("Invalid object reference for dispatching scheduled message.");
		}
		
		// Only messages flagged as scheduled can be dispatched.
		if (!mc.isScheduled()) {
			throw new Exception("Message has not been scheduled for dispatch.");
		}
		
		setRequestResource(String.format("%s/dispatch", _baseResource));
		initHttpRequest();
		
		DataWriter dw = createDataWriter();
		dw.writeDispatchScheduledMessageRequest(mc.getTemplateId(), _httpConn.getOutputStream());
		
		return super.submit();
	}	
	
	/**
	 * Submits modifications to a scheduled message.
	 * @param mc The MessageComposer object for which to submit modifications.
	 */
	public MessageResponse updateMessage(MessageComposer mc) throws Exception {
		if (mc == null) {
			throw new Exception("Invalid reference to message object for updating scheduled message.");
		}

		setRequestResource(String.format("%s/update", _baseResource));
		setResponseContentType(DataContentType.DCT_GZBIN_XML);
		
		initHttpRequest();
		
		DataWriter dw = createDataWriter();
		dw.writeScheduledMessageUpdateRequest(mc, _httpConn.getOutputStream());

		// Progress is 60 after the body is written and 100 once the response arrives.
		_progressPercentage = 60;
		updateRequestSubmitProgress();
		
		APIResponse apiResp = super.submit();

		_progressPercentage = 100;
		updateRequestSubmitProgress();
		
		MessageResponse mr = MessageResponse.create(apiResp);
		
		// Only the first report is read. The message's destinations are refreshed only when that
		// report lists at least one destination.
		MessageReportList mrl = mr.getReports();
		MessageReport mRpt = mrl.getItem(0);
		MessageDestinationsList msgDestsList = mRpt.getDestinations();
		
		if (msgDestsList != null && msgDestsList.getCount() > 0) {
			mc.refreshScheduledDestinationsUpdate(msgDestsList);
		}

		return mr;
		
	}
}
