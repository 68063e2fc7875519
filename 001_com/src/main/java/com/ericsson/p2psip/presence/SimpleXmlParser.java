package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;

/**
 * This is very simple parser of XML documents. It
 * does not implement a actual xml parser and thus
 * requires the use of for instance the DOM parser for
 * more complex uses!
 * 
 *
 */
public class SimpleXmlParser
{
	private Log log = Log.createDefault();

	/**
	 * Extracts the content of an element from the given XML
	 * document. The extracted part is returned as a string
	 * if the element was found. If the element was not found
	 * null is returned. If the end tag of the element cannot
	 * be found, an exception is thrown.
	 * 
	 * @param xml
	 * @param elementName
	 * @return the content of the element as a string.
	 * @throws ParserException
	 */
	public String getElement ( String xml, String elementName )
		throws ParserException
	{
		String content;
		
		// This is a plain prefix match, so a search for "name" also finds "<nameList". The first
		// occurrence wins, and attributes are not parsed.
		int tag_start = xml.indexOf( "<" + elementName );
		if (tag_start < 0) {
			// The element was not found.
			return null;
		}
		
		// A missing ">" gives -1 here, so substring yields an empty start tag or throws for an
		// unclosed tag.
		int tag_start_end = xml.indexOf(">", tag_start);
		String start_tag = xml.substring(tag_start, tag_start_end + 1);
		log.debug("SimpleXMLParser.getElement( ): The element was found: '" +
				  start_tag + "'");
		
		// Any "/" after the first character counts as self-closing, including a "/" inside an
		// attribute value.
		if (start_tag.indexOf("/") > 0) {
			// The start tag is also an end tag, i.e. the element is empty.
			return "";
		}
		
		// The closing tag must match exactly, with no whitespace. Nested elements of the same name
		// end at the first inner closing tag.
		int end_tag = xml.indexOf("</" + elementName + ">", tag_start_end);
		if (end_tag < 0) {
			// The end tag of the element could not be found.
			// This clearly is a parsing error.
			throw new ParserException("Couldn't find end tag for " + elementName +
								      " content: " + xml);
		}
		
		content = xml.substring(tag_start_end + 1, end_tag);
		
		log.debug("SimpleXMLParser.getElement( ): The content of the element: '" +
				  content + "'");
		
		return content;
	}
}
