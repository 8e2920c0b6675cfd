/*
 * Turns a raw service reply into a parsed response object. create takes the HTTP status, a content
 * type label and the body text, Base64-decodes and decompresses the body when the label names a
 * gzip type, then hands it to initResponse. That step checks the body against the response
 * envelope pattern, stores the status, pulls the handshake id and the data element out with a
 * streaming XML reader, and throws a RequestException for any handshake other than OK. The
 * protected fields are the state shared with subclasses, which in this document copy them out of a
 * finished APIResponse and then parse the data fragment themselves.
 */
package Cydemex.Notify.Response;

import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Request.RequestException;
import Cydemex.Notify.Utils.Base64Util;
import Cydemex.Notify.Utils.RequestUtil;
import Cydemex.Notify.Utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Response container class that holds response data from the Cydemex Notify API service. In most
 * cases this would be parsed into a specific response container class.
 */
public class APIResponse {
    /**
     * Stays 0 until initResponse stores the parsed status; the subclasses in this document copy it
     * through getHttpStatusCode.
     */
    protected int _httpStatusCode = 0;
    /**
     * Replaced only when a data element is read; otherwise stays an empty string, which
     * MessageResponse.create treats as a reply with no reports.
     */
    protected String _dataFragment = "";
    /**
     * Set by extractData from the first id element after handshake; remains null if none is read.
     */
    protected RequestHandshake _requestHandShake;

    //response data pattern.
    private static final String _responsePattern = "<response><handshake>.+<\\/handshake>" +
                "(<data>(.*)<\\/data>)?<\\/response>";

    /**Class constructor*/
    protected APIResponse(){ }

    /**
     * Creates an APIResponse object from specified response parameters.
     * @param params (Object[]) Parameters to be used for creation.
     * @return An APIResponse object.
     */
    public static APIResponse create(Object[] params) throws Exception{
        // params must hold at least three entries in this order: status code (anything whose text
        // parses as an int), content type label and body text. A missing or null entry or a
        // non-numeric status throws before any parsing.
        int statusCode = Integer.parseInt(params[0].toString());
        String contentTypeLabel = params[1].toString();
        String responseData = params[2].toString();

        // The label is checked first so getDataContentTypeFromLabel is only given a label
        // RequestUtil recognises.
        if(!RequestUtil.isValidContentTypeLabel(contentTypeLabel))
            throw new Exception("Unknown response content type label.");
        DataContentType contentType = RequestUtil.getDataContentTypeFromLabel(contentTypeLabel);

        //gzip compressed data was received and the response must be extracted.
        if(contentType == DataContentType.DCT_GZBIN_XML || contentType == DataContentType.DCT_GZBIN_JSON ||
                contentType == DataContentType.DCT_GZBIN_WWW_URL_ENCODED){
            
            // For the three gzip types the body arrives as Base64 text of compressed bytes, so it
            // is decoded and then decompressed back into the response string; a null decode result
            // is reported as invalid data.
            byte[] respBytes = Base64Util.decode(responseData);
            if(respBytes != null){
                responseData = RequestUtil.decompressData(respBytes);
            }
            else throw new Exception("Invalid response data for submitted request.");
        }

        APIResponse ar = new APIResponse();
        // initResponse throws on any parse or handshake failure, so a half-filled object never
        // leaves create.
        ar.initResponse(statusCode, responseData);
        return ar;
    }

    /**
     * Initializes the APIResponse.
     * @param httpCode (int) The HTTP status code of the response.
     * @param responseStr (String) The response string to be initialized in the object.
     * @throws Exception
     */
    private void initResponse(int httpCode, String responseStr) throws Exception{
        
        //response data does not match the response data pattern.
        if(!isValidAPIResponse(responseStr))
            throw new Exception("Uknown response data was received from the server.");
            
        // The status is stored before parsing, but if extraction or the handshake check throws,
        // the object is discarded along with it.
        this._httpStatusCode = httpCode;
        extractData(responseStr);
        // Must run after extractData, since it reads the handshake that extraction sets.
        assertRequestHandShake();
    }

    /**
     * Determines whether the specified response string matches the Cydemex Notify API response.
     * @param responseStr The response string to be evaluated.
     * @return A boolean value that indicates whether the specified response string matches 
     * the Cydemex Notify API response.
     */
    private boolean isValidAPIResponse(String responseStr){
        // DOTALL lets .+ and .* span line breaks, so a reply spread over several lines still
        // matches.
        Pattern p = Pattern.compile(_responsePattern, Pattern.DOTALL);
        Matcher m = p.matcher(responseStr);
        // find, not matches, accepts the envelope anywhere in the string: text before <response>
        // or after </response> passes. The data group is optional, so a reply with only a
        // handshake also passes.
        if(m.find())
            return true;
            
        return false;
    }

    /**
     * Extracts and initializes the data fragment in the response string.
     * @param responseStr (String) The response string.
     * @throws Exception
     */
    private void extractData(String responseStr) throws Exception{
        
        //extract the data fragment from the response string.
        Pattern p = Pattern.compile(_responsePattern, Pattern.DOTALL);
        Matcher m = p.matcher(responseStr);
        String responseXml = null;
        // group() returns only the matched envelope, so any text around it never reaches the XML
        // reader.
        if(m.find()) responseXml = m.group();
        
        if(responseXml == null)
            throw new Exception("No response data pattern was matched.");

        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	// The envelope is turned into bytes in the library's default text encoding and read back
	// through a StAX stream reader.
	InputStream is = new ByteArrayInputStream(responseXml.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));
	XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(is);
        
        //process the extracted response data.
        int eventType;
	// Only start elements matter here; each is checked for handshake and then for data.
	while(xmlReader.hasNext()){
            eventType = xmlReader.next();

            switch(eventType){
                case XMLStreamConstants.START_ELEMENT:
                    // On handshake, the inner loop scans forward to the first id start element,
                    // which need not be a direct child, parses its text as an int and maps it
                    // through RequestHandshake.fromInt; a non-numeric id throws
                    // NumberFormatException.
                    if(xmlReader.getLocalName().equalsIgnoreCase("handshake")){
                        boolean handShakeFound;
                        // If no id element follows, this loop reads to the end of the stream, the
                        // outer loop then ends too, and neither the handshake nor the data
                        // fragment is set.
                        while(xmlReader.hasNext()){
                            eventType = xmlReader.next();
                            handShakeFound = false;

                            switch(eventType){
                                case XMLStreamConstants.START_ELEMENT:
                                    if(xmlReader.getLocalName().equalsIgnoreCase("id")){
                                        this._requestHandShake = RequestHandshake.fromInt(Integer.parseInt(
                                        xmlReader.getElementText()));
                                        // getElementText leaves the reader on the id end element,
                                        // so the outer loop resumes from there.
                                        handShakeFound = true;
                                    }
                                    break;
                            }

                            // The break inside the switch only leaves the switch, so this flag is
                            // what ends the inner while.
                            if(handShakeFound) break;
                        }
                    }

                    // After the handshake branch the reader sits on the id end element, whose name
                    // is id, so this only fires on a data start element. MessageResponse later
                    // expects the stored fragment to begin with <data> and end with </data>.
                    if(xmlReader.getLocalName().equalsIgnoreCase("data"))
                        this._dataFragment = XMLUtil.readNodeOuterXML(xmlReader, "data");
                    break;
            }
        }
    }

    /**
     * Asserts the response request handshake identifier (integer). If any request handshake failure, 
     * a corresponding exception is thrown as a <i>RequestException</i> object.
     * @throws Exception 
     */
    private void assertRequestHandShake() throws Exception{

        // Anything other than HSHK_OK throws, and the handshake value is passed to
        // RequestException along with the message, so callers get both.
        if(_requestHandShake != RequestHandshake.HSHK_OK){
            // Each case appends its own detail; for HSHK_ERR_BAD_REQUEST the message is "Request
            // handshake failure! Bad request."
            String errStr = "Request handshake failure!";

            // Every case throws, so no case falls through to the next one.
            switch(_requestHandShake){
                case HSHK_ERR_RH_CONTENT_TYPE:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "request content type."), _requestHandShake);

                case HSHK_ERR_RH_HTTP_ACCEPT:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "response content type."), _requestHandShake);

                case HSHK_ERR_UA_AUTH:
                    throw new RequestException(String.format("%s %s", errStr, "User " +
                            "authentication failed."), _requestHandShake);

                case HSHK_ERR_UA_MODEL:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "authentication model."), _requestHandShake);

                case HSHK_ERR_UA_PID:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "authentication PID."), _requestHandShake);

                case HSHK_ERR_UA_API_NO_ACCESS:
                    throw new RequestException(String.format("%s %s", errStr, "API access is " +
                            "disabled in your account."), _requestHandShake);

                case HSHK_ERR_UA_API_NO_PPASS:
                    throw new RequestException(String.format("%s %s", errStr, "Portal " +
                            "authentication factor is disabled over API calls."), _requestHandShake);

                case HSHK_ERR_DATA:
                    throw new RequestException(String.format("%s %s", errStr, "Missing request " +
                            "data."), _requestHandShake);

                case HSHK_ERR_BAD_REQUEST:
                    throw new RequestException(String.format("%s %s", errStr, "Bad request."),
                            _requestHandShake);

                case HSHK_ERR_INTERNAL:
                    throw new RequestException(String.format("%s %s", errStr, "Internal server " +
                        "error."), _requestHandShake);

                case HSHK_ERR_ACCESS_DENIED:
                    throw new RequestException(String.format("%s %s", errStr, "Access denied for " +
                            "request."), _requestHandShake);

                case HSHK_ERR_API_RETIRED:
                    throw new RequestException(String.format("%s %s", errStr, "The API version for " +
                            "the request has been retired."), _requestHandShake);

                case HSHK_ERR_SERVICE:
                    throw new RequestException(String.format("%s %s", errStr, "Service request not " +
                            "granted."), _requestHandShake);

                case HSHK_ERR_ACCT_INACTIVE:
                    throw new RequestException(String.format("%s %s", errStr, "Account is currently " +
                            "inactive."), _requestHandShake);

                case HSHK_ERR_ACCT_SUSPENDED:
                    throw new RequestException(String.format("%s %s", errStr, "Account is currently " +
                            "suspended."), _requestHandShake);

                case HSHK_ERR_IDEMPOTENCY_KEY:
                    throw new RequestException(String.format("%s %s", errStr, "Invalid request " +
                            "idempotency key."), _requestHandShake);

                case HSHK_ERR_API_VERSION:
                    throw new RequestException(String.format("%s %s", errStr, "Invalid request " +
                            "API version."), _requestHandShake);

                case HSHK_ERR_SM_PROCESSED:
                    throw new RequestException(String.format("%s %s", errStr, "The scheduled " +
                            "message is already processed."), _requestHandShake);

                case HSHK_ERR_SM_CANCELLED:
                    throw new RequestException(String.format("%s %s", errStr, "The scheduled " +
                            "message was cancelled."), _requestHandShake);

                case HSHK_ERR_SM_NOT_SCHEDULED:
                    throw new RequestException(String.format("%s %s", errStr, "The specified " +
                            "message was not scheduled."), _requestHandShake);

                case HSHK_ERR_SM_REFERENCE_ID:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or " +
                            "invalid message reference identifier."), _requestHandShake);

                case HSHK_ERR_SM_MESSAGE_ID:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or " +
                            "invalid destination message identifier."), _requestHandShake);

                case HSHK_ERR_SM_CATEGORY:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or " +
                            "invalid scheduled messages category."), _requestHandShake);

                case HSHK_ERR_SM_DATETIME:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or " +
                            "invalid date and time filters for loading scheduled messages."),
                            _requestHandShake);

                case HSHK_ERR_SM_UTC_OFFSET:
                    throw new RequestException(String.format("%s %s", errStr, "Invalid UTC offset " +
                            "for message schedule time."), _requestHandShake);

                case HSHK_ERR_MR_REFERENCE_ID:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                        "message reference identifier for request."), _requestHandShake);

                case HSHK_ERR_MR_DESTINATIONS:
                    throw new RequestException(String.format("%s %s", errStr, "Invalid message " +
                            "destinations parameter."), _requestHandShake);

                case HSHK_ERR_MR_PARAMETER:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "request parameter."), _requestHandShake);

                case HSHK_ERR_MR_QUERY_TIME:
                    throw new RequestException(String.format("%s %s", errStr, "Message request " +
                            "time."), _requestHandShake);

                case HSHK_ERR_MR_VOICE_FILE:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "voice message file."), _requestHandShake);

                case HSHK_ERR_MR_VOICE_SIZE:
                    throw new RequestException(String.format("%s %s", errStr, "Voice message file " +
                            "size limit exceeded."), _requestHandShake);

                case HSHK_ERR_MR_STATUS_FILTER:
                    throw new RequestException(String.format("%s %s", errStr, "Missing or invalid " +
                            "message status filter."), _requestHandShake);
                        
                // Handshake values without a case of their own still throw, with a generic detail
                // text.
                default:
                    throw new RequestException(String.format("%s %s", errStr, "Unknown request " +
                            "handshake error."), _requestHandShake);
            }
        }
    }

    /**
     * Gets the data fragment of the response.
     * @return (String) The data fragment string.
     */
    public String getDataFragment(){
        // MessageResponse and CreditBalanceResponse set this to null after parsing a fragment, so
        // on those objects it is not the raw text.
        return this._dataFragment;
    }

    /**
     * Gets the HTTP status code of the response.
     * @return (int) The HTTP status code of the response.
     */
    public int getHttpStatusCode(){
        // create never checks the status range; a reply with any status succeeds as long as its
        // handshake is OK.
        return this._httpStatusCode;
    }

    /**
     * Gets the request handshake identifier in the response.
     * @return (RequestHandshake) The request handshake identifier.
     */
    public RequestHandshake getRequestHandShake(){
            // On an object returned by create this is always HSHK_OK, since every other value
            // throws first.
            return _requestHandShake;
    }
}
