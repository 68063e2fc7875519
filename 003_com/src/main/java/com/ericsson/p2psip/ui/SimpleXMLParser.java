package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * This class implements a simple XML Parser aimed at parsing very simple XML
 * contents. This class is used by the getStatusFromNotifyBody() method to
 * parse a NOTIFY body and extract the activities field.
 */
public class SimpleXMLParser {
  private P2pSipLogger logger;
  
  public SimpleXMLParser() {
    logger = P2pSipLogger.getInstance();
  }
  
  /**
   * @exception XMLParseException The content of the given element could not
   * be found due to a violation of XML elements rules.
   */
  public String getElement(String content, String elementName) throws XMLParseException {
    // Matches on a prefix, so "<dm:person" also matches a longer name starting with it.
    String firstTag = "<" + elementName;
    int openTagPosition = content.indexOf(firstTag);
    if (openTagPosition < 0) {
      return null;
    }
    // Assumes the opening tag is closed by a '>'; a self-closing tag is detected by any '/' in it
    // and gives "".
    int closeTagPosition = content.indexOf(">", openTagPosition);
    String foundTag = content.substring(openTagPosition, closeTagPosition + 1);
    logger.debug("SimpleXMLParser.getElement( ): The element was found: '" + foundTag + "'");
    if (foundTag.indexOf("/") > 0) {
      return "";
    }
    String lastTag = "</" + elementName + ">";
    // Content runs from just after the '>' of the opening tag up to the first matching end tag, so
    // nested same-name elements are not supported.
    int startContent = closeTagPosition;
    int endContent = content.indexOf(lastTag, startContent);
    if (endContent < 0) {
      throw new XMLParseException("Couldn't find end tag for " + elementName + " content: " + content);
    }
    String newContent = content.substring(startContent + 1, endContent);
    logger.debug("SimpleXMLParser.getElement( ): The content of the element: '" + newContent + "'");
    return newContent;
  }
}
