package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a destinations delivery status request.
 *
 */
public class DestinationsDeliveryRequest extends NotifyRequest
{
	/**
	 * Created in both constructors by init, so addMessageId never sees a null list.
	 */
	private List<String> _messageIds;
	
	private String _templateId;

	/**
	 * Constructor for a DestinationsDeliveryRequest object.
	 */
	public DestinationsDeliveryRequest() 
	{
		init();
	}

	/**
	 * Constructor for a DestinationsDeliveryRequest object.
	 * 
	 * @param p Account authentication profile.
	 * @throws Exception
	 */
	public DestinationsDeliveryRequest(AuthProfile p) throws Exception
	{
		super(p);
		
		init();
	}

	private void init()
	{
		this._messageIds = new ArrayList<String>();
	}

	/**
	 * Both a template id and at least one message id are required. Either one missing throws
	 * before any connection is made.
	 */
	private void validate() throws Exception
	{
		if(this._templateId == null || this._templateId.isEmpty())
			throw new Exception("Message template identifier has not been set for destinations delivery request.");
		
		if(this._messageIds == null || this._messageIds.isEmpty())
			throw new Exception("There are no destination identifiers for delivery status request.");
	}

	/**
	 * Submits the destinations delivery status request.
	 * 
	 * @return The message delivery response.
	 * @throws Exception
	 */
	@Override
	public APIResponse submit() throws Exception
	{
		// Validation runs before the resource or connection is set up, so an invalid request never
		// opens a connection.
		this.validate();

		setRequestResource("report/message/delivery/destinations");

		// large requests get a compressed response
		if(this._messageIds.size() > 10000)
			this.setResponseContentType(DataContentType.DCT_GZBIN_XML);

		// The request body is written to _httpConn's output stream, so initHttpRequest must run
		// first.
		this.initHttpRequest();

		DataWriter dw = this.createDataWriter();

		dw.writeDestinationsDeliveryRequest(this._templateId, this._messageIds, this._httpConn.getOutputStream());

		APIResponse apiResp = super.submit();
		
		return MessageResponse.create(apiResp);
	}
	
	/**
	 * Adds a new message identifier to be checked for delivery status for current request.
	 * 
	 * @param messageId Destination delivery message identifier.
	 * @throws Exception
	 */
	public void addMessageId(String messageId) throws Exception
	{
		// Null or empty ids throw. Duplicates are not checked; an id added twice is sent twice.
		if(messageId == null || messageId.isEmpty())
			throw new Exception("Invalid destination identifier for destination delivery request.");
		
		this._messageIds.add(messageId);
	}
	
	/**
	 * Sets the message template identifier.
	 * 
	 * @param templateId Message template identifier.
	 * @throws Exception
	 */
	public void setTemplateId(String templateId) throws Exception
	{
		if(templateId == null || templateId.isEmpty())
			throw new Exception("Invalid message template identifier for destinations delivery request.");
		
		this._templateId = templateId;
	}
	
	/**
	 * Sets the message template identifier.
	 * 
	 * @param reference Message template identifier.
	 * @throws Exception
	 */
	public void setMessageReference(String reference) throws Exception
	{
		setTemplateId(reference);
	}
}
