/*
 * Sends a single SMS message by wrapping an SMSComposer kept in the inherited _composer field.
 * Almost every ISMSComposer method is forwarded to that composer after assertComposer. submit
 * validates the composer, sets the resource, opens the HTTP connection, writes the composer
 * through a DataWriter to the connection's output stream, reports progress and then lets the
 * parent submit finish the exchange, returning a MessageResponse. The static submitComposer
 * overloads build a throwaway request around a caller's composer. They choose API-key or
 * login/password authentication, either from an AuthProfile or from direct arguments, and attach
 * progress and completion listeners only for the duration of that one submit.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Collections.PersonalisedValuesList;
import Cydemex.Notify.Compose.ISMSComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every instance method casts _composer to SMSComposer. Both constructors and both
 * credential-based submitComposer overloads store an SMSComposer there, so the cast holds as long
 * as nothing else replaces the field.
 */
public class SMSRequest extends MessageRequest implements ISMSComposer {
	protected static List<HashMap<String, Object>> _messageTypes = null;
	
	/**
	 * This is the relative resource path that submit passes to setRequestResource and that
	 * getBaseResource returns. It is static and not final, so all instances share one value.
	 */
	private static String BASE_RESOURCE = "message/sms/send";	
	
	/**
	 * Builds a composer with no AuthProfile, so authentication has to be set separately.
	 * submitComposer does this with setAuthModel and the matching credential setters.
	 */
	public SMSRequest() throws Exception {super(); _composer = new SMSComposer();}
	
	/**
	 * The same AuthProfile goes to both the parent request and the new composer, so both work
	 * under the same account.
	 */
	public SMSRequest(AuthProfile ap) throws Exception { 
		super(ap); 
		_composer = new SMSComposer(ap);
	}

	/**
	 * Returns null rather than a list, so callers must handle null.
	 */
	@Override
	public List<String> loadTemplates() throws Exception { return null; }

	/**
	 * Runs the parent checks first and then requires a non-empty sender. The WAP URL is required
	 * only when the message type is WAP_PUSH; every other type passes with no URL set.
	 */
	@Override
	protected void validate() throws Exception{
		super.validate();
		
		String sender = ((SMSComposer)_composer).getSender();
		TextMessageType type = ((SMSComposer)_composer).getMessageType();
		
		if (sender == null || sender.isEmpty())
			throw new Exception("Message sender has not been set.");
		
		if (type == TextMessageType.WAP_PUSH) {
			String wapUrl = ((SMSComposer)_composer).getWapURL();
			if (wapUrl == null || wapUrl.isEmpty())
				throw new Exception("URL has not been set for the wap push message.");
		}
	}
	
	@Override
	public APIResponse submit() throws Exception {
		
		// Resets progress to 0 on each call, so a reused request does not start from the
		// percentage left by an earlier submit.
		_progressPercentage = 0;				
		
		// Validation comes before setRequestResource and initHttpRequest, so an incomplete
		// composer throws before any connection is prepared.
		validate();
		
		setRequestResource(BASE_RESOURCE);

		// Progress goes 0, then 30 after the resource is set, then 80 after the body is written,
		// then is forced to 100. Listeners see all three updates before the parent submit sends
		// the request and reads the response.
		_progressPercentage += 30;
		updateRequestSubmitProgress();
		
		// The write below uses _httpConn, so the connection must be initialised first.
		initHttpRequest();
		
		// writeSMSRequest takes a list of composers, but this request always passes exactly one
		// item.
		List<SMSComposer> msgsList = new ArrayList<SMSComposer>();
		msgsList.add((SMSComposer)_composer);
		
		DataWriter dw = createDataWriter();
		dw.writeSMSRequest(msgsList, _httpConn.getOutputStream());
		
		_progressPercentage += 50;
		updateRequestSubmitProgress();
		
		_progressPercentage = 100;
		updateRequestSubmitProgress();

		// The parent submit completes the exchange, and its generic APIResponse is rewrapped as a
		// message-specific response.
		APIResponse apiResp = super.submit();
		return MessageResponse.create(apiResp);
	}

	static String getBaseResource() throws Exception { return BASE_RESOURCE; }
	
	/**
	 * Same as the full AuthProfile overload, but without listeners.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, AuthProfile ap) throws Exception{
		return submitComposer(tmc, ap, null, null);
	}	

	/**
	 * A null profile and an unauthenticated profile are both rejected before any request is built.
	 * The API_KEY model routes to the key overload; any other model routes to the login/password
	 * overload, which then checks the composer.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, AuthProfile ap, ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception{
		if (ap == null) {
			throw new Exception("Invalid reference to authentication profile for request.");
		} else {
			if (!ap.authenticated()) {
				throw new Exception("Authentication profile has not been validated for request.");
			} else {
				if (ap.getAuthModel() == AuthModel.API_KEY)
					return submitComposer(tmc, ap.getAuthApiKey(), spl, scl);
				else
					return submitComposer(tmc, ap.getAuthLogin(), ap.getAuthPassword(), spl, scl);
			}
		}
	}
	
	/**
	 * Same as the full API-key overload, but without listeners.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, String apiKey) throws Exception {
		return submitComposer(tmc, apiKey, null, null);
	}

	/**
	 * The composer is checked before the key. For example, a null composer with an empty key
	 * reports the composer error.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, String apiKey, ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception {
		if (tmc == null) {
			throw new Exception("Invalid reference to message object for request.");
		} else {
			if (apiKey == null || apiKey.isEmpty()) {
				throw new Exception("Invalid API key for request.");
			} else {
				// A fresh request with no AuthProfile is created on each call. Its
				// constructor-built composer is then replaced by the caller's.
				SMSRequest tmr = new SMSRequest();
				tmr.setAuthModel(AuthModel.API_KEY);
				tmr.setAuthApiKey(apiKey);
	            // The caller's own composer object is what gets validated and written by submit.
	            tmr._composer = tmc;
				
				// Listeners are attached only when both are non-null; passing just one of them
				// means neither is attached.
				if (spl != null && scl != null) {
					tmr.addSubmitProgressListener(spl);
					tmr.addSubmitCompletedListener(scl);
				}
				
				APIResponse apiResp = tmr.submit();
				
				// Detaches the listeners after submit has returned, using the same both-non-null
				// condition used to attach them.
				if (spl != null && scl != null) {
					tmr.removeSubmitProgressListener(spl);
					tmr.removeSubmitCompletedListener(scl);
				}
				
				return apiResp;
			}
		}
	}

	/**
	 * Same as the full login/password overload, but without listeners.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, String plogin, String ppass) throws Exception {
		return submitComposer(tmc, plogin, ppass, null, null);
	}
	
	/**
	 * Checks the composer, then the login, then the password, in that order, each for null or
	 * empty. It then submits using the PORTAL_PASS model.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, String plogin, String ppass, ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception {
        if (tmc == null){
            throw new Exception("Invalid reference to message object for request.");
        } else {
            if (plogin == null || plogin.isEmpty())
                throw new Exception("Invalid account login for request.");
            
            if (ppass == null || ppass.isEmpty())
                throw new Exception("Invalid account password for request.");
            
            SMSRequest tmr = new SMSRequest();
            tmr.setAuthModel(AuthModel.PORTAL_PASS);
            tmr.setAuthLogin(plogin);
            tmr.setAuthPassword(ppass);
            tmr._composer = tmc;
			
			if (spl != null && scl != null) {
				tmr.addSubmitProgressListener(spl);
				tmr.addSubmitCompletedListener(scl);
			}
            
			APIResponse apiResp = tmr.submit();
			
			if (spl != null && scl != null) {
				tmr.removeSubmitProgressListener(spl);
				tmr.removeSubmitCompletedListener(scl);
			}
			
			return apiResp;
        }
    }

	/**
	 * This forwarder and every instance forwarder below call assertComposer before casting and
	 * delegating to the composer.
	 */
	@Override
	public TextMessageType getDefaultMessageType() throws Exception {assertComposer(); return ((SMSComposer)_composer).getDefaultMessageType();}

	/**
	 * A static conversion that needs no composer and simply delegates to MessageUtil.
	 */
	public static TextMessageType messageTypeToEnum(String type) throws Exception {
		return MessageUtil.messageTypeToEnum(type);
	}

	public static String messageTypeToStr(TextMessageType type) throws Exception {
		return MessageUtil.messageTypeToStr(type);
	}	

	/**
	 * A static list obtained from SMSComposer, usable without an instance.
	 */
	public static List<TextMessageType> getMessageTypes() throws Exception{return SMSComposer.getMessageTypes();}

	@Override
	public TextMessageType getMessageType() throws Exception {assertComposer(); return ((SMSComposer)_composer).getMessageType();}

	@Override
	public void setMessageType(String type) throws Exception{assertComposer(); ((SMSComposer)_composer).setMessageType(type);}

	@Override
	public void setMessageType(TextMessageType type) throws Exception{assertComposer(); ((SMSComposer)_composer).setMessageType(type);}

	@Override
	public String[] getRegisteredSenderIds() throws Exception {assertComposer(); return ((SMSComposer)_composer).getRegisteredSenderIds();}

	@Override
	public NumberAddInfo addDestination(String phoneNumber) throws Exception {assertComposer(); return _composer.addDestination(phoneNumber);}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx) throws Exception {assertComposer(); return _composer.addDestination(phoneNumber, throwEx);}

	/**
	 * Goes through this class's own three-argument addDestination with throwEx fixed to true, so
	 * assertComposer runs twice.
	 */
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values) throws Exception {assertComposer(); return addDestination(phoneNumber, true, values);}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values, String messageId) throws Exception {assertComposer(); return ((SMSComposer)_composer).addDestination(phoneNumber, values, messageId);}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).addDestination(phoneNumber, throwEx, values);}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {assertComposer(); return ((SMSComposer)_composer).addDestination(phoneNumber, throwEx, values, messageId);}

	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, values);}

	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values, String messageId) throws Exception {assertComposer(); return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, values, messageId);}

	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, throwEx, values);}

	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {assertComposer(); return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, throwEx, values, messageId);}

	@Override
	public void setMessage(String message) throws Exception {assertComposer(); ((SMSComposer)_composer).setMessage(message);}

	@Override
	public void setMessage(String message, boolean isPsnd) throws Exception {assertComposer(); ((SMSComposer)_composer).setMessage(message, isPsnd);}

	@Override
	public void setWapURL(String url) throws UnsupportedOperationException, Exception {assertComposer(); ((SMSComposer)_composer).setWapURL(url);}

	@Override
	public String getWapURL() throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getWapURL();}

	@Override
	public boolean isPersonalised() throws Exception {assertComposer(); return ((SMSComposer)_composer).isPersonalised();}

	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).getDestinationWriteMode(phoneNumber, values);}

	@Override
	public DestinationMode getPersonalisedDestinationWriteMode(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedDestinationWriteMode(phoneNumber, values);}

	@Override
	public int getMessageCount() throws Exception {assertComposer(); return ((SMSComposer)_composer).getMessageCount();}

	/**
	 * A static variant that counts messages for the given text and type without any composer.
	 */
	public static int getMessageCount(String message, TextMessageType type) throws Exception{return SMSComposer.getMessageCount(message, type);}

	@Override
	public String[] getMessageVariables() throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getMessageVariables();}

	@Override
	public String[] getMessageVariables(boolean trim) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getMessageVariables(trim);}
	
	/**
	 * A static variant that extracts variables from the given text rather than from the composer's
	 * message.
	 */
	public static String[] getMessageVariables(String message) throws Exception {return SMSComposer.getMessageVariables(message);}
	
	public static String[] getMessageVariables(String message, boolean trim) throws Exception {return SMSComposer.getMessageVariables(message, trim);}
	
	/**
	 * Counts the variables found in the text; a null result from getMessageVariables counts as 0.
	 */
	public static int getMessageVariablesCount(String text) throws Exception {String[] vars = getMessageVariables(text); return vars == null ? 0 : vars.length;}

	@Override
	public int getMessageVariablesCount() throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getMessageVariablesCount();}

	@Override
	public String getMessageId(String phoneNumber, String[] values) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getMessageId(phoneNumber, values);}

	@Override
	public String[] getPersonalisedMessagePreview(String phoneNumber) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedMessagePreview(phoneNumber);}

	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, PersonalisedValues pv) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedMessagePreview(phoneNumber, pv);}

	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, String[] values) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedMessagePreview(phoneNumber, values);}

	@Override
	public String getPersonalisedDestinationMessageId(String phoneNumber, String[] values) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedDestinationMessageId(phoneNumber, values);}

	@Override
	public PersonalisedValuesList getPersonalisedValues(String phoneNumber) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedValues(phoneNumber);}

	@Override
	public String[] getPersonalisedValuesById(String messageId) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).getPersonalisedValuesById(messageId);}

	@Override
	public boolean updatePersonalisedValuesById(String messageId, String[] newValues) throws Exception {assertComposer(); return ((SMSComposer)_composer).updatePersonalisedValuesById(messageId, newValues);}

	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues) throws UnsupportedOperationException, Exception {assertComposer(); return ((SMSComposer)_composer).updatePersonalisedValues(phoneNumber, newValues);}

	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues, String[] prevValues) throws Exception {assertComposer(); return ((SMSComposer)_composer).updatePersonalisedValues(phoneNumber, newValues, prevValues);}

	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues, String messageId) throws Exception {assertComposer(); return ((SMSComposer)_composer).updatePersonalisedValues(phoneNumber, newValues, messageId);}

	@Override
	public boolean removePersonalisedValues(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).removePersonalisedValues(phoneNumber, values);}

	@Override
	public boolean removePersonalisedDestination(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).removePersonalisedDestination(phoneNumber, values);}

	@Override
	public boolean removeDestination(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).removeDestination(phoneNumber, values);}

	@Override
	public boolean personalisedValuesExists(String phoneNumber, String[] values) throws Exception {assertComposer(); return ((SMSComposer)_composer).personalisedValuesExists(phoneNumber, values);}

}
