/*
 * Checked exception carrying only a message, thrown when an element's end tag is missing.
 */
package com.ericsson.p2psip.ui;

public class XMLParseException extends Exception {
  public XMLParseException(String text) {
    super(text);
  }
}
