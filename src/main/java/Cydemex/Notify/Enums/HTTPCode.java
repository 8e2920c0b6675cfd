/*
 * Maps the service's numeric HTTP status codes to constants. The static block fills a lookup map
 * from values() when the class loads, and fromInt reads that map.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

/**
 * 
 * HTTP status codes of the service's responses.
 *
 */
public enum HTTPCode
{
	OK(200),
	ERROR_BAD_REQUEST(400),
	ERROR_UNAUTHORIZED(401),
	ERROR_FORBIDDEN(403),
	ERROR_NOT_FOUND(404),
	ERROR_METHOD_NOT_ALLOWED(405),
	ERROR_NOT_ACCEPTABLE(406),
	ERROR_UNPROCESSABLE(422),
	ERROR_INTERNAL(500);
	
	int _id = 0;
	
	private static final HashMap<Integer, HTTPCode> _codeMap = new HashMap<Integer, HTTPCode>();
	
	static
	{
		for(HTTPCode hc : HTTPCode.values())
			_codeMap.put(hc.getId(), hc);
	}
	
	HTTPCode(int id)
	{
		this._id = id;
	}
	
	public int getId()
	{
		return this._id;
	}
	
	/**
	 * Throws for any number not listed, so 302 gives "Unknown HTTP status code <302>." rather than
	 * null.
	 */
	public static HTTPCode fromInt(int id) throws Exception
	{
		HTTPCode hc = _codeMap.get(id);
		
		if(hc == null)
			throw new Exception(String.format("Unknown HTTP status code <%d>.", id));
		
		return hc;
	}
}
