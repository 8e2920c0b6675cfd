/*
 * Holds two static tables loaded from a settings XML document, message types and time zones, and
 * answers lookups against them, alongside hex encoding of strings, regular-expression helpers and
 * fixed category labels. extractGeneralSettings must run first. Until then, messageTypeToEnum and
 * messageTypeToStr throw, getMessageTypeInfo returns null, and both getters return null. Each
 * message type is a map of text values, and every lookup scans the list in document order, parsing
 * the stored "id" text as an integer before comparing it.
 */
package Cydemex.Notify.Utils;

import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.TextMessageType;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General utility methods
 *
 */
public class MessageUtil 
{	
	private Cipher cipher = null;
	private Key aesKey = null;
	/**
	 * Filled by extractGeneralSettings and null until then. Each entry holds string values under
	 * the keys id, label, singleLen, concatLen and charLen.
	 */
	private static List<HashMap<String, Object>> _messageTypes = null;
	/**
	 * Maps a region name to a list of two-element arrays, each holding the city text and then its
	 * offset attribute. Null until extractGeneralSettings runs.
	 */
	private static HashMap<String, List<String[]>> _timeZones = null;
	
	// Currently performs no initialisation.
	private static void initCrypto() 
	{
	}

	/**
	 * Encode a string.
	 * @param str
	 * @return
	 */
	public static String encodeString(String str)
	{
		initCrypto();
		// Bytes come from the platform default charset, and each byte becomes two lowercase hex
		// digits, so "Hi" gives "4869".
		return toHexString(str.getBytes());
	}
	
	/**
	 * Decode a string.
	 * @param str
	 * @return
	 */
	public static String decodeString(String str)
	{
		return fromHexString(str);
	}
	
	// Convert a byte array to a hex string.
    private static String toHexString(byte[] bytes) 
	{
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < bytes.length; i++) 
    	{
    		// With a byte argument, %02x prints negative values as unsigned, so (byte)-1 gives
    		// "ff".
    		sb.append(String.format("%02x", bytes[i]));
    	}
    	return sb.toString();
    }
    
 // Convert a hex string to a string of characters.
    private static String fromHexString(String hexStr) 
	{
    	StringBuilder sb = new StringBuilder();
    	// Reads two digits at a time and turns each pair into one char with code 0 to 255, so
    	// "4869" gives "Hi". An odd-length string makes substring throw on the last pair, and a
    	// non-hex digit makes parseInt throw.
    	for (int i = 0; i < hexStr.length(); i += 2) 
    	{
    		String s = hexStr.substring(i, i + 2);
    		sb.append((char) Integer.parseInt(s, 16)); 
    	}
    	return sb.toString();
    }    
 
	/**
	 * Check whether string is a numeric sender identifier (MSISDN).
	 * @param sender
	 * @return boolean
	 */
	public static boolean isNumericSender(String sender)
	{		
		// Allows an optional leading plus, then one or more digits and nothing else: "+4479"
		// matches, "44 79" does not.
		return isRegexMatch("^(\\+)?\\d+$", sender);		
	}	
	
	/**
	 * Check if string matches given regular expression.	
	 * @param pattern
	 * @param str
	 * @return boolean
	 */
	public static boolean isRegexMatch(String pattern, String str)
	{			
		return isRegexMatch(pattern, str, false);
	}
	
	/**
	 * DOTALL lets '.' also match line terminators. find() succeeds on a match anywhere in str, so
	 * a caller needing a whole-string match must anchor the pattern with ^ and $.
	 */
	public static boolean isRegexMatch(String pattern, String str, boolean ignoreLineSeparators)
	{
		Pattern pat;
		
		if(ignoreLineSeparators)
		{
			pat = Pattern.compile(pattern, Pattern.DOTALL);
		}
		else
		{
			pat = Pattern.compile(pattern);
		}
		
		Matcher mat = pat.matcher(str);
		return mat.find();
	}
	
	/**
	 * Collects the text of each successive non-overlapping match in order, and returns an empty
	 * list when nothing matches.
	 */
	public static List<String> getRegexMatches(String pattern, String text) 
	{		
		List<String> matches = new ArrayList<String>();
		Matcher mat = Pattern.compile(pattern).matcher(text);
		
		while(mat.find())
		{
			matches.add(mat.group());
		}
		
		return matches;
	}
			
	/**
	 * Matches an optional plus and 8 to 13 digits. It is not anchored, so with getRegexMatches it
	 * picks numbers out of longer text.
	 */
	public static final String PHONE_NUMBER_PATTERN = "\\+?[0-9]{8,13}";
	
	/**
	 * Accepts a sign, then hh:mm from 00:00 to 12:59, or exactly 13:00. "+05:30" and "-13:00"
	 * pass, while "+13:30" and "5:30" fail.
	 */
	private static final String TZ_OFFSET_PATTERN = "^(\\+|-)(([0][0-9]:[0-5][0-9])|([1][0-2]:[0-5][0-9])|(13:00))$";
	
	public static boolean isValidTimeZoneUTCOffset(String utcOffset)
	{
		return isRegexMatch(TZ_OFFSET_PATTERN, utcOffset);
	}
		
	/**
	 * Get message type for a type identifier string.
	 * @param messageTypeStr
	 * @return
	 * @throws Exception 
	 */
	public static TextMessageType messageTypeToEnum(String messageTypeStr) throws Exception
	{
		if(messageTypeStr == null || messageTypeStr.isEmpty())
		{
			throw new Exception("Invalid reference to message type label.");
		}
		
		if(_messageTypes == null)
		{
			throw new Exception("Text message types have not been loaded.");
		}
		
		// Labels are compared ignoring case, and the first matching entry wins. Its id text is
		// parsed and converted by TextMessageType.fromInt.
		for(int i = 0; i < _messageTypes.size(); i++)
		{
			HashMap<String, Object> type = _messageTypes.get(i);
			String label = type.get("label").toString();
			
			if(label.equalsIgnoreCase(messageTypeStr))
			{
				return TextMessageType.fromInt(Integer.parseInt(type.get("id").toString()));
			}
		}
		
		throw new Exception(String.format("Message type label '%s' was not found.", messageTypeStr));
	}
	
	/**
	 * Search stored array (hashmap) of message type info.
	 * @param messageType
	 * @return
	 * @throws Exception 
	 */
	public static HashMap<String, Object> getMessageTypeInfo(TextMessageType messageType) throws Exception
	{
		if(_messageTypes == null)
		{
			// Unlike the other two lookups, unloaded tables give null here rather than an
			// exception.
			return null;
		}
		
		for(int i = 0; i < _messageTypes.size(); i++)
		{
			HashMap<String, Object> type = _messageTypes.get(i);
			int typeId = Integer.parseInt(type.get("id").toString());
			
			// Compares enum identity after converting each stored id. The stored map itself is
			// returned, so a caller that changes it changes the shared table.
			if(messageType == TextMessageType.fromInt(typeId))
			{
				return type;
			}
		}
		
		throw new Exception("Text message type identifier was not found.");
	}
		
	/**
	 * Return string reference for message type.
	 * @param messageType
	 * @return
	 * @throws Exception 
	 */
	public static String messageTypeToStr(TextMessageType messageType) throws Exception
	{
		if(_messageTypes == null)
		{
			throw new Exception("Invalid message type specifier.");
		}
		
		// messageType must be non-null. Ids are compared as integers, so "07" in the settings
		// still matches 7.
		int typeId = messageType.getId();
		
		for(int i = 0; i < _messageTypes.size(); i++)
		{
			HashMap<String, Object> type = _messageTypes.get(i);
							
			if(Integer.parseInt(type.get("id").toString()) == typeId)
			{
				return type.get("label").toString();
			}
		}
		
		throw new Exception("Message type enumerator was not found.");
	}

	public static void extractGeneralSettings(Document xmlDoc) throws Exception
	{
		// Message types are assigned before time zones are parsed, so a failure while parsing time
		// zones leaves the new message types paired with the previous time-zone table.
		_messageTypes = extractMessageTypes(xmlDoc);
		_timeZones = extractTimeZones(xmlDoc);
	}
	
	/**
	 * Load Messaging message types.
	 * @param xmlDoc
	 * @return
	 * @throws Exception 
	 */
	private static List<HashMap<String, Object>> extractMessageTypes(Document xmlDoc) throws Exception
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node baseNode = (Node)xpath.compile("data/settings/general/messageTypes").evaluate(xmlDoc, XPathConstants.NODE);
		List<HashMap<String, Object>> msgTypes = new ArrayList<HashMap<String, Object>>();
		
		NodeList nodes = (NodeList)xpath.compile("type").evaluate(baseNode, XPathConstants.NODESET);
		
		for(int i = 0; i < nodes.getLength(); i++)
		{
			HashMap<String, Object> type = new HashMap<String, Object>();
						
			// Each of the five child elements is required: a missing one evaluates to null and
			// getTextContent then throws NullPointerException. Values are stored as text, not
			// numbers.
			Node typeNode = (Node)xpath.compile("id").evaluate(nodes.item(i), XPathConstants.NODE);
			type.put("id", typeNode.getTextContent());
			
			typeNode = (Node)xpath.compile("label").evaluate(nodes.item(i), XPathConstants.NODE);
			type.put("label", typeNode.getTextContent());
			
			typeNode = (Node)xpath.compile("singleLen").evaluate(nodes.item(i), XPathConstants.NODE);
			type.put("singleLen", typeNode.getTextContent());
			
			typeNode = (Node)xpath.compile("concatLen").evaluate(nodes.item(i), XPathConstants.NODE);
			type.put("concatLen", typeNode.getTextContent());		
			
			typeNode = (Node)xpath.compile("charLen").evaluate(nodes.item(i), XPathConstants.NODE);
			type.put("charLen", typeNode.getTextContent());	
			
			msgTypes.add(type);
		}		
				
		return msgTypes;
	}
	
	private static HashMap<String, List<String[]>> extractTimeZones(Document xmlDoc) throws Exception
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
				
		HashMap<String, List<String[]>> timeZones = new HashMap<String, List<String[]>>();
		NodeList nodes = (NodeList)xpath.compile("data/settings/general/timeZones/region").evaluate(xmlDoc, XPathConstants.NODESET);
		
		for(int i = 0; i < nodes.getLength(); i++)
		{
			String regionName = ((Element)nodes.item(i)).getAttribute("name");
			NodeList citiesNodes = (NodeList)xpath.compile("city").evaluate(nodes.item(i), XPathConstants.NODESET);
			List<String[]> citiesList = new ArrayList<String[]>();
			
			for(int j = 0; j < citiesNodes.getLength(); j++)
			{
				String[] strArr = new String[2];
				strArr[0] = citiesNodes.item(j).getTextContent();
				// Offset text is stored unchecked; isValidTimeZoneUTCOffset can test it.
				strArr[1] = ((Element)citiesNodes.item(j)).getAttribute("offset");
				citiesList.add(strArr);
			}
			
			// If two regions share a name, the later one replaces the earlier.
			timeZones.put(regionName, citiesList);
		}
						
		return timeZones;
	}
	
	public static List<HashMap<String, Object>> getMessageTypes()
	{
		// Returns the shared list itself, not a copy.
		return _messageTypes;
	}
	
	public static HashMap<String, List<String[]>> getTimeZones()
	{
		return _timeZones;
	}
	
	public static String getMessageCategoryLabel(MessageCategory category) throws Exception
	{
		// Only the three categories map to lowercase labels; any other value throws.
		switch(category)
		{
		case MC_SMS:
			return "sms";
			
		case MC_VOICE:
			return "voice";
			
		case MC_USSD:
			return "ussd";
			
		default:
			throw new Exception("Unknown message category identifier.");
		}
	}
	
	public static final int CUSTOM_MSGID_MIN_LEN = 30;
	public static final int CUSTOM_MSGID_MAX_LEN = 40;
}
