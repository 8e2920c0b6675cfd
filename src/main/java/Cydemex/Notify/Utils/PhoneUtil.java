package Cydemex.Notify.Utils;

import java.util.List;

/**
 * Phone number utilities.
 *
 */
public class PhoneUtil 
{
	/**
	 * The whole text must match MessageUtil.PHONE_NUMBER_PATTERN.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber)
	{
		return MessageUtil.isRegexMatch(String.format("^%s$", MessageUtil.PHONE_NUMBER_PATTERN), phoneNumber);
	}
	
	/**
	 * Every phone number found in the text, in order.
	 */
	public static List<String> extractPhoneNumbers(String text)
	{
		return MessageUtil.getRegexMatches(MessageUtil.PHONE_NUMBER_PATTERN, text);
	}
	
	/**
	 * Drops a leading '+' or leading zeros, so "+233241234567" and "00233241234567" give
	 * "233241234567", and "0241234567" gives "241234567".
	 */
	public static String stripPhoneNumberPrefixes(String phoneNumber)
	{
		return phoneNumber.replaceFirst("^(\\+|0+)", "");
	}
}
