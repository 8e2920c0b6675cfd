/*
 * Maps the three message categories to the ids 1, 2 and 3 and back; the static block fills a
 * lookup map from values() once, and fromInt reads that map.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * 
 * Notify message category identifiers.
 *
 */
public enum MessageCategory
{
	/**
	 * Text message category.
	 */
	MC_SMS(1),
	/**
	 * Text-to-voice message category.
	 */
	MC_VOICE(2),
	/**
	 * Interactive data service message category.
	 */
	MC_USSD(3);
	
	private int _id = 0;
	private static final HashMap<Integer, MessageCategory> _categoryMap = new HashMap<Integer, MessageCategory>();
	
	/**
	 * This block runs after the constants and the map field are set up, so the map is non-null and
	 * every constant is present before any lookup.
	 */
	static
	{
		for(MessageCategory mc : MessageCategory.values())
			_categoryMap.put(mc.getId(), mc);
	}
	
	MessageCategory(int id)
	{
		_id = id;
	}
	
	public int getId()
	{
		return _id;
	}
	
	/**
	 * An id with no entry, such as 0 or 4, makes get return null, which is turned into an
	 * Exception rather than returned.
	 */
	public static MessageCategory fromInt(int id) throws Exception
	{
		MessageCategory mc = _categoryMap.get(id);
		
		if(mc == null)
			throw new Exception("Invalid message category identifier.");
		
		return mc;
	}
}
