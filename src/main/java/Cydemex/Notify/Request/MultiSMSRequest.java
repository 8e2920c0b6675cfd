/*
 * Collects several SMS composers and posts them together in one request to the SMS resource.
 * Messages come from createMessage or elsewhere and are added with addMessage, which accepts only
 * the SMS category. submit then sets the resource and response type, opens the connection, writes
 * every message into its body through a DataWriter, and wraps the parent's reply in a
 * MessageResponse.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.util.ArrayList;
import java.util.List;

public class MultiSMSRequest extends NotifyRequest
{
    /**
     * Messages are kept in the order added, duplicates included; both constructors create the
     * list, so it is never null.
     */
    private List<SMSComposer> _messages;   
    
    public MultiSMSRequest()
    {
        this.init();
    }
    public MultiSMSRequest(AuthProfile p) throws Exception
    {
        super(p);
        this.init();
    }
    private void init()
    {       
        _messages = new ArrayList<SMSComposer>();
    }
    
    public void addMessage(SMSComposer tmc) throws Exception
    {
        if (tmc == null)
            throw new Exception("Invalid reference to message object.");

        this.assertMessageCategory(tmc);
        _messages.add(tmc);
    }
    private void assertMessageCategory(SMSComposer tmc) throws Exception
    {
        if (tmc.getCategory() != MessageCategory.MC_SMS)
            throw new Exception("Multi-messages are allowed only for SMS message category.");
    }
    /**
     * Returns a composer bound to this request's profile when one is set, but does not store it;
     * the caller still has to pass it to addMessage.
     */
    public SMSComposer createMessage() throws Exception
    {
        if (_authProfile != null)
            return new SMSComposer(_authProfile);
        else
            return new SMSComposer();
    }
    
    @Override
    public APIResponse submit() throws Exception 
    {
        if (_messages == null || _messages.isEmpty())
            throw new Exception("There are no messages to bu submitted.");
        
        // The resource has to be set before initHttpRequest, which builds the URL from it, and the
        // headers are set there before getOutputStream opens the connection.
        this.setRequestResource(SMSRequest.getBaseResource());
        this.setResponseContentType(DataContentType.DCT_GZBIN_XML);
        this.initHttpRequest();
        
        DataWriter dw = this.createDataWriter();
        dw.writeSMSRequest(_messages, _httpConn.getOutputStream());        
        
        APIResponse apiResp = super.submit();
        return MessageResponse.create(apiResp);
    }
}
