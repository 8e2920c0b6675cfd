package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * Handshake results fall into groups that match their name prefixes: 1101–1102 RH, 1201–1205 UA,
 * 1401–1411 general request errors, 1501–1507 MR, and 1801–1808 SM. HSHK_OK is 0 and sits outside
 * every error range. Gaps between groups are intentional, so new codes belong inside the group
 * whose prefix they share.
 */
public enum RequestHandshake 
{
	/**
	 * Request handshake is OK.
	 */
	HSHK_OK(	0),

	/**
	 * A potential issue condition was detected. The HTTP Accept header value is unusual and therefore indicates a non-ideal scenario.
	 */
	HSHK_ERR_RH_HTTP_ACCEPT(	1101),

	/**
	 * The content-type header value does not match a Notify content type.
	 */
	HSHK_ERR_RH_CONTENT_TYPE(	1102),

	/**
	 * Version of user model could not be resolved.
	 */
	HSHK_ERR_UA_MODEL(	1201),

	/**
	 * The profile identifier that has been passed for the request cannot be traced.
	 */
	HSHK_ERR_UA_PID(	1202),

	/**
	 * The authentication credentials passed in the request are incorrect.
	 */
	HSHK_ERR_UA_AUTH(	1203),

	/**
	 * The account does not have access to the API.
	 */
	HSHK_ERR_UA_API_NO_ACCESS(	1204),

	/**
	 * The account password is required to be changed before continuing further usage of the API.
	 */
	HSHK_ERR_UA_API_NO_PPASS(	1205),

	/**
	 * A data error has been detected. This indicates that the requested identifier may not have been specified.
	 */
	HSHK_ERR_DATA(	1401),

	/**
	 * Invalid request. This status code indicates that the request is malformed, missing a required parameter, specified a wrong value, or causes an API conflict.
	 */
	HSHK_ERR_BAD_REQUEST(	1402),

	/**
	 * Indicates an internal server error with the API causing it to be unavailable. The error might be temporary, so it may be a good idea to retry after some time.
	 */
	HSHK_ERR_INTERNAL(	1403),

	/**
	 * Indicates that the unique server ID used in the call has not been mapped to any server.
	 */
	HSHK_ERR_UNKNOWN(	1404),

	/**
	 * The system returns status code when access has been problematic or unauthorized as per the case.
	 */
	HSHK_ERR_ACCESS_DENIED(	1405),

	/**
	 * The API version has been retired and is no longer available; in most cases this means that it has been replaced by a newer version.
	 */
	HSHK_ERR_API_RETIRED(	1406),

	/**
	 * The heavy load of requests from API has raised an issue whereby the request could not be fulfilled.
	 */
	HSHK_ERR_SERVICE(	1407),

	/**
	 * The account is not active and therefore prompt action is required to resolve any issues with its status. The system disallowed this request because of the account's current status.
	 */
	HSHK_ERR_ACCT_INACTIVE(	1408),

	/**
	 * The account is currently suspended; action is required to resolve any issues with its status.
	 */
	HSHK_ERR_ACCT_SUSPENDED(	1409),

	/**
	 * The same request body was used in a previous request having the same Idempotency key. Please use an unique key for each request or if using the key to make re-requests, please make tests to ensure that it has been generated once per request as per recommended usage.
	 */
	HSHK_ERR_IDEMPOTENCY_KEY(	1410),

	/**
	 * The content-type header included versioning information that is inapplicable or invalid.
	 */
	HSHK_ERR_API_VERSION(	1411),

	/**
	 * Invalid message reference identifier. The specified reference identifier may not have been found for associated account.
	 */
	HSHK_ERR_MR_REFERENCE_ID(	1501),

	/**
	 * Invalid message destinations. The specified array of destinations as covered by messages in the request has had one or more items that did not resolve to the request or the messages in the case of delivery destinations requests.
	 */
	HSHK_ERR_MR_DESTINATIONS(	1502),

	/**
	 * Invalid message request parameter. The one or more required parameters to the request did not have a value.
	 */
	HSHK_ERR_MR_PARAMETER(	1503),

	/**
	 * Invalid query time. The time-based query parameters specified a wrong value; please check for correct date and time format as per API documentation.
	 */
	HSHK_ERR_MR_QUERY_TIME(	1504),

	/**
	 * Invalid voice file. The voice file attachment did not meet the criterion of MP3 format as specified, or the content of the file was empty.
	 */
	HSHK_ERR_MR_VOICE_FILE(	1505),

	/**
	 * Invalid voice file size. The voice file attachment did not meet the criterion of maximum size limit, which is indicated in API documentation.
	 */
	HSHK_ERR_MR_VOICE_SIZE(	1506),

	/**
	 * No destination delivery status available. Either a wrong message reference ID was specified or the specified resource may have been finished delivery to any destination previously, for which no delivery status is found.
	 */
	HSHK_ERR_MR_STATUS_FILTER(	1507),

	/**
	 * Scheduled message has been processed. The specified message had been sent for scheduling and is currently being processed for delivery; your message reference identifier may have an existing scheduled message and which cannot be updated, cancelled or deleted at this moment.
	 */
	HSHK_ERR_SM_PROCESSED(	1801),

	/**
	 * Scheduled message has been cancelled. The message that has the same reference identifier value may have been previously cancelled and would require a different reference value to be sent for scheduling again.
	 */
	HSHK_ERR_SM_CANCELLED(	1802),

	/**
	 * Scheduled message was not found. The message that has the same reference identifier value may be invalid or has not been previously sent for scheduling.
	 */
	HSHK_ERR_SM_NOT_SCHEDULED(	1803),

	/**
	 * Cannot update or cancel scheduled message by reference identifier as the same value has been used to send more than one messages, so, the identifier is no longer in a unique state and the message identifier of required scheduled message should instead be referred to.
	 */
	HSHK_ERR_SM_REFERENCE_ID(	1804),

	/**
	 * Cannot update or cancel the specified scheduled message by message identifier value. The value has not been found as one of the scheduled messages sits in the delivery queue.
	 */
	HSHK_ERR_SM_MESSAGE_ID(	1805),

	/**
	 * There was a conflict between the values of the message category specified and the resource type in request. Valid values are sms for SMS message(s), tts for text-to-voice message(s) or ussd for interactive data service message(s).
	 */
	HSHK_ERR_SM_CATEGORY(	1806),

	/**
	 * Invalid date and time value. The date and time value for scheduling is invalid or not in agreement with the time zone identifier or UTC offset. A potential reason for this error is that the message is being due for a delivery that is apparently in the past.
	 */
	HSHK_ERR_SM_DATETIME(	1807),

	/**
	 * Invalid value for UTC offset. The offset of UTC may not be correctly formatted. Please refer to API documentation for correct format and examples for this value.
	 */
	HSHK_ERR_SM_UTC_OFFSET(	1808);
	
	/**
	 * Set once per constant by the constructor. This field is package-visible, but the public
	 * getter is the intended accessor.
	 */
	int _id = 0;
	
	/**
	 * Reverse lookup from numeric handshake code to constant, used only by fromInt.
	 */
	private static final HashMap<Integer, RequestHandshake> _handShakeFromInt = new HashMap<Integer, RequestHandshake>();
	
	/**
	 * All constants exist before this block runs, so values() is complete. Each code must be
	 * unique, or the map keeps only the last constant with that code and fromInt returns the wrong
	 * handshake.
	 */
	static
	{
		for(RequestHandshake hs : RequestHandshake.values())
			_handShakeFromInt.put(hs.getId(), hs);
	}
	
	RequestHandshake(int id)
	{
		this._id = id;
	}
	
	public int getId() 
	{ 
		return _id; 
	}
	
	/**
	 * Converts a numeric handshake code to its constant. 0 maps to HSHK_OK. Codes in the gaps
	 * between groups, such as 1300 or 1600, throw a checked Exception just like negative or very
	 * large values. Callers that need a fallback must catch the exception, because there is no
	 * non-throwing lookup here.
	 */
	public static RequestHandshake fromInt(int id) throws Exception
	{
		RequestHandshake hs = _handShakeFromInt.get(id);
		
		if(hs == null)
			throw new Exception("Invalid request handshake identifier.");
		
		return hs;
	}
}
