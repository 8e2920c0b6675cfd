package Cydemex.Notify.Utils;

import java.util.Base64;

/**
 * Base64 encoding and decoding.
 *
 */
public class Base64Util 
{
	public static String encodeBytes(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
	
	/**
	 * Gives null, not an exception, for text that is not Base64.
	 */
	public static byte[] decode(String data)
	{
		try
		{
			return Base64.getDecoder().decode(data);
		}
		catch(IllegalArgumentException ex)
		{
			return null;
		}
	}
}
