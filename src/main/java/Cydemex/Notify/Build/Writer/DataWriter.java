package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This is the base class for all data writer classes.
 */
public abstract class DataWriter implements IDataWriter
{
    // member variables holding authentication data
    protected AuthModel _authModel;
    protected String    _authApiKey;
    protected String    _authLogin;
    protected String    _authPassword;
    protected boolean   _authLoadAPS;

    // abstract method for writing message scheduling data
    protected abstract void writeScheduleInfoData(Date dateTime, String utcOffset, Object store) throws Exception;

    // abstract method for writing message delivery notification data
    protected abstract void writeNotifyInfoData(String url, DataContentType contentType, Object store) throws Exception;

    // abstract method for writing message destinations
    protected abstract void writeDestinations(Composer mc, Object store) throws Exception;

    // abstract method for writing common properties of the different message types
    protected abstract void writeCommonMessageProperties(Composer mc, Object store) throws Exception;

    /**
     * Creates a new instance of the <code>DataWriter</code> object.
     * @param contentType The request data content type.
     * @return The newly created <code>DataWriter</code> instance.
     * @throws Exception
     */
    public static DataWriter create(DataContentType contentType) throws Exception
    {
        // A null type is rejected here because switching on a null enum would throw a
        // NullPointerException instead.
        if( null == contentType )
            throw new Exception("Invalid or unsupported content type for initialising request data writer.");
        
        switch(contentType)
        {
            // Each compressed variant gets the same writer as its plain form, and DCT_JSON falls
            // to the default branch and throws. Only the XML, URL-encoded and multi-part families
            // have a writer.
            case DCT_XML:
            case DCT_GZBIN_XML:
                return new XmlDataWriter();
            case DCT_WWW_URL_ENCODED:
            case DCT_GZBIN_WWW_URL_ENCODED:
                return new UrlEncodedDataWriter();
            case DCT_MULTIPART_FORM_DATA:
                return new MultiPartDataWriter();
            default:
                throw new Exception("Invalid or unsupported content type for initialising request data writer.");
        }
    }

    /**
     * Sets the model of authentication for the Request, i.e. whether using an
     * access API key or an account login.
     *
     * @param model - A reference to the authentication model of type {@linkplain
     * AuthModel} for the Notify request.
     */
    public void setAuthModel(AuthModel model)
    {
        // Null is accepted here, but assertAuthData then rejects it when a request is written.
        _authModel = model;
    }

    /**
     * Sets the API key used to authenticate the Notify request.
     *
     * @param apiKey - The API key to be used when authenticating the request.
     * @throws Exception
     */
    public void setAuthApiKey(String apiKey) throws Exception
    {
        // A null or empty key throws and leaves any earlier key in place.
        if( apiKey != null && !apiKey.isEmpty() )
            _authApiKey = apiKey;
        else
            throw new Exception("Invalid API key for writing authentication data.");
    }

    /**
     * Sets the account Login used to authenticate the Notify request.
     *
     * @param login - The account login to be used when authenticating the
     * request.
     * @throws Exception
     */
    public void setAuthLogin(String login) throws Exception
    {
        if( login != null && !login.isEmpty() )
            _authLogin = login;
        else
            throw new Exception("Invalid login for writing authentication data.");
    }

    /**
     * Sets the account Password used to authenticate the Notify request.
     *
     * @param psswd - The account password to be used when authenticating the
     * request.
     * @throws Exception
     */
    public void setAuthPassword(String psswd) throws Exception
    {
        if( psswd != null && !psswd.isEmpty() )
            _authPassword = psswd;
        else
            throw new Exception("Invalid password for writing authentication data.");
    }

    /**
     * Sets whether Auto-Provisioning Services will load the necessary values
     * from the account portal to use when processing the request.
     *
     * @param load - A <code>true</code> value indicating that APS values should
     * be used otherwise <code>false</code>.
     * @throws Exception
     */
    public void setAuthAPSLoad(boolean load) throws Exception
    {
        _authLoadAPS = load;
    }

    /**
     * Asserts whether data required to authenticate the Notify request has been setup.
     * @throws Exception on error.
     */
    protected void assertAuthData() throws Exception
    {
        // Any model other than these two fails, including null.
        if(_authModel != AuthModel.API_KEY && _authModel != AuthModel.PORTAL_PASS)
            throw new Exception("Authentication model has not been set for writing request.");
        
        // Only the fields for the chosen model are checked. Login and password are ignored under
        // API_KEY, the key is ignored under PORTAL_PASS, and the APS flag is never checked.
        if(_authModel == AuthModel.PORTAL_PASS)
        {
            if( _authLogin == null || _authLogin.isEmpty() )
                throw new Exception("Account login has not been set for writing request.");
            
            if( _authPassword == null || _authPassword.isEmpty() )
                throw new Exception("Account password has not been set for writing request.");
        }
        else
        {
            if( _authApiKey == null || _authApiKey.isEmpty() )
                throw new Exception("API key has not been set for writing request.");
        }
    }

    /**
     * Validates the parameters for scheduling a message to be delivered.
     *
     * @param dateTime A {@link Date} value representing the date-time to
     * schedule the message for delivery.
     * @param utcOffset The time zone UTC offset.
     * @throws Exception on error.
     */
    protected void validateScheduleInfo(Date dateTime, String utcOffset) throws Exception
    {
        if( dateTime == null )
            throw new Exception("Invalid DateTime object for writing message scheduling information.");
        
        // A null or empty offset is allowed and skips the format check.
        if( utcOffset != null && !utcOffset.isEmpty() )
        {
            if( !MessageUtil.isValidTimeZoneUTCOffset(utcOffset) )
                throw new Exception("Invalid time zone UTC offset specifier.");
        }
    }

    /**
     * Validates parameters for setting delivery notification data.
     * @param url The notification URL.
     * @param contentType The delivery notification data format. Only XML and
     * JSON are accepted.
     * @throws Exception on error.
     */
    protected void validateDeliveryNotificationInfo(String url, DataContentType contentType) throws Exception
    {
        if( url == null || url.isEmpty() )
            throw new Exception("Invalid URL for message delivery notifications.");

        // A null type also fails this check, since only XML and JSON pass.
        if( contentType != DataContentType.DCT_XML && contentType != DataContentType.DCT_JSON )
            throw new Exception("Unsupported content type for message delivery notifications.");
    }

    /**
     * Validates parameters for writing scheduled messages load request.
     * @param data Reference to valid arguments object.
     * @throws Exception error
     */
    protected void validateScheduledMessagesLoadData(HashMap<String, Object> data) throws Exception
    {
        // Only the presence of each key is checked here; its value may still be null, and callers
        // must test values before using them.
        if( data == null || data.isEmpty() )
            throw new Exception("Invalid object for writing scheduled messages request data.");

        if( !data.containsKey("category") )
            throw new Exception("Message category parameter has not been set for writing scheduled messages request data.");

        if( !data.containsKey("dateFrom") )
            throw new Exception("Date 'From' parameter has not been set for writing scheduled messages request data.");

        if( !data.containsKey("dateTo") )
            throw new Exception("Date 'To' parameter has not been set for writing scheduled messages request data.");

        if( !data.containsKey("utcOffset") )
            throw new Exception("Time zone UTC offset parameter has not been set for writing scheduled messages request data.");
        
        if( !data.containsKey("templateId") )
            throw new Exception("Template ID specifier has not been set.");
    }

    /**
     * Converts a <code>Date</code> value to a string value.
     *
     * @param dateTime The given date value,
     * @return A string representation of the date value.
     */
    protected String dateTimeToStr(Date dateTime)
    {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // formats in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT);
        return sdf.format(dateTime);
    }

    /**
     * Writes implementation-specific text data to the given stream.
     *
     * @param requestStr The text to be written.
     * @param os Reference to a <code>OutputStream</code> object to write the text
     * to.
     * @throws Exception on error.
     */
    protected void writeRequestData(String requestStr, OutputStream os) throws Exception
    {
        // An empty body is treated as an error rather than written as zero bytes. The stream is
        // neither flushed nor closed here; the caller owns it.
        if( requestStr != null && !requestStr.isEmpty() )
        {
            // All text parts, including multi-part headers, are encoded with the same RequestUtil
            // charset.
            byte[] dataBytes = requestStr.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING);
            os.write(dataBytes);
        }
        else
            throw new Exception("Invalid request data for writing into connection stream.");
    }
}
