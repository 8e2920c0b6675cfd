package Cydemex.Notify.Request;

import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Store.AuthProfile;

/**
 * Request for the current credit balance of the user's account.
 *
 */
public class CreditBalanceRequest extends NotifyRequest
{
	/**
	 * Constructor for a CreditBalanceRequest object.
	 */
	public CreditBalanceRequest()
	{
		super();
	}
	
	/**
	 * Constructor for a CreditBalanceRequest object.
	 * 
	 * @param ap Account authentication profile.
	 * @throws Exception
	 */
	public CreditBalanceRequest(AuthProfile ap) throws Exception
	{
		super(ap);
	}
	
	/**
	 * Submits the balance request.
	 * 
	 * @return The credit balance response.
	 * @throws Exception
	 */
	@Override
	public APIResponse submit() throws Exception
	{
		// Progress is reported at 60 once the resource is set and 100 once the connection is
		// initialised. It therefore reaches 100 before the response is read.
		this._progressPercentage = 0;
		
		this.setRequestResource("report/balance");
		
		this._progressPercentage = 60;
		updateRequestSubmitProgress();
		
		this.initHttpRequest();
		
		this._progressPercentage = 100;
		updateRequestSubmitProgress();
		
		APIResponse response = super.submit();
		
		// Converts the generic response into a CreditBalanceResponse.
		return CreditBalanceResponse.create(response);
	}
}
