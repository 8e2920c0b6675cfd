/*
 * Reads message reports out of a `<messages>` XML string, one `MessageReport` for each `<message>`
 * element. `getNextReport` moves a StAX reader to the next message start and passes that same
 * reader to `readMessageReport`. That method reads child elements up to the closing message tag
 * and gathers their values into a map for `MessageReport.create`. On a `destinations` element the
 * reader is lent to `MessageDestinationsReader`, which moves it through the items and stops at the
 * closing destinations tag, so the report scan resumes after the list. `setData` must come first.
 */
package Cydemex.Notify.Build.Reader;

import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.MessageValidation;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;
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

public class MessageReportReader {
	
	public MessageReportReader() {
		_done = false;
	}
	
	/**
	 * Accepts only a non-null String. The text is encoded with the default text encoding and read
	 * with external entities turned off.
	 */
	public void setData(Object data) throws Exception {
		
		if(data == null || !(data instanceof String))
			throw new Exception("Invalid data for reading message report.");
		
		String fragment = (String)data;
		
		validateXMLFragment(fragment);
		
		InputStream is = new ByteArrayInputStream(fragment.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		_xmlReader = xif.createXMLStreamReader(is);
	}
	
	/**
	 * Returns null once the stream runs out or the closing messages tag has been reached.
	 */
	public MessageReport getNextReport() throws Exception {
		
		if(_xmlReader == null)
			throw new Exception("Invalid object reference for creating message report item.");
		
		while(_xmlReader.hasNext() && _done == false) {
			int eventType = _xmlReader.next();
			switch(eventType) {
			case XMLStreamReader.START_ELEMENT:
				if(_xmlReader.getLocalName().equalsIgnoreCase("message"))
					return readMessageReport(_xmlReader);
				break;
			case XMLStreamReader.END_ELEMENT:
				if(_xmlReader.getLocalName().equalsIgnoreCase("messages"))
					_done = true;
				break;
			}
		}
		return null;
	}
	
	/**
	 * `getElementText` moves the reader to each simple element's end tag, so those end tags never
	 * reach the switch. Name matching ignores case, so `destinationsCount` matches
	 * `destinationscount`.
	 */
	private MessageReport readMessageReport(XMLStreamReader reader) throws Exception {
		
		boolean readEnded = false;
		MessageReport report = null;

		if(reader.getLocalName().equalsIgnoreCase("message")) {
			int eventType, validationId, destsCount;
			String nodeName = null;
			HashMap<String, Object> hm = new HashMap<String, Object>();
			
			String validationXml;
			
			// Ends at the first closing message tag, leaving the shared reader positioned for
			// `getNextReport` to pick up the next message.
			while(reader.hasNext() && readEnded == false) {
				eventType = reader.next();
				switch(eventType) {
				case XMLStreamReader.START_ELEMENT:
					nodeName = reader.getLocalName();
					
					if(nodeName.equalsIgnoreCase("reference")) {
						hm.put("reference", reader.getElementText());
					}
					
					// The validation block is copied as outer XML and re-parsed so XPath can reach
					// its nested `id`. Without an `id`, no `validation` entry is added.
					if(nodeName.equalsIgnoreCase("validation")) {
						validationXml = XMLUtil.readNodeOuterXML(reader, nodeName);
						
						XPath xpath = XPathFactory.newInstance().newXPath();
						
						Document xmlDoc = XMLUtil.createXMLDocument(validationXml);
						Node node;
						if( (node = (Node)xpath.compile("validation/id").evaluate(xmlDoc, XPathConstants.NODE)) != null) {
							validationId = Integer.parseInt(node.getTextContent());
							hm.put("validation", MessageValidation.fromInt(validationId));
						}
					}
					
					if(nodeName.equalsIgnoreCase("category")) {
						hm.put("category", MessageCategory.fromInt(Integer.parseInt(reader.getElementText())));
					}
					
					if(nodeName.equalsIgnoreCase("text")) {
						hm.put("text", reader.getElementText());
					}
					
					if(nodeName.equalsIgnoreCase("type")) {
						// The type is stored as a raw Integer rather than mapped to an enum.
						hm.put("type", Integer.parseInt(reader.getElementText()));
					}

					if(nodeName.equalsIgnoreCase("sender")) {
						hm.put("sender", reader.getElementText());
					}
					
					// Both flags are true only for the text "true" in any case.
					if(nodeName.equalsIgnoreCase("personalised")) {
						hm.put("personalised", reader.getElementText().equalsIgnoreCase("true"));
					}
					
					if(nodeName.equalsIgnoreCase("delivery")) {
						hm.put("delivery", reader.getElementText().equalsIgnoreCase("true"));
					}
					
					if(nodeName.equalsIgnoreCase("destinationscount")) {
						destsCount = Integer.parseInt(reader.getElementText());
						hm.put("destsCount", destsCount);
					}
					
					// The destinations reader consumes every item and the closing destinations tag
					// from this same reader.
					if(nodeName.equalsIgnoreCase("destinations")) {
						MessageDestinationsList destsList = readMessageDestinations(reader);
						hm.put("destinations", destsList);
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if(reader.getLocalName().equalsIgnoreCase("message"))
						readEnded = true; //break out.
					break;
				}
			}
			// A message with no recognised children gives a null report. `getNextReport` returns
			// that null, and a caller that loops until null stops there.
			if(hm.size() > 0) {
				report = MessageReport.create(hm);
			}
		}
		return report;
	}
	
	/**
	 * Returns null unless the reader is positioned on a `destinations` start tag.
	 */
	private MessageDestinationsList readMessageDestinations(XMLStreamReader reader) throws Exception {
		
		if(reader.getLocalName().equalsIgnoreCase("destinations")) {
			MessageDestinationsList destsList = new MessageDestinationsList();
			MessageDestinationsReader destsReader = new MessageDestinationsReader();
			destsReader.setData(reader);
			
			MessageDestination msgDest;
			while( (msgDest = destsReader.getNextItem()) != null) {
				destsList.addItem(msgDest);
			}
			return destsList;
		}
		return null;
	}
	

	private boolean _done;
	private XMLStreamReader _xmlReader = null;

	private void validateXMLFragment(String fragment) throws Exception {

	}

}
