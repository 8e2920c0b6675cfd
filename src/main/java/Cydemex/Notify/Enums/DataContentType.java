/*
 * Names seven data content types, each holding a distinct integer id from 0 to 6; the static block
 * indexes every constant by its id in a map when the enum loads.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum DataContentType
{
	DCT_XML(0),	

	DCT_JSON(1),

	DCT_WWW_URL_ENCODED(2),

	DCT_MULTIPART_FORM_DATA(3),

	DCT_GZBIN_XML(4),
	
	DCT_GZBIN_JSON(5),
	
	DCT_GZBIN_WWW_URL_ENCODED(6);

	private int _id;

	private static final HashMap<Integer, DataContentType> _typeIdMap = new HashMap<Integer, DataContentType>();

	static
 	{
		for(DataContentType type : values())
			_typeIdMap.put(type.getId(), type);
	}
	
	DataContentType(int id)
	{
		this._id = id;
	}

	private int getId() 
	{
		return this._id;
	}
}
