package Cydemex.Notify.Request;

import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Store.AuthProfile;

/**
 * Authenticates a profile's credentials and asks the service for the account settings. The
 * profile is not authenticated yet, so it is taken without the check of the other requests.
 */
public class AuthRequest extends NotifyRequest
{
	public AuthRequest(AuthProfile ap)
	{
		this._authProfile = ap;
		this._loadaps = true;
	}

	@Override
	public APIResponse submit() throws Exception
	{
		this.setRequestResource("account/authenticate");
		this.initHttpRequest();
		
		return super.submit();
	}
}
