package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * 
 * Destination validation identifiers, as returned for each destination of a message report.
 *
 */
public enum DestinationValidation
{
	/**
	 * Destination details have been validated and accepted.
	 */
	DV_OK(2201),
	
	/**
	 * The destination phone number is invalid or not on the account's permitted routes.
	 */
	DV_ERR_DESTINATION(2202);
	
	int _id = 0;
	
	private static final HashMap<Integer, DestinationValidation> _validationMap = new HashMap<Integer, DestinationValidation>();
	
	static
	{
		for(DestinationValidation dv : DestinationValidation.values())
			_validationMap.put(dv.getId(), dv);
	}
	
	DestinationValidation(int id)
	{
		this._id = id;
	}
	
	public int getId()
	{
		return this._id;
	}
	
	public static DestinationValidation fromInt(int id) throws Exception
	{
		DestinationValidation dv = _validationMap.get(id);
		
		if(dv == null)
			throw new Exception("Invalid destination validation identifier.");
		
		return dv;
	}
	
	public static boolean isDefined(int id)
	{
		return (_validationMap.get(id) != null);
	}
}
