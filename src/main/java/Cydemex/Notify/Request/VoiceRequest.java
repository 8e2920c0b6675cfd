package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Build.Writer.MultiPartDataWriter;
import Cydemex.Notify.Compose.IVoiceComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.RequestUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a single voice message. Every IVoiceComposer method delegates to _composer, cast to
 * VoiceComposer on each call.
 */
public class VoiceRequest extends MessageRequest implements IVoiceComposer{
    //API request resource (string).
    private static final String _baseResource = "message/voice/send";

    /**class constructor*/
    public VoiceRequest(){
        super();
        // _composer must hold a VoiceComposer. Every delegating method and submit() cast it, so
        // any other type throws ClassCastException.
        _composer = new VoiceComposer();
    }

    /**
     * Class constructor
     * @param ap (AuthProfile) Authentication profile to be used for the request.
     * @throws Exception
     */
    public VoiceRequest(AuthProfile ap) throws Exception{
        super(ap);
        _composer = new VoiceComposer(ap);
    }
    
    /**
     * Submits the request to the Cydemex Notify API service.
     * @return An APIResponse object.
     * @throws Exception 
     */
    @Override
    public APIResponse submit() throws Exception{
            // Validation runs before the resource, content type or connection is touched, so a
            // failed check throws before any HTTP work.
            this.validate();

            //set the request resource.
            this.setRequestResource(_baseResource);

            //a voice message file include in submission?
            if(((VoiceComposer)this._composer).isOfflineVoice())
                this.setRequestContentType(DataContentType.DCT_MULTIPART_FORM_DATA);

            //initialize the HTTP request and write data to the output stream.
            this.initHttpRequest();
            List<VoiceComposer> msgsList = new ArrayList<VoiceComposer>();
            msgsList.add((VoiceComposer)this._composer);
            // The writer is chosen from _contentType. The multipart switch above therefore has to
            // happen first, or the cast to MultiPartDataWriter below fails.
            DataWriter dw = DataWriter.create(this._contentType);

            // The boundary comes from the writer that produces the body, so the header names the
            // same boundary the parts are written with. It is set before the body opens the
            // connection.
            if(this._contentType.equals(DataContentType.DCT_MULTIPART_FORM_DATA)){
                String boundary = ((MultiPartDataWriter)dw).getDataBoundary();
                _httpConn.setRequestProperty("Content-Type", String.format("%s; boundary=%s",
                        RequestUtil.getDataContentTypeLabel(DataContentType.DCT_MULTIPART_FORM_DATA), boundary));
            }

            // The writer takes a list, so a single request is sent as a one-element list.
            dw.writeVoiceRequest(msgsList, _httpConn.getOutputStream());

            //submit the request and get the response.
            APIResponse apiResp = super.submit();
            // The generic response is re-wrapped so callers receive the message reports. The
            // declared return type stays APIResponse.
            return MessageResponse.create(apiResp);
    }

    /**
     * Validates the current voice message request.
     * @throws Exception 
     */
    @Override
    protected void validate() throws Exception{
        super.validate();
    }

    /**
     * Submits a specified voice message using the specified authentication profile.
     * @param vm (VoiceComposer) a voice message encapsulated in an composer object.
     * @param ap (AuthProfile) Authentication profile to be used for the request.
     * @return An APIResponse object.
     * @throws Exception
     */
    public static APIResponse submitComposer(VoiceComposer vm, AuthProfile ap) throws Exception{
        return submitComposer(vm, ap, null, null);
    }

    /**
     * Submits a specified voice message using the specified authentication profile.
     * @param vm (VoiceComposer) a voice message encapsulated in an composer object.
     * @param ap (AuthProfile) Authentication profile to be used for the request.
     * @param spl (ISubmitProgressListener) Interface reference for handling request submission progress event.
     * @param scl (ISubmitCompletedListener) Interface reference for handling request submitted event.
     * @return An APIResponse object.
     * @throws Exception
     */
    public static APIResponse submitComposer(VoiceComposer vm, AuthProfile ap, ISubmitProgressListener spl,
            ISubmitCompletedListener scl) throws Exception{

        // The profile must be non-null and already authenticated. Any auth model other than
        // API_KEY is sent as login and password.
        if(ap == null)
            throw new Exception("Invalid reference to authentication profile for request.");
        if(!ap.authenticated())
            throw new Exception("Authentication profile has not been validated for request.");

        if(ap.getAuthModel() == AuthModel.API_KEY)
            return submitComposer(vm, ap.getAuthApiKey(), spl, scl);
        else
            return submitComposer(vm, ap.getAuthLogin(), ap.getAuthPassword(), spl, scl);
    }

    /**
     * Submits a specified voice message using the specified API key.
     * @param vm (VoiceComposer) a voice message encapsulated in an composer object.
     * @param apiKey (String) API key to be used for the request.
     * @return An APIResponse object.
     * @throws Exception
     */
    public static APIResponse submitComposer(VoiceComposer vm, String apiKey) throws Exception{
        return submitComposer(vm, apiKey, null, null);
    }


    /**
     * Submits a specified voice message using the specified API key.
     * @param vc (VoiceComposer) a voice message encapsulated in an composer object.
     * @param apiKey (String) API key to be used for the request.
     * @return An APIResponse object.
     * @throws Exception
     */
    public static APIResponse submitComposer(VoiceComposer vc, String apiKey,
            ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception{

        // This overload can be called directly, so it checks its own arguments before any request
        // object is created.
        if(vc == null)
            throw new Exception("Invalid reference to message object for request.");

        if(apiKey == null || apiKey.isEmpty())
            throw new Exception("Invalid API key for request.");

        // The composer built by the no-arg constructor is replaced by the caller's object, which
        // is submitted by reference rather than copied.
        VoiceRequest vr = new VoiceRequest();
        vr.setAuthModel(AuthModel.API_KEY);
        vr.setAuthApiKey(apiKey);
        vr._composer = vc;

        return vr.submit(spl, scl);
    }

    /**
     * Submits a specified voice message using the specified service account user credentials.
     * @param vm (VoiceComposer) a voice message encapsulated in an composer object.
     * @param plogin (String) Service account login associated with the request.
     * @param ppass (String) Service account password associated with the request.
     * @return An APIResponse object.
     * @throws Exception
     */
    public static APIResponse submitComposer(VoiceComposer vm, String plogin, String ppass) throws Exception{
        return submitComposer(vm, plogin, ppass, null, null);
    }


    /**
     * Submits a specified voice message using the specified service account user credentials.
     * @param vm (VoiceComposer) a voice message encapsulated in an composer object.
     * @param plogin (String) Service account login associated with the request.
     * @param ppass (String) Service account password associated with the request.
     * @return An APIResponse object.
     * @throws Exception
     */
    public static APIResponse submitComposer(VoiceComposer vm, String plogin, String ppass,
            ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception{

        // Same checks as the API-key overload. Empty strings are rejected as well as null.
        if(vm == null)
            throw new Exception("Invalid reference to message object for request.");
        if(plogin == null || plogin.isEmpty())
            throw new Exception("Invalid account login for request.");
        if(ppass == null || ppass.isEmpty())
            throw new Exception("Invalid account password for request.");

        VoiceRequest vr = new VoiceRequest();
        // Login and password are sent under the PORTAL_PASS model.
        vr.setAuthModel(AuthModel.PORTAL_PASS);
        vr.setAuthLogin(plogin);
        vr.setAuthPassword(ppass);
        vr._composer = vm;
        return vr.submit(spl, scl);
    }

    @Override
    public List<String> loadTemplates() throws Exception{
        // Returns null, not an empty list. Callers must handle null.
        return null;
    }

    @Override
    public void setTemplateReference(String ref) throws Exception{
        // Every delegating method asserts the composer first and then casts it to VoiceComposer.
        this.assertComposer();
        ((VoiceComposer)this._composer).setTemplateReference(ref);
    }

    @Override
    public void setOfflineVoice(String fileName) throws Exception{
        this.assertComposer();
        ((VoiceComposer)this._composer).setOfflineVoice(fileName);
    }

    @Override
    public void setOfflineVoice(String fileName, String tplRef) throws Exception{
        this.assertComposer();
        ((VoiceComposer)this._composer).setOfflineVoice(fileName, tplRef);
    }

    @Override
    public String getTemplateReference() throws Exception{
        this.assertComposer();
        return ((VoiceComposer)this._composer).getTemplateReference();
    }

    @Override
    public String getOfflineVoice() throws Exception{
        this.assertComposer();
        return ((VoiceComposer)this._composer).getOfflineVoice();
    }

    @Override
    public boolean isOfflineVoice() throws Exception{
        this.assertComposer();
        return ((VoiceComposer)this._composer).isOfflineVoice();
    }
}
