package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * 
 * Enumerates values of message validation as returned by the Notify REST API.
 *
 */
public enum MessageValidation
{
	/**
	 * Validation information not available.
	 */
	MV_NONE(1301),
	
	/**
	 * Message details have been validated and accepted.
	 */
	MV_OK(1302),
	
	/**
	 * Validation of message details has failed due to an unexpected error at the Notify processor.
	 */
	MV_ERR_INTERNAL(1303),

	/**
	 * Validation of message details has failed because of incomplete or malformed message data.
	 */
	MV_ERR_DATA(1304),

	/**
	 * Validation of message details has failed because of one or more errors in the message text.
	 */
	MV_ERR_MESSAGE(1305),

	/**
	 * Validation of message details has failed due to unsupported message type or encoding.
	 */
	MV_ERR_MESSAGE_TYPE(1306),

	/**
	 * Validation of message sender details has failed because of invalid sender information.
	 */
	MV_ERR_SENDER(1307),

	/**
	 * Validation of message sender details has failed because of numeric sender information.
	 */
	MV_ERR_SENDER_NUMERIC(1308),

	/**
	 * Validation of message sender details has failed because the message sender is prohibited for use in current submission.
	 */
	MV_ERR_SENDER_PROHIBITED(1309),

	/**
	 * Validation of message destinations has failed because one or more destinations are invalid or prohibited.
	 */
	MV_ERR_DESTINATION(1310),

	/**
	 * Validation of message scheduling date and time has failed because of invalid value passed.
	 */
	MV_ERR_SCHEDULE_DATETIME(1311),

	/**
	 * Validation of message scheduling offset has failed because of invalid value passed.
	 */
	MV_ERR_SCHEDULE_OFFSET(1312),

	/**
	 * Validation of message scheduling due time has failed because of invalid or late value in date and time parsing.
	 */
	MV_ERR_SCHEDULE_DUE(1313),

	/**
	 * Validation of message Wap Push URL (Universal Resource Locator) has failed because of invalid value passed.
	 */
	MV_ERR_WAP_PUSH_URL(1314),

	/**
	 * Validation of message delivery receipt notification URI (Universal Resource Identifier) has failed because of invalid value passed.
	 */
	MV_ERR_NOTIFY_URL(1315),

	/**
	 * Validation of delivery receipt notification URI acceptance has failed because URI could not be reached to send test pings.
	 */
	MV_ERR_NOTIFY_ACCEPT(1316),

	/**
	 * Validation of audio file has failed because of incorrect file format or file size.
	 */
	MV_ERR_AUDIO(1317),

	/**
	 * Validation of message template indicated that another message template with same reference already exists for current account.
	 */
	MV_ERR_TPL_REF_EXISTS(1318),

	/**
	 * Validation of message template indicated that message template reference is invalid.
	 */
	MV_ERR_TPL_REF_INVALID(1319),

	/**
	 * Validation of message template indicated that an unknown error occurred while storing the message template.
	 */
	MV_ERR_TPL_SAVE_ERROR(1320);
	
	/**
	 * Set once per constant by the constructor. Codes run contiguously from 1301 to 1320.
	 */
	int _id = 0;
	private static final HashMap<Integer, MessageValidation> _validationMap = new HashMap<Integer, MessageValidation>();
	
	/**
	 * Builds the code-to-constant map after all constants exist. Codes must stay unique or a later
	 * constant replaces an earlier one.
	 */
	static
	{
		for(MessageValidation mv : MessageValidation.values())
			_validationMap.put(mv.getId(), mv);
	}
	
	MessageValidation(int id)
	{
		_id = id;
	}
	
	public int getId()
	{
		return _id;
	}
	
	/**
	 * Converts a validation code to its constant. Any code outside 1301–1320 throws a checked
	 * Exception. This enum has no isDefined, so callers must catch the exception to reject unknown
	 * codes.
	 */
	public static MessageValidation fromInt(int id) throws Exception
	{
		MessageValidation mv = _validationMap.get(id);
		
		if(mv == null)
			throw new Exception("Invalid message validation identifier.");
		
		return mv;
	}
	
}
