package Cydemex.Notify.Enums;

/**
 * 
 * Models of request authentication: an account API key, or the account login and password.
 *
 */
public enum AuthModel
{
	/**
	 * Authentication by account API key.
	 */
	API_KEY,
	
	/**
	 * Authentication by account login and password.
	 */
	PORTAL_PASS
}
