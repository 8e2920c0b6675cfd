/*
 * Base for API requests: builds the endpoint URL from class-wide scheme, host and port settings
 * plus a per-request resource, opens a POST HttpURLConnection with content, accept and
 * authorization headers, and after a subclass writes the body, submit reads the status and text
 * reply. The calls go in this order: setRequestResource, initHttpRequest, writing to _httpConn's
 * output stream, then submit. Credentials come either from an attached AuthProfile, which
 * overwrites the fields when headers are built, or from the auth setters. Listeners receive
 * progress percentages and one completion event during submit.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.HTTPCode;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Events.SubmitCompletedEvent;
import Cydemex.Notify.Events.SubmitProgressChangedEvent;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.Base64Util;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class NotifyRequest
{
    /**
     * When set, its values replace the four fields below each time the Authorization header is
     * built.
     */
    AuthProfile _authProfile;    
    AuthModel _authModel;
    String _authLogin;
    String _authPsswd;
    String _authApiKey;
    
    /**
     * getRequestURL appends an s to this when secure connections are on.
     */
    private static String _urlScheme;
    private static final String __TARGET_API_VERSION__;    
    
    /**
     * Half of the progress range: updateRequestSubmitProgress maps write progress into 0..50, and
     * submit caps its starting point at 50.
     */
    private static final int PROGRESS_PERC_SHARE;
    private static final String AUTH_FACTOR_SEPARATOR;
    
    private List<ISubmitCompletedListener> _listeners;
    private List<ISubmitProgressListener> _progressListeners;
    
    /**
     * When true, getAuthData appends " ls" to the Authorization value.
     */
    protected boolean _loadaps;
    protected boolean _isFileUpload = false;
    /**
     * Progress is updated by subclasses while writing and by submit; updateRequestSubmitProgress
     * resets values outside 0..100 to 0 before reporting.
     */
    protected int _progressPercentage;
      
    protected static final String DEF_ENCODING;
    
    /**
     * These host and port settings are static, so every request in the process shares them; _gHost
     * starts null and is only assigned through setHost.
     */
    private static boolean _gSecureConn;
    private static int _gHttpPort;
    private static int _gHttpsPort;
    private static String _gHost = null;
    
    protected DataContentType _contentType;
    private DataContentType _acceptType;
    
    /**
     * Created by initHttpRequest; submit throws while it is still null.
     */
    protected HttpURLConnection _httpConn; 
    protected String _requestResource;
    
    /**
     * Defaults give secure connections on port 443, plain HTTP on 80, and API version 4, which
     * appears as the v4 path segment.
     */
    static
    {
        PROGRESS_PERC_SHARE = 50;
        AUTH_FACTOR_SEPARATOR = "__::";
                
        __TARGET_API_VERSION__ = "4";
        
        DEF_ENCODING = "UTF-8";
        
        _urlScheme = "http";
        _gSecureConn = true;
        _gHttpPort = 80;
        _gHttpsPort = 443;
    }
    
    public NotifyRequest()
    {
        this.initDefaults();
    }
    /**
     * The profile is validated before it is stored, so an unauthenticated profile never reaches
     * _authProfile; a null profile is accepted.
     */
    public NotifyRequest(AuthProfile ap) throws Exception
    {
        this.validateAuthProfile(ap);
        this._authProfile = ap;
        this.initDefaults();
    }
    /**
     * Starts with XML in both directions and the API_KEY model, so setAuthLogin and
     * setAuthPassword refuse calls until setAuthModel switches to PORTAL_PASS.
     */
    private void initDefaults()
    {
        _loadaps = false;
        _contentType = DataContentType.DCT_XML;
        _acceptType = DataContentType.DCT_XML;   
        _authModel = AuthModel.API_KEY;
        _listeners = new ArrayList<ISubmitCompletedListener>();
        _progressListeners = new ArrayList<ISubmitProgressListener>();
        _progressPercentage = 0;
    }
    /**
     * Null passes; only a non-null profile whose authenticated() returns false is rejected.
     */
    protected final void validateAuthProfile(AuthProfile ap) throws Exception
    {
        if (ap != null && ap.authenticated() == false)
            throw new Exception("User profile has not been authenticated.");
    }
    
    public void setAuthProfile(AuthProfile ap) throws Exception
    {
        this.validateAuthProfile(ap);
        this._authProfile = ap;
    }    
    public static void setHost(String host) throws Exception
    {
        // The host is placed as given between the scheme and the port in getRequestURL.
        if (host == null || host.isEmpty())
            throw new Exception("Invalid request host URL.");
        
        NotifyRequest._gHost = host;
    }
    public static void setHttpPort(int port) throws Exception
    {
        // Zero and negative ports are rejected; no upper bound is checked.
        if (port <= 0)
            throw new Exception("Invalid http port number.");
        
        NotifyRequest._gHttpPort = port;
    }
    public static void setHttpsPort(int port) throws Exception
    {
        if (port <= 0)
            throw new Exception("Invalid https port number.");
        
        NotifyRequest._gHttpsPort = port;
    }
    protected void setRequestResource(String res) throws Exception
    {
        if (res == null || res.isEmpty())
            throw new Exception("Invalid reference to request resource.");
        
        this._requestResource = res;
    }
    public void setRequestContentType(DataContentType type) throws Exception
    {
        // Five request body types are accepted; the chosen type also decides which DataWriter
        // createDataWriter returns.
        if (!requestContentTypeSupported(type))
            throw new Exception("Unsupported request content type.");
        
        this._contentType = type;
    }    
    protected void setResponseContentType(DataContentType accept) throws Exception
    {
        if (!responseContentTypeSupported(accept))
            throw new Exception("Unsupported response content type.");
        
        this._acceptType = accept;
    }
    public static boolean requestContentTypeSupported(DataContentType contentType) 
    {
        switch (contentType)
        {
            case DCT_XML:
            case DCT_GZBIN_XML:
            case DCT_WWW_URL_ENCODED:
            case DCT_GZBIN_WWW_URL_ENCODED:
            case DCT_MULTIPART_FORM_DATA:
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Only the two XML forms are accepted for the Accept header; DCT_WWW_URL_ENCODED, for example,
     * is refused here though allowed as a request type.
     */
    public static boolean responseContentTypeSupported(DataContentType contentType) 
    {
        switch (contentType)
        {
            case DCT_XML:
            case DCT_GZBIN_XML:
                return true;
                
            default:
                return false;
        }
    }
    public static void useSecureConnection(boolean secure)
    {
        NotifyRequest._gSecureConn = secure;
    }
    /**
     * Only the port for the chosen scheme changes: useSecureConnection(false, 8080) sets
     * _gHttpPort to 8080 and leaves _gHttpsPort as it was. The flag is set before the port is
     * checked, so a rejected port still switches the scheme.
     */
    public static void useSecureConnection(boolean secure, int port) throws Exception
    {
        NotifyRequest.useSecureConnection(secure);
        if (secure)
        {
            NotifyRequest.setHttpsPort(port);
        } 
        else
        {
            NotifyRequest.setHttpPort(port);
        }
    }
    /**
     * Only a code that HTTPCode maps to OK returns; known errors throw their own message and every
     * other value throws with the code's id.
     */
    private void assertRequestHTTPStatusCode(int code) throws Exception
    {
        HTTPCode hc = HTTPCode.fromInt(code);
        switch (hc)
        {
            case OK:
                return;
                
            case ERROR_BAD_REQUEST:
                throw new Exception("Bad request.");
                
            case ERROR_UNAUTHORIZED:
                 throw new Exception("Unauthorised request.");
                
            case ERROR_FORBIDDEN:
                throw new Exception("Forbidden request.");
                
            case ERROR_NOT_FOUND:
                throw new Exception("Request resource not found.");
                
            case ERROR_METHOD_NOT_ALLOWED:
                throw new Exception("Request method not allowed.");
                
            case ERROR_NOT_ACCEPTABLE:
                throw new Exception("Response content type is not acceptable.");
                
            case ERROR_UNPROCESSABLE:
                throw new Exception("Request could not be processed.");
                
            case ERROR_INTERNAL:
                throw new Exception("Internal server error.");
                        
            default:
                throw new Exception(String.format("Unknown request error <%d>.", hc.getId()));        
        }
    }

    /**
     * The URL is built first, so a missing resource fails before any connection opens; every
     * header is set here because getOutputStream connects, and HttpURLConnection refuses header
     * changes after that.
     */
    protected void initHttpRequest() throws Exception
    {
        URL u = new URL(this.getRequestURL());

        _httpConn = (HttpURLConnection)u.openConnection();
        _httpConn.setUseCaches(false);
        _httpConn.setDoInput(true);
        _httpConn.setDoOutput(true);

        _httpConn.setRequestMethod("POST");
        _httpConn.setRequestProperty("Content-Type", RequestUtil.getDataContentTypeLabel(_contentType));

        _httpConn.setRequestProperty("Accept", RequestUtil.getDataContentTypeLabel(this._acceptType));

        _httpConn.setRequestProperty("Authorization", getAuthData());
    }
    /**
     * Login and password are joined with AUTH_FACTOR_SEPARATOR, turned into UTF-8 bytes and
     * Base64-encoded; login a with password b gives the Base64 of the text a__::b.
     */
    private String generateAuthFactor() throws Exception
    {
        if (_authLogin == null || _authLogin.isEmpty()) 
        {
            throw new Exception("Invalid login for generating auth factor.");
        } 
        else if (_authPsswd == null || _authPsswd.isEmpty()) 
        {
            throw new Exception("Invalid password for generating auth factor.");
        }
        
        String factor = String.format("%s%s%s",
                _authLogin,
                NotifyRequest.AUTH_FACTOR_SEPARATOR,
                _authPsswd
                );
        return Base64Util.encodeBytes(factor.getBytes(DEF_ENCODING));
    }
    /**
     * Profile values are pulled first so validateAuth sees them; the result is "key " plus the API
     * key or "factor " plus the encoded factor, followed by " ls" when _loadaps is true.
     */
    private String getAuthData() throws Exception
    {
        if (_authProfile != null)
            pullAuthInfoFromProfile();

        validateAuth();

        String authData;
        switch (this._authModel) 
        {
            case API_KEY:
                authData = String.format("%s %s", "key", _authApiKey);
                break;
                    
            case PORTAL_PASS:
                authData = String.format("%s %s", "factor", this.generateAuthFactor());
                break;

            default:
                // Reached for any non-null model other than these two; validateAuth does not check
                // other models, so they fail here.
                throw new Exception("Unknown request authentication model.");
        }

        return String.format("%s%s", authData, (_loadaps ? " ls" : ""));
    }
    private void notifyRequestSubmitProgress(int perc)
    {
        this.fireRequestSubmitProgressEvent(perc);
    }
    private void notifyRequestSubmitComplete()
    {
        this.fireRequestSubmitCompletedEvent();
    }

    /**
     * Synchronized with the add and remove methods, so the list cannot change while it is walked;
     * listeners run on the thread calling submit, in the order they were added.
     */
    private synchronized void fireRequestSubmitProgressEvent(int perc)
    {
        SubmitProgressChangedEvent spe = new SubmitProgressChangedEvent(this, perc);
        Iterator<ISubmitProgressListener> it = _progressListeners.iterator();
        while (it.hasNext())
        {
            it.next().submitProgressChanged(spe);
        }
    }
    public synchronized void addSubmitProgressListener(ISubmitProgressListener spl) throws Exception
    {
        if (spl == null)
            throw new Exception("Invalid event listener for request submission progress.");

        _progressListeners.add(spl);
    }
    public synchronized void removeSubmitProgressListener(ISubmitProgressListener spl)
    {
        _progressListeners.remove(spl);
    }
    private synchronized void fireRequestSubmitCompletedEvent()
    {
        SubmitCompletedEvent sce = new SubmitCompletedEvent(this);
        Iterator<ISubmitCompletedListener> it = _listeners.iterator();
        while (it.hasNext())
        {
            it.next().submitCompleted(sce);
        }
    }
    public synchronized void addSubmitCompletedListener(ISubmitCompletedListener scl) throws Exception
    {
        if (scl == null)
            throw new Exception("Invalid event listener for request completion.");

        _listeners.add(scl);
    }
    public synchronized void removeSubmitCompletedListener(ISubmitCompletedListener scl)
    {
        _listeners.remove(scl);
    }
    private void pullAuthInfoFromProfile() throws Exception 
    {
        // Replaces whatever the setters stored, so setter values are ignored whenever a profile is
        // attached.
        _authModel = _authProfile.getAuthModel();
        _authLogin = _authProfile.getAuthLogin();
        _authPsswd = _authProfile.getAuthPassword();
        _authApiKey = _authProfile.getAuthApiKey();
    }
    /**
     * Models other than PORTAL_PASS and API_KEY pass this method unchecked.
     */
    private void validateAuth() throws Exception 
    {
        if (_authModel == AuthModel.PORTAL_PASS) 
        {
            if (_authLogin == null || _authLogin.isEmpty() ||
                _authPsswd == null || _authPsswd.isEmpty())
            {
                throw new Exception("Missing account login and or password for authentication.");
            }
        } 
        else if(_authModel == AuthModel.API_KEY)
        {
            if (_authApiKey == null || _authApiKey.isEmpty())
            {
                throw new Exception("Missing or invalid API key for authentication.");
            }
        }
    }
    protected String getRequestURL() throws Exception 
    {
        if(_requestResource == null || _requestResource.isEmpty())
        {
            throw new Exception("Invalid reference to request resource.");
        }

        String urlScheme = _urlScheme + ((NotifyRequest._gSecureConn)?"s":"");
        int connPort = (_gSecureConn)?_gHttpsPort:_gHttpPort;

        return String.format("%s://%s:%d/v%s/%s",
                urlScheme,
                _gHost,
                connPort,
                NotifyRequest.__TARGET_API_VERSION__,
                _requestResource);
    }
    /**
     * Maps a subclass's own 0..100 progress into the first half: 80 becomes 80 * 50 / 100 = 40.
     */
    protected void updateRequestSubmitProgress()
    {
        if (_progressPercentage < 0 || _progressPercentage > 100)
        {
            _progressPercentage = 0;
        }

        int adjustedProgress = _progressPercentage * (100 - PROGRESS_PERC_SHARE) / 100;
        this.notifyRequestSubmitProgress(adjustedProgress);
    }
    protected DataWriter createDataWriter() throws Exception
    {
        return DataWriter.create(_contentType);
    }
    public APIResponse submit() throws Exception 
    {
        try 
        {    
            if(_httpConn == null)
            {
                throw new Exception("HTTP connection has not been initialised.");
            }

            // Traced from 0: rem is 100 and the reported steps are 20, 80, then 100. From anything
            // above 50 the cap gives 50, rem 50, and steps 60, 90, 100.
            if (_progressPercentage > (100 - PROGRESS_PERC_SHARE))
                _progressPercentage = (100 - PROGRESS_PERC_SHARE);

            int remPercentage = 100 - _progressPercentage;
            _progressPercentage += (remPercentage * 20) / 100;
            this.notifyRequestSubmitProgress(_progressPercentage);
            _progressPercentage += (remPercentage * 60) / 100;
            this.notifyRequestSubmitProgress(_progressPercentage);

            // Completion is reported before the status is checked, so listeners see 100 and the
            // completion event even when an error status then throws.
            int httpCode = _httpConn.getResponseCode();
            _progressPercentage = 100;
            this.notifyRequestSubmitProgress(_progressPercentage);
            this.notifyRequestSubmitComplete();

            assertRequestHTTPStatusCode(httpCode);
            
            String responseContentType = _httpConn.getContentType();
            // readLine drops line breaks, so a multi-line body is joined into one string without
            // them.
            BufferedReader br = new BufferedReader(new InputStreamReader(_httpConn.getInputStream(), DEF_ENCODING));

            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = br.readLine()) != null) 
            {
                    response.append(inputLine);
            }
            br.close();
            
            // APIResponse.create receives the status code, content type and body in that order.
            return APIResponse.create(new Object[] { httpCode, responseContentType, response.toString() });
        } 
        catch (Exception ex)
        {
            throw ex;
        }        
    }
    
    //auth properties
    /**
     * Sets the authentication model to be used for the request
     * @param model Authentication model
     */
    public void setAuthModel(AuthModel model) 
    {
        this._authModel = model;
    }
    /**
     * Sets the account login name
     * @param login Account login name
     * @throws Exception 
     */
    public void setAuthLogin(String login) throws Exception 
    {
        if (login == null || login.isEmpty()) 
        {
            throw new Exception("Missing or invalid account login.");
        }
        
        // The model must already be PORTAL_PASS; with the default API_KEY this throws, so
        // setAuthModel has to be called first.
        if (this._authModel != AuthModel.PORTAL_PASS)
        {
            throw new Exception("Invalid call for setting account login.");
        }
        
        this._authLogin = login;
    }
    /**
     * Sets the account password
     * @param psswd Account password
     * @throws Exception 
     */
    public void setAuthPassword(String psswd) throws Exception 
    {
        if (psswd == null ||  psswd.isEmpty())
        {
            throw new Exception("Missing or invalid account password.");
        }
        if (this._authModel != AuthModel.PORTAL_PASS)
        {
            throw new Exception("Invalid call for setting account password.");
        }
        
        this._authPsswd = psswd;
    }
    /**
     * Sets the account API key
     * @param mKey Account API key
     */
    public void setAuthApiKey(String mKey) 
    {       
        // No check here; a null or empty key is caught by validateAuth when the headers are built,
        // unless a profile supplies another one.
        this._authApiKey = mKey;
    }
}
