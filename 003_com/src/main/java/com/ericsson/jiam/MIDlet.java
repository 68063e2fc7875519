package com.ericsson.jiam;

import com.ericsson.p2psip.util.DHTEvent;

/**
 * MIDlet - Interface for communication between the
 * middleware and the MIDlet
 *
 */

public interface MIDlet {

	//
	// Return property 'key' from the JAD or JAR Manifest file of the application
	//
	public String getAppProperty(String key);

	//
	// Receive a DHT event
	//
	public void receiveEvent(DHTEvent event);

	//
	// Receive data that was received on the overlay tunnel
	//
	public byte[] receiveTunneledData(byte[] sender, byte[] data, byte[] signature);
}
