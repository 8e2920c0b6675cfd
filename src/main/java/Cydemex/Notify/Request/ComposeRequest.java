/*
 * Abstract base for requests that compose messages: it holds a Composer and forwards each
 * IComposer call to it, after assertComposer checks that the composer is set. setAuthProfile
 * validates the profile and passes its user data to the composer before the base class stores the
 * profile. validate rejects a submission when there are no destinations. The two-listener submit
 * attaches both listeners only when both are given, runs the subclass submit, then detaches them.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.IComposer;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.util.List;

/**
 * Base class for composing messages.
 *
 */
abstract class ComposeRequest extends NotifyRequest implements IComposer
{
	/**
	 * Starts null and neither constructor here assigns it, so a subclass must create the composer;
	 * until then every delegating method throws from assertComposer.
	 */
	protected Composer _composer = null;

	/**
	 * Constructor for the <code>ComposeRequest</code> base class.
	 */
	public ComposeRequest() 
	{
		
	}

	/**
	 * Constructor for the <code>ComposeRequest</code> base class.
	 * 
	 * @param ap Account authentication profile.
	 * @throws Exception
	 */
	public ComposeRequest(AuthProfile ap) throws Exception
	{
		super(ap);
	}

	protected static int GZBIN_DESTS_LEVEL = 50000; 

	/**
	 * Sets the user account authentication profile compose data for the request.
	 *  <p><i><u>NOTE:</u></i> You do not need to use this method if you have supplied the authentication profile upon creation of this instance.</p>
	 *  
	 *  @param ap Account authentication profile.
	 *  @throws Exception
	 */
	@Override
	public void setAuthProfile(AuthProfile ap) throws Exception
	{
		// Runs first, so a bad profile is rejected before the composer or the base request state
		// is touched.
		validateAuthProfile(ap);

		// Checked before any change, so a missing composer leaves both the composer and the stored
		// profile as they were.
		if(this._composer == null)
			throw new Exception("Composer object has not been initialised.");

		// The composer gets the profile's user data before the base class records the profile, so
		// both are updated together on the success path.
		this._composer.setUserData(ap.getUserData());

		super.setAuthProfile(ap);
	}

	protected APIResponse submit(ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception
	{
		// Listeners are attached only when both are non-null; passing just one of them attaches
		// neither.
		if(spl != null && scl != null)
		{
			this.addSubmitProgressListener(spl);
			this.addSubmitCompletedListener(scl);
		}

		// Dispatches to the subclass override of submit(), which builds and sends the request, so
		// the attached listeners see its progress and completion.
		APIResponse apiResponse = this.submit();

		// Uses the same test as registration, so exactly the listeners that were added are removed
		// and they stay attached only for this one call.
		if(spl != null && scl != null)
		{
			this.removeSubmitProgressListener(spl);
			this.removeSubmitCompletedListener(scl);
		}

		return apiResponse;
	}
	
	/**
	 * Gets the Notify REST API composer object.
	 * 
	 * @return The message composer.
	 */
	public Composer getComposer()
	{
		return this._composer;
	}
	
	/**
	 * Needs a composer and at least one destination; for example, a composer that holds zero
	 * destinations throws here before any request is built.
	 */
	protected void validate() throws Exception
	{
		assertComposer();

		if(this._composer.getDestinationsCount() == 0)
			throw new Exception("There are no destinations for submitting message.");
	}

	/**
	 * The shared guard for every delegating method; it raises a checked Exception with a message
	 * instead of letting a null composer cause a NullPointerException.
	 */
	protected void assertComposer() throws Exception
	{
		if(_composer == null)
			throw new Exception("Invalid reference to message composer object.");
	}

	/**
	 * This and every method below follow one pattern: assert the composer, then pass the arguments
	 * and the return value through unchanged, so validation of numbers, prefixes and ids is left
	 * to the composer.
	 */
	@Override
	public String getDefaultNumberPrefix() throws Exception
	{
		assertComposer();
		
		return this._composer.getDefaultNumberPrefix();
	}

	@Override
	public void setDefaultNumberPrefix(String dialCode) throws Exception
	{
		assertComposer();
		
		this._composer.setDefaultNumberPrefix(dialCode);
	}

	/**
	 * The content type is forwarded together with the URL.
	 */
	@Override
	public void setNotifyURL(String url, DataContentType contentType) throws Exception
	{
		assertComposer();
		
		this._composer.setNotifyURL(url, contentType);
	}

	@Override
	public Object[] getNotifyURLInfo() throws Exception 
	{
		assertComposer();

		return _composer.getNotifyURLInfo();
	}

	@Override
	public List<String[]> getRouteCountries() throws Exception
	{
		assertComposer();
		
		return _composer.getRouteCountries();
	}

	@Override
	public void setMessage(String message) throws Exception
	{
		assertComposer();
		
		_composer.setMessage(message);
	}

	@Override
	public String getMessage() throws Exception
	{
		assertComposer();
		
		return this._composer.getMessage();
	}
	
	@Override
	public boolean notifyDeliveries() throws Exception 
	{
		assertComposer();
		
		return this._composer.notifyDeliveries();
	}

	@Override
	public String getDestinationCountry(String phoneNumber) throws Exception 
	{
		assertComposer();
		
		return this._composer.getDestinationCountry(phoneNumber);
	}

	@Override
	public String[] getDefaultDestinationCountry() throws Exception
	{
		assertComposer();
		
		return this._composer.getDefaultDestinationCountry();
	}
	
	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber) throws Exception
	{
		assertComposer();
		
		return this._composer.getDestinationWriteMode(phoneNumber);
	}
	
	@Override
	public DestinationMode getDestinationWriteModeById(String messageId) throws Exception
	{
		assertComposer();
		
		return this._composer.getDestinationWriteModeById(messageId);
	}
	
	@Override
	public String[] getDefaultTimeZone() throws Exception
	{
		assertComposer();
		
		return this._composer.getDefaultTimeZone();
	}
	
	@Override
	public ComposerDestinationsList getDestinations() throws Exception
	{
		assertComposer();
		
		return this._composer.getDestinations();
	}
	
	@Override
	public int getDestinationsCount() throws Exception
	{
		assertComposer();
		
		return this._composer.getDestinationsCount();
	}

	@Override
	public boolean updateDestination(String prePhoneNumber, String newPhoneNumber) throws Exception
	{
		assertComposer();
		
		return this._composer.updateDestination(prePhoneNumber, newPhoneNumber);
	}

	@Override
	public boolean updateDestinationById(String messageId, String newPhoneNumber) throws Exception
	{
		assertComposer();
		
		return this._composer.updateDestinationById(messageId, newPhoneNumber);
	}
	
	@Override
	public String getMessageId(String phoneNumber) throws Exception
	{
		assertComposer();
		
		return this._composer.getMessageId(phoneNumber);
	}
	
	@Override
	public boolean messageIdExists(String messageId) throws Exception
	{
		assertComposer();
		
		return this._composer.messageIdExists(messageId);
	}
	
	@Override
	public void clearDestinations() throws Exception
	{
		assertComposer();
		
		_composer.clearDestinations();
	}

	/**
	 * Returns the count reported by the composer for the destinations it added from the text.
	 */
	@Override
	public int addDestinationsFromTextStream(String str) throws Exception
	{
		assertComposer();
		
		return _composer.addDestinationsFromTextStream(str);
	}

	@Override
	public int addDestinationsFromCollection(String[] phoneNumbers) throws Exception
	{
		assertComposer();
		
		return _composer.addDestinationsFromCollection(phoneNumbers);
	}

	/**
	 * The throwEx flag goes through unchanged; the composer decides how it affects invalid
	 * numbers.
	 */
	@Override
	public int addDestinationsFromCollection(String[] phoneNumbers, boolean throwEx) throws Exception
	{
		assertComposer();
		
		return _composer.addDestinationsFromCollection(phoneNumbers, throwEx);
	}

	@Override
	public int addDestinationsFromCollection(List<String> phoneNumbers) throws Exception
	{
		assertComposer();
		
		return _composer.addDestinationsFromCollection(phoneNumbers);
	}

	@Override
	public int addDestinationsFromCollection(List<String> phoneNumbers, boolean throwEx) throws Exception
	{
		assertComposer();
		
		return _composer.addDestinationsFromCollection(phoneNumbers, throwEx);
	}

	@Override
	public NumberAddInfo addDestination(String phoneNumber) throws Exception
	{
		assertComposer();
		
		return _composer.addDestination(phoneNumber);
	}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx) throws Exception
	{
		assertComposer();
		
		return _composer.addDestination(phoneNumber, throwEx);
	}
	
	/**
	 * The caller's message id travels with the number, so getMessageId, messageIdExists and the
	 * ById methods can find this destination later.
	 */
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String messageId) throws Exception
	{
		assertComposer();
		
		return _composer.addDestination(phoneNumber, messageId);
	}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String messageId) throws Exception
	{
		assertComposer();
		
		return _composer.addDestination(phoneNumber, throwEx, messageId);
	}

	@Override
	public boolean removeDestination(String phoneNumber) throws Exception
	{
		assertComposer();
		
		return _composer.removeDestination(phoneNumber);
	}

	@Override
	public boolean removeDestinationById(String messageId) throws Exception
	{
		assertComposer();
		
		return _composer.removeDestinationById(messageId);
	}
	
	@Override
	public boolean destinationExists(String phoneNumber) throws Exception
	{
		assertComposer();
		
		return _composer.destinationExists(phoneNumber);
	}

	/**
	 * The category is whatever the composer holds; this class neither stores nor sets it.
	 */
	@Override
	public MessageCategory getCategory() throws Exception
	{
		assertComposer();
		
		return _composer.getCategory();
	}
}
