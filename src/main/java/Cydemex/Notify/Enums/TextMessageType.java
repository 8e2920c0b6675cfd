package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * Defines types of text messages.
 *
 */
public enum TextMessageType
{
	/**
	 * Default GSM character set.
	 */
	GSM_DEFAULT(0),
	/**
	 * Unicode character set.
	 */
	UNICODE(1),
	/**
	 * Flash text using default GSM character set.
	 */
	FLASH_TEXT(2),
	/**
	 * Flash text using Unicode character set.
	 */
	FLASH_UNICODE(3),
	/**
	 * Wap push message.
	 */
	WAP_PUSH(4);
	
	/**
	 * Set once per constant by the constructor. The ids run from 0 to 4.
	 */
	int _id = 0;
	
	private static final HashMap<Integer, TextMessageType> typeFromInt = new HashMap<Integer, TextMessageType>();
	
	static
	{
		for(TextMessageType type : TextMessageType.values())
			typeFromInt.put(type.getId(), type);
	}
	
	private TextMessageType (int id)
	{
		this._id = id;
	}
	
	public int getId()
	{
		return this._id;
	}
	
	/**
	 * Returns a <code>TextMessageType</code> instance from its identifier value.
	 * 
	 * @param id Message type identifier.
	 * @return The matching message type.
	 * @throws Exception If the identifier is not defined.
	 */
	public static TextMessageType fromInt(int id) throws Exception
	{
		TextMessageType type = typeFromInt.get(id);
		
		if(type == null)
			throw new Exception("Invalid message type identifier.");
		
		return type;
	}
}
