/*
 * Checked exception with a message, thrown by RedirServiceProvider when record octets fail to
 * parse.
 */
package com.ericsson.p2psip.redir;

public class RedirParseException extends Exception {
  public RedirParseException(String s) {
    super(s);
  }
}
