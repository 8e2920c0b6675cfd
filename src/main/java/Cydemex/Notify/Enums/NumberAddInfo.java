package Cydemex.Notify.Enums;

/**
 * 
 * Outcomes of adding a destination to a message composer.
 *
 */
public enum NumberAddInfo
{
	/**
	 * The destination has been added.
	 */
	NAI_OK,
	
	/**
	 * Rejected because the phone number is missing or invalid.
	 */
	NAI_REJTD_INVALID,
	
	/**
	 * Rejected because the phone number is not on the account's permitted routes.
	 */
	NAI_REJTD_ROUTE,
	
	/**
	 * Rejected because the phone number already exists in the destinations.
	 */
	NAI_REJTD_EXISTS,
	
	/**
	 * Rejected because the custom message identifier already exists.
	 */
	NAI_REJTD_MSGID_EXISTS,
	
	/**
	 * Rejected because the custom message identifier is of an invalid length.
	 */
	NAI_REJTD_MSGID_LENGTH,
	
	/**
	 * Rejected because the custom message identifier is not in the correct format.
	 */
	NAI_REJTD_MSGID_INVALID,
	
	/**
	 * Rejected because values were given for a message that is not personalised.
	 */
	NAI_REJTD_NON_PSND,
	
	/**
	 * Rejected because personalised values are missing.
	 */
	NAI_REJTD_VALUES_EMPTY,
	
	/**
	 * Rejected because the count of personalised values does not match the message variables.
	 */
	NAI_REJTD_VALUES_COUNT,
	
	/**
	 * Rejected because one of the personalised values is missing or empty.
	 */
	NAI_REJTD_VALUES_MISVAL,
	
	/**
	 * Rejected because the personalised values already exist for the destination.
	 */
	NAI_REJTD_VALUES_EXIST
}
