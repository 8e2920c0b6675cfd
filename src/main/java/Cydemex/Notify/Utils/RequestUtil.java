/*
 * Translates between DataContentType values and MIME-type labels, and gzips or ungzips text. The
 * same seven label constants serve the validity check and both conversion directions, so all three
 * accept the same labels, ignoring case. compressData gzips the UTF-8 bytes of the text and
 * returns them Base64-encoded through Base64Util. decompressData takes raw gzip bytes, so output
 * from compressData must first be Base64-decoded back to bytes.
 */
package Cydemex.Notify.Utils;

import Cydemex.Notify.Enums.DataContentType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * General utilities class for requests
 *
 */
public class RequestUtil 
{	
	public static final String DEFAULT_TEXT_ENCODING = "UTF-8";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private static final String __DCTL_APPLICATION_XML__ = "application/xml";
	private static final String __DCTL_APPLICATION_GZBIN_XML__ = "application/vnd.cydemex.zbm.gzbin+xml";
	private static final String __DCTL_APPLICATION_JSON__ = "application/json";
	private static final String __DCTL_APPLICATION_GZBIN_JSON__ = "application/vnd.cydemex.zbm.gzbin+json";
	private static final String __DCTL_APPLICATION_URL_ENCODED__ = "application/x-www-form-urlencoded";
	private static final String __DCTL_APPLICATION_GZBIN_URL_ENCODED__ = "application/vnd.cydemex.zbm.gzbin+urlencoded";
	private static final String __DCTL_MULTIPART_FORM_DATA__ = "multipart/form-data";
		
	/**
	 * Check if data content type label is valid for validation purposes.
	 * @param contentTypeLabel
	 * @return
	 * @throws Exception 
	 */
	public static boolean isValidContentTypeLabel(String contentTypeLabel) throws Exception
	{
		// Null or empty input throws rather than returning false. Comparisons ignore case, so
		// "Application/JSON" counts as valid.
		if(contentTypeLabel == null || contentTypeLabel.isEmpty())
		{
			throw new Exception("Invalid content type label for validation.");
		}		
		
		return contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_XML__) || 
			   contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_JSON__) ||
			   contentTypeLabel.equalsIgnoreCase(__DCTL_MULTIPART_FORM_DATA__) ||
			   contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_URL_ENCODED__) ||
			   contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_GZBIN_XML__) ||
			   contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_GZBIN_JSON__) ||
			   contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_GZBIN_URL_ENCODED__);
	}
	
	/**
	 * Get label for data
	 * @param contentType
	 * @return
	 * @throws Exception
	 */
	public static String getDataContentTypeLabel(DataContentType contentType) throws Exception
	{
		// A null contentType makes the switch throw NullPointerException. The default branch
		// covers any enum constant without a label.
		switch(contentType)
		{
		case DCT_XML:
			return __DCTL_APPLICATION_XML__;
			
		case DCT_GZBIN_XML:
			return __DCTL_APPLICATION_GZBIN_XML__;
		
		case DCT_JSON:
			return __DCTL_APPLICATION_JSON__;
			
		case DCT_GZBIN_JSON:
			return __DCTL_APPLICATION_GZBIN_JSON__;
			
		case DCT_WWW_URL_ENCODED:
			return __DCTL_APPLICATION_URL_ENCODED__;
			
		case DCT_GZBIN_WWW_URL_ENCODED:
			return __DCTL_APPLICATION_GZBIN_URL_ENCODED__;
			
		case DCT_MULTIPART_FORM_DATA:
			return __DCTL_MULTIPART_FORM_DATA__;
			
		default:
			throw new Exception("Unknown data content type for label.");
		}
	}
	
	/**
	 * Get data content type from label.
	 * @param contentTypeLabel
	 * @return
	 * @throws Exception 
	 */
	public static DataContentType getDataContentTypeFromLabel(String contentTypeLabel) throws Exception
	{		
		// Unlike isValidContentTypeLabel, a null label here fails with NullPointerException on the
		// first comparison. A label carrying parameters, such as "application/json;
		// charset=UTF-8", matches nothing and throws.
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_XML__))
		{
			return DataContentType.DCT_XML;
		}
		
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_GZBIN_XML__))
		{
			return DataContentType.DCT_GZBIN_XML;
		}
		
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_JSON__))
		{
			return DataContentType.DCT_JSON;
		}
		
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_GZBIN_JSON__))
		{
			return DataContentType.DCT_GZBIN_JSON;
		}
		
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_URL_ENCODED__))
		{
			return DataContentType.DCT_WWW_URL_ENCODED;
		}
		
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_APPLICATION_GZBIN_URL_ENCODED__))
		{
			return DataContentType.DCT_GZBIN_WWW_URL_ENCODED;
		}
		
		if(contentTypeLabel.equalsIgnoreCase(__DCTL_MULTIPART_FORM_DATA__))
		{
			return DataContentType.DCT_MULTIPART_FORM_DATA;
		}
		
		throw new Exception("Unknown label for data content type.");
	}	
	
	public static String compressData(String data) throws Exception
	{
		// Null or empty text throws instead of producing an empty gzip stream.
		if(data == null || data.isEmpty())
		{
			throw new Exception("Empty data for GZip compression.");
		}
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
		
		gzipStream.write(data.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));
		gzipStream.flush();
		// close writes the gzip trailer, so byteStream must not be read before this point or the
		// stream would be incomplete.
		gzipStream.close();
		
		// The result is Base64 text, while decompressData expects the raw bytes rather than this
		// string.
		return Base64Util.encodeBytes(byteStream.toByteArray());
	}

	public static String decompressData(byte[] data) throws Exception
	{
		if(data == null)
		{
			throw new Exception("Invalid reference for decompressing GZip data.");
		}
		
		// The constructor reads the gzip header at once, so data that is not gzip throws here.
		GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(data));
		
		// Decodes as UTF-8, matching the encoding compressData uses.
		BufferedReader br = new BufferedReader(new InputStreamReader(gzipStream, RequestUtil.DEFAULT_TEXT_ENCODING));
		char[] buffer = new char[4096];
		int count;
		String res = "";
		
		// The text is read in blocks, so its line terminators are kept as they are.
		while((count = br.read(buffer)) != -1)
		{
			// A multi-byte UTF-8 character split between two reads is still decoded whole, because
			// the reader keeps its decoder state between calls.
			res += new String(buffer, 0, count);
		}
		
		return res;
	}
}
