/*
 * Turns a `<messages>` XML fragment into a list of composer objects, one for each `<message>`
 * element. `setDataFragment` opens a StAX reader over the string, and `getMessages` calls
 * `getNextMessage` until it returns null. Each call copies one message's outer XML for
 * `readMessage`, which parses it into a DOM. `readMessage` builds an `SMSComposer` for the SMS
 * category and a `VoiceComposer` for any other, then sets type-specific and then common properties
 * through XPath. The auth profile and scheduled flag go into each composer as it is created, so
 * they must be set before `getMessages` runs.
 */
package Cydemex.Notify.Build.Reader;

import Cydemex.Notify.Collections.MessageComposerList;
import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.RequestUtil;
import Cydemex.Notify.Utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MessagePropertiesReader {
	
	public void setAuthProfile(AuthProfile ap) throws Exception {
		if(ap == null)
			throw new Exception("Invalid reference to authentication profile object.");
		
		_authProfile = ap;
	}
	
	/**
	 * A null fragment throws `NullPointerException` at `getBytes`. The stream is not consumed
	 * here; it is read lazily by `getNextMessage`.
	 */
	public void setDataFragment(String dataFragment) throws Exception {

		InputStream is = new ByteArrayInputStream(dataFragment.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		_xmlReader = xif.createXMLStreamReader(is);
	}
	
	/**
	 * Despite its name this is a setter. The flag is copied into every composer created afterwards
	 * under the `scheduled` key.
	 */
	public void isScheduled(boolean scheduled) {
		_isScheduled = scheduled;
	}
	
	private Composer readMessage(String messageFragment) throws Exception {

		Document xmlDoc = XMLUtil.createXMLDocument(messageFragment);
		XPath xpath = XPathFactory.newInstance().newXPath();

		Node node = (Node)xpath.compile("message/reference").evaluate(xmlDoc, XPathConstants.NODE);
		String templateId = node.getTextContent();
		
		// A missing category throws a descriptive exception. Its text must be an integer, or
		// `parseInt` throws `NumberFormatException`.
		node = (Node)xpath.compile("message/category").evaluate(xmlDoc, XPathConstants.NODE);
		if(node == null)
			throw new Exception("Message category node was not found.");
		MessageCategory category = MessageCategory.fromInt(Integer.parseInt( node.getTextContent()));
		
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("templateId", templateId);
		hm.put("scheduled", _isScheduled);
		if(_authProfile != null)
			hm.put("authProfile", _authProfile);
		
		Composer mc;
		// Only the SMS path puts `category` into the creation map. Every category other than
		// `MC_SMS` falls through to the voice composer.
		if(category == MessageCategory.MC_SMS) {
			hm.put("category", category);
			mc = SMSComposer.create(hm);
			setTextMessageProperties((SMSComposer)mc, xmlDoc);
		} else {
			mc = VoiceComposer.create(hm);
			setVoiceMessageProperties((VoiceComposer)mc, xmlDoc);
		}
		// Common properties are set last, on the composer already built by the type-specific
		// branch.
		setCommonMessageProperties(mc, xmlDoc);
		return mc;
	}
	
	/**
	 * The `text` and `type` elements are read without null checks. `isPsnd` is optional and counts
	 * as true only for the text "true" in any case, so "1" or "yes" give false. `wapURL` is passed
	 * on only when present.
	 */
	private void setTextMessageProperties(SMSComposer tmc, Document xmlDoc) throws Exception {

		XPath xpath = XPathFactory.newInstance().newXPath();
		
		Node node = (Node)xpath.compile("message/text").evaluate(xmlDoc, XPathConstants.NODE);
		String messageText = node.getTextContent();
		
		node = (Node)xpath.compile("message/type").evaluate(xmlDoc, XPathConstants.NODE);
		TextMessageType type = TextMessageType.fromInt(Integer.parseInt(node.getTextContent()));
		tmc.setMessageType(type);

		boolean isPsnd = false;
		node = (Node)xpath.compile("message/isPsnd").evaluate(xmlDoc, XPathConstants.NODE);
		if(node != null) 
			isPsnd = node.getTextContent().equalsIgnoreCase("true");
		
		tmc.setMessage(messageText, isPsnd);
		
		node = (Node)xpath.compile("message/wapURL").evaluate(xmlDoc, XPathConstants.NODE);
		//Set wapURL if it exists.
		if(node != null) {
			String wapURL = node.getTextContent();
			tmc.setWapURL(wapURL);
		}
	}
	
	
	/**
	 * The voice template reference is optional and is left unset when the element is absent.
	 */
	private void setVoiceMessageProperties(VoiceComposer vmc, Document xmlDoc) throws Exception {

		XPath xpath = XPathFactory.newInstance().newXPath();
		
		Node node = (Node)xpath.compile("message/template").evaluate(xmlDoc, XPathConstants.NODE);
		if(node != null)
			vmc.setTemplateReference(node.getTextContent());
	}
	
	private void setCommonMessageProperties(Composer mc, Document xmlDoc) throws Exception {

		XPath xpath = XPathFactory.newInstance().newXPath();
		
		// For MessageComposer the schedule dateTime is required and must match
		// RequestUtil.DATE_TIME_FORMAT, or parse throws ParseException. The offset string is
		// passed on as it stands, or as null when the schedule has none.
		if(mc instanceof MessageComposer) {
			SimpleDateFormat sdf = new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT);
			Node node = (Node)xpath.compile("message/schedule/dateTime").evaluate(xmlDoc, XPathConstants.NODE);
			if(node == null)
				throw new Exception("Message schedule date and time node was not found.");
			else {
				Date dateTime = sdf.parse(node.getTextContent());
				
				node = (Node)xpath.compile("message/schedule/utcOffset").evaluate(xmlDoc, XPathConstants.NODE);
				String utcOffset = node == null ? null : node.getTextContent();
				
				((MessageComposer)mc).setScheduleDateTime(dateTime, utcOffset);
			}
			
			// The sender is optional and is only applied to `MessageComposer` instances.
			node = (Node)xpath.compile("message/sender").evaluate(xmlDoc, XPathConstants.NODE);
			if(node != null) 
				((MessageComposer)mc).setSender(node.getTextContent());
		}
		
		// Notification settings apply to every composer type. When a URL is present, its `accept`
		// label is turned into a content type by `RequestUtil.getDataContentTypeFromLabel`.
		Node node = (Node)xpath.compile("message/notify/url").evaluate(xmlDoc, XPathConstants.NODE);
		if(node != null) {
			String notifyURL = node.getTextContent();
			node = (Node)xpath.compile("message/notify/accept").evaluate(xmlDoc, XPathConstants.NODE);
			String notifyContentType = node.getTextContent();
			mc.setNotifyURL(notifyURL, RequestUtil.getDataContentTypeFromLabel(notifyContentType));
		}
	}

	/**
	 * Scans forward to the next `message` start, ignoring case, and hands its outer XML to
	 * `readMessage`. Reaching the closing messages tag sets `_done`, so later calls return null at
	 * once.
	 */
	private Composer getNextMessage() throws Exception {

		String messageXml;
		while(_done == false && _xmlReader.hasNext()) {
			int eventType = _xmlReader.next();
			switch(eventType) {
			case XMLStreamReader.START_ELEMENT:
				if(_xmlReader.getLocalName().equalsIgnoreCase("message")) {
					messageXml = XMLUtil.readNodeOuterXML(_xmlReader, "message");
					return readMessage(messageXml);
				}
				break;
			case XMLStreamReader.END_ELEMENT:
				String nodeName = _xmlReader.getLocalName();
				if(nodeName.equalsIgnoreCase("messages")) {
					_done = true;
				}
				break;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Drains the reader in document order. The list is empty when no message elements are found,
	 * and a second call returns an empty list because the reader has already been consumed.
	 */
	public MessageComposerList getMessages() throws Exception {
		
		MessageComposerList msgsList = new MessageComposerList();
		Composer mc;
		while( (mc = getNextMessage()) != null) {
			msgsList.addItem(mc);
		}
		return msgsList;
	}
	

	
	private AuthProfile _authProfile = null;
	
	@SuppressWarnings("unused")
	private String _fragment = null;
	
	private XMLStreamReader _xmlReader = null;
	private boolean _isScheduled = false;
	/**
	 * Set at the closing messages tag and never reset, which ends every later scan.
	 */
	private boolean _done = false;
}
