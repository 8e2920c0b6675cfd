package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * 
 * Destination status identifiers.
 *
 */
public enum DestinationStatus
{
	/**
	 * Destination status is unknown.
	 */
	DS_UNKNOWN(2101),
	
	/**
	 * Message submission has been cancelled.
	 */
	DS_SCHEDULE_CANCELLED(2102),
	
	/**
	 * Message submission has been deleted from schedule queue.
	 */
	DS_SCHEDULE_DELETED(2103),
	
	/**
	 * Message submission is scheduled for processing.
	 */
	DS_SUBMIT_SCHEDULED(2104),
	
	/**
	 * Message has been sent by the system and enroute to Notify gateway.
	 */
	DS_SUBMIT_ENROUTE(2105),
	
	/**
	 * Notify gateway is processing the message.
	 */
	DS_SUBMIT_PROCESSING(2106),
	
	/**
	 * Message has been queued by Notify gateway.
	 */
	DS_SUBMIT_QUEUED(2107),
	
	/**
	 * Message has been sent to network operator.
	 */
	DS_PENDING_DELIV_REPT(2108),
	
	/**
	 * Network operator has acknowledged message submission.
	 */
	DS_SUBMITTED(2109),
	
	/**
	 * Message has been delivered at the recipient's device.
	 */
	DS_DELIVERED(2110),
	
	/**
	 * Message validity period has expired.
	 */
	DS_EXPIRED(2111),
	
	/**
	 * Message delivery has failed at the recipient's device.
	 */
	DS_UNDELIVERED(2112),
	
	/**
	 * Message submission was not accepted due to undisclosed reason.
	 */
	DS_REJECTED(2113),
	
	/**
	 * Message submission was not accepted due to an internal system error.
	 */
	DS_REJECTED_SYSTEM(2114),
	
	/**
	 * Message submission was not accepted because one of the values in the destination and/or message IDs collection was empty.
	 */
	DS_REJECTED_VALUES_EMPTY(2115),
	
	/**
	 * Message submission was not accepted because invalid values are detected in the destination and/or message IDs collection.
	 */
	DS_REJECTED_VALUES_MISVAL(2116),
	
	/**
	 * Message submission was not accepted because the message and destination IDs values already exist for a previous submission
	 * at the Notify gateway.
	 */
	DS_REJECTED_VALUES_EXISTS(2117),
	
	/**
	 * Message submission was not accepted because the destination and/or message IDs collection values counts are not the same as 
	 * each other and/or to the counts of the destinations.
	 */
	DS_REJECTED_VALUES_COUNT(2118),
	
	/**
	 * Message submission was not accepted because there is an problem with the recipient's phone number. This may be due to incorrect 
	 * number format or the country code may be incomplete.
	 */
	DS_REJECTED_DESTINATION(2119),
	
	/**
	 * Message submission was not accepted because the destination number already exists for current submission.
	 */
	DS_REJECTED_DESTINATION_DUPLICATE(2120),
	
	/**
	 * Message submission was not accepted because of insufficient credits in the account to finance this operation.
	 */
	DS_REJECTED_INSUFF_CREDIT(2121),
	
	/**
	 * Message submission was not accepted because the destination phone number matches a banned phone number or a restricted range of 
	 * phone numbers as defined by your network operator.
	 */
	DS_REJECTED_NETWORK(2122),
	
	/**
	 * Message submission was not accepted because of numbering plan conflict between the country of the destination and the one 
	 * defined by your network operator.
	 */
	DS_REJECTED_NETWORK_IGNORED(2123),
	
	/**
	 * Message submission was not accepted because of invalid textual message format or text.
	 */
	DS_REJECTED_MESSAGE(2124),
	
	/**
	 * Message submission not submitted because of an unsupported message type was detected.
	 */
	DS_REJECTED_MESSAGE_TYPE(2125),
	
	/**
	 * Message submission was not accepted because of an invalid sender ID.
	 */
	DS_REJECTED_SENDER(2126),
	
	/**
	 * Message submission was not accepted because sender ID was detected numeric while not allowed for current network operator.
	 */
	DS_REJECTED_SENDER_NUMERIC(2127),
	
	/**
	 * Message submission was not accepted because the sender ID does not match any unregistered sender ID under your account at 
	 * the moment.
	 */
	DS_REJECTED_SENDER_UNREGISTERED(2128),
	
	/**
	 * Message submission was not accepted because of an invalid network operator for current message submission.
	 */
	DS_REJECTED_OPERATOR(2129),
	
	/**
	 * Message submission was not accepted due to potential spam content.
	 */
	DS_REJECTED_OPERATOR_SPAM(2130),
	
	/**
	 * Message submission was not accepted because the your message ID value already exists in our downloads log.
	 */
	DS_REJECTED_MSGID_DUPLICATE(2131),
	
	/**
	 * Message submission was not accepted because your message ID value is of an invalid length that does not match ours.
	 */
	DS_REJECTED_MSGID_LENGTH(2132),
	
	/**
	 * Message submission was not accepted because your message ID value could not be mapped to ours.
	 */
	DS_REJECTED_MSGID_INVALID(2133),
	
	/**
	 * Message submission was not accepted because of unavailability of connection to network operator for current submission.
	 */
	DS_REJECTED_UNAV_CONN(2134),
	
	/**
	 * Message submission was not scheduled for delivery because of an unsuccessful attempt to schedule the message.
	 */
	DS_REJECTED_SCHEDULE(2135),
	
	/**
	 * Message submission was not accepted because of invalid value passed for WAP title.
	 */
	DS_REJECTED_WAP_TITLE(2136),
	
	/**
	 * Message submission was not accepted because of invalid value passed for WAP URL.
	 */
	DS_REJECTED_WAP_URL(2137),
	
	/**
	 * Message submission was not accepted because the system is at it's load capacity at the moment.
	 */
	DS_IGNORED_LOAD_MAX(2138),
	
	/**
	 * Message submission has been successfully submitted to the Notify activator and pending processing.
	 */
	DS_SUBMIT_PENDING_ACK(2139);
	
	
	/**
	 * Set once per constant by the constructor. Codes run contiguously from 2101 to 2139.
	 */
	int _id = 0;
	
	/**
	 * Reverse lookup from numeric code to constant, shared by fromInt and isDefined.
	 */
	private static final HashMap<Integer, DestinationStatus> _statusMap = new HashMap<Integer, DestinationStatus>();
	
	/**
	 * Enum constants are built before this static block runs, so values() is complete here. A
	 * duplicate code would silently replace the earlier constant, and fromInt would then return
	 * the wrong status.
	 */
	static
	{
		for(DestinationStatus ds : DestinationStatus.values())
			_statusMap.put(ds.getId(), ds);
	}
	
	DestinationStatus(int id)
	{
		this._id = id;
	}
	
	public int getId()
	{
		return this._id;
	}
	
	/**
	 * Converts a numeric status code to its constant. Any code outside 2101–2139, such as 0 or
	 * 2140, throws a checked Exception rather than returning null or DS_UNKNOWN. DS_UNKNOWN is
	 * only returned when the code is exactly 2101.
	 */
	public static DestinationStatus fromInt(int id)  throws Exception
	{
		DestinationStatus ds = _statusMap.get(id);
		
		if(ds == null)
			throw new Exception("Invalid destination status identifier.");
		
		return ds;
	}
	
	/**
	 * Non-throwing counterpart of fromInt. Callers that parse codes from a response can test first
	 * and skip unknown values instead of catching an exception. It returns true exactly when
	 * fromInt would succeed.
	 */
	public static boolean isDefined(int id)
	{
		return (_statusMap.get(id) != null);
	}
}
