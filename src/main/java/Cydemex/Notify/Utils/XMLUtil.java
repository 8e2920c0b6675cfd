package Cydemex.Notify.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML utilities.
 *
 */
public class XMLUtil 
{
	public static Document createXMLDocument(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * Copies the element under the cursor, from its start tag to its own end tag, as XML text with
	 * its attributes and escaped text. The cursor is left on that end tag. An empty element is
	 * written with both tags, as "<data></data>".
	 */
	public static String readNodeOuterXML(XMLStreamReader reader, String name) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		
		while(true)
		{
			switch(reader.getEventType())
			{
			case XMLStreamConstants.START_ELEMENT:
				depth++;
				sb.append('<').append(reader.getLocalName());
				for(int i = 0; i < reader.getAttributeCount(); i++)
				{
					sb.append(String.format(" %s=\"%s\"", reader.getAttributeLocalName(i), escape(reader.getAttributeValue(i))));
				}
				sb.append('>');
				break;
				
			case XMLStreamConstants.END_ELEMENT:
				depth--;
				sb.append("</").append(reader.getLocalName()).append('>');
				break;
				
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
				sb.append(escape(reader.getText()));
				break;
			}
			
			if(depth == 0)
				return sb.toString();
			
			reader.next();
		}
	}
	
	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
