package com.selrivex.wpan;

import com.rapplogic.xbee.api.AtCommandResponse;

import java.util.Observable;
import java.util.Observer;

/**
 * this class is used to receive the response of given local AT command. 
 *
 */
public class XBeeATResponseObserver implements Observer {

	public String atCommand;
	public int[] result = null;
	
	public XBeeATResponseObserver(String atCommand) {
		this.atCommand = atCommand;
	}

	/**
	 * Keeps the value of the last matching response; result stays null until one arrives.
	 */
	public void update(Observable observable, Object value) {
		if (value instanceof AtCommandResponse) {
			AtCommandResponse atResponse = (AtCommandResponse)value;
			// endsWith matches on the command suffix.
			if (atResponse.getCommand().endsWith(atCommand)) {
				this.result = atResponse.getValue();
			}
		}
	}

}
