package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.client.ClientMain;

/**
 * 
 * Class representing the UI view component of the call setup between client
 * 
 */

public class CallView {
    private ClientMain main;
	
    /**
     * Constructor
     */
    public CallView(ClientMain main) {
    	this.main = main;
    }
    
    /**
     * Forward the information to the main 
     * @param text information
     */
    public void addText(String text) {
		// Always shown at level 5 with this view as the source.
		main.showText(text, 5, "CallView");
	}
}
