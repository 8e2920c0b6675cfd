/*
 * Pulls destination records one at a time out of a `<destinations>` XML block made of `<item>`
 * elements. The source is either a String, which is turned into a StAX stream reader, or a stream
 * reader handed in as it stands. `MessageReportReader` passes in its own reader while that reader
 * sits on a `destinations` element. `getNextItem` moves the shared reader forward to the next item
 * and copies that item's outer XML. It then builds a `MessageDestination` from XPath lookups
 * gathered into a map. `setData` must be called before `getNextItem`.
 */
package Cydemex.Notify.Build.Reader;

import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.DestinationValidation;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.RequestUtil;
import Cydemex.Notify.Utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageDestinationsReader {
	
	/**
	 * Accepts only a non-null String and throws otherwise. The text is encoded with
	 * `RequestUtil.DEFAULT_TEXT_ENCODING` and handed on as a stream reader through the other
	 * overload.
	 */
	public void setData(Object data) throws Exception {
		if(data == null || !(data instanceof String)) {
			throw new Exception("Invalid object reference for reading message destinations.");
		}
		
		String fragment = (String)data;
		validateData(fragment);
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// Turning off external entity support stops the parser from pulling in entity content that
		// the fragment refers to.
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		InputStream is = new ByteArrayInputStream(fragment.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));
		XMLStreamReader xmlReader = xif.createXMLStreamReader(is);
		is.close();
		setData(xmlReader);
	}
	
	/**
	 * Keeps the reader without moving it, so scanning starts wherever the caller's cursor stands.
	 * Because the reader is shared, the caller's cursor moves along with every item read here.
	 */
	public void setData(XMLStreamReader xmlReader) throws Exception {
		if(xmlReader == null) {
			throw new Exception("Invalid object reference for reading message destinations.");
		}
		_xmlReader = xmlReader;
	}
	
	/**
	 * Each call carries on from the current cursor, and the tag names are matched ignoring case.
	 * An item whose outer XML comes back null or empty is skipped and scanning goes on. The method
	 * returns null once the stream runs out or the closing destinations tag has been seen.
	 */
	public MessageDestination getNextItem() throws Exception {
		if(_xmlReader == null) 
			throw new Exception("Invalid reference to data reader for next destination item.");
		
		String itemXml;
		while(_xmlReader.hasNext() && _done == false) {
			int eventType = _xmlReader.next();
			switch(eventType) {
			case XMLStreamReader.START_ELEMENT:
				if(_xmlReader.getLocalName().equalsIgnoreCase("item")) {
					itemXml = XMLUtil.readNodeOuterXML(_xmlReader, "item");
					if(itemXml != null && !itemXml.isEmpty())
						return readDestinationItem(itemXml);
				}
				break;
			case XMLStreamReader.END_ELEMENT:
				String nodeName = _xmlReader.getLocalName();
				// Stopping at the closing destinations tag leaves the shared reader just past the
				// list, so a caller reading a larger document can carry on from there.
				if(nodeName.equalsIgnoreCase("destinations")) {
					_done = true;
				}
				break;
			}
		}
		return null;
	}
	
	
	/**
	 * Fills a map only with the elements that are present, keyed by the names
	 * `MessageDestination.create` receives; for example, the `to` text is stored as `phoneNumber`.
	 * Returns null when none of the looked-up elements is found.
	 */
	private MessageDestination readDestinationItem(String itemXml) throws Exception {

		XPath xpath = XPathFactory.newInstance().newXPath();
		HashMap<String, Object> destInfo = new HashMap<String, Object>();
		
		Document xmlDoc = XMLUtil.createXMLDocument(itemXml);
		
		Node node;
		if( (node = (Node)xpath.compile("item/to").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("phoneNumber", node.getTextContent());
		
		if( (node = (Node)xpath.compile("item/country").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("country", node.getTextContent());
		
		if( (node = (Node)xpath.compile("item/messageId").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("messageId", node.getTextContent());
		
		if( (node = (Node)xpath.compile("item/message").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("message", node.getTextContent());
		
		// Status is read from its nested `id` child as an int. For `<status><id>3</id></status>`
		// this gives 3, which is stored only if `DestinationStatus` defines it and otherwise
		// throws. Non-numeric text throws `NumberFormatException`.
		if( (node = (Node)xpath.compile("item/status").evaluate(xmlDoc, XPathConstants.NODE)) != null) {
			node = (Node)xpath.compile("id").evaluate(node, XPathConstants.NODE);
			int statusId = Integer.parseInt(node.getTextContent());
			if(!DestinationStatus.isDefined(statusId))
				throw new Exception(String.format("Unknown status identifier '%d' for destination.", statusId));
			destInfo.put("statusId", statusId);
		}
		
		if( (node = (Node)xpath.compile("item/validation").evaluate(xmlDoc, XPathConstants.NODE)) != null) {
			node = (Node)xpath.compile("id").evaluate(node, XPathConstants.NODE);
			int validationId = Integer.parseInt(node.getTextContent());
			if(!DestinationValidation.isDefined(validationId))
				throw new Exception(String.format("Unknown validation identifier '%d' for destination", validationId));
			// Validation is stored as the enum value from `fromInt`, while status above is stored
			// as the raw int.
			destInfo.put("destValidation", DestinationValidation.fromInt(validationId));
		}
		
		// The count and both date-times are kept as raw strings, with no parsing here.
		if( (node = (Node)xpath.compile("item/messageCount").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("messageCount", node.getTextContent());
		
		if( (node = (Node)xpath.compile("item/submitDateTime").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("submitDateTime", node.getTextContent());
		
		if( (node = (Node)xpath.compile("item/reportDateTime").evaluate(xmlDoc, XPathConstants.NODE)) != null)
			destInfo.put("reportDateTime", node.getTextContent());

		// Value texts are collected in document order into one `PersonalisedValues`. With no
		// `value` elements, no `psndValues` entry is added.
		NodeList nodes = (NodeList)xpath.compile("item/values/value").evaluate(xmlDoc, XPathConstants.NODESET);
		if(nodes != null && nodes.getLength() > 0) {
			String[] values = new String[nodes.getLength()];
			for(int i = 0; i < nodes.getLength(); i++) {
				values[i] = nodes.item(i).getTextContent();
			}
			destInfo.put("psndValues", new PersonalisedValues(values));
		}
		
		if(destInfo.size() > 0)
			return MessageDestination.create(destInfo);
		
		return null;
	}
	
	private void validateData(String data) throws Exception {
		String fragmentPattern = "<destinations>(<item>.+</item>)+</destinations>";
	}
	
	private XMLStreamReader _xmlReader = null;
	/**
	 * Once set, this stays true for the life of the object, because `setData` does not clear it.
	 */
	private boolean _done = false;
}
