package com.ericsson.p2psip.ui;

/**
 * A class for presenting information to the user in a tabbed view.
 */
public class TabbedView {  
  
  /**
   * Holds no state; show() does nothing.
   */
  public TabbedView() {
  }
  
  public void show() {
  }
}
