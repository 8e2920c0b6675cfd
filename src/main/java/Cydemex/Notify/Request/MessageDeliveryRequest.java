package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;

/**
 * Request for delivery status for a message.
 *
 */
public class MessageDeliveryRequest extends NotifyRequest
{
	private String _templateId;

	/**
	 * Constructor for a MessageDeliveryRequest object.
	 */
	public MessageDeliveryRequest() 
	{

	}

	/**
	 * Constructor for a MessageDeliveryRequest object.
	 * 
	 * @param p Account authentication profile.
	 * @throws Exception
	 */
	public MessageDeliveryRequest(AuthProfile p) throws Exception
	{
		super(p);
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
			throw new Exception("Invalid message identifier for delivery request.");
		
		this._templateId = templateId;
	}

	/**
	 * Submits the message delivery status request.
	 * 
	 * @return The message delivery response.
	 * @throws Exception
	 */
	@Override
	public APIResponse submit() throws Exception
	{
		// Needed because the no-argument constructor leaves the id null. Without this check, an
		// unset id would be passed to the data writer.
		if(this._templateId == null || this._templateId.isEmpty())
			throw new Exception("Message identifier has not been set for delivery status request.");

		this.setRequestResource("report/message/delivery");
		
		// The compressed XML response is always requested here, whatever the request size.
		// DestinationsDeliveryRequest, by contrast, only does so above 10000 ids.
		this.setResponseContentType(DataContentType.DCT_GZBIN_XML);

		this.initHttpRequest();

		DataWriter writer = this.createDataWriter();

		// The body goes to the connection initialised just above, so initHttpRequest must precede
		// this write.
		writer.writeMessageDeliveryRequest(this._templateId, this._httpConn.getOutputStream());

		APIResponse apiResp = super.submit();
		
		return MessageResponse.create(apiResp);
	}
}
