package com.selrivex.examples;

import com.selrivex.wpan.WPAN;
import com.selrivex.wpan.WpanManager;
import com.selrivex.wpan.XBeeCoordinatorNode;
import com.selrivex.wpan.XBeeRouterNode;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Standalone loop that brings up a WPAN and turns each motion message into a blink command for one
 * fixed router node.
 */
public class TestWPAN {
	
	private static final Logger log = Logger.getLogger(TestWPAN.class);
	
	WpanManager wm;

	public void runTest(String port) {

		wm = new WpanManager();
		
		XBeeCoordinatorNode coordinator = null;
		
		try {
			// If opening the port fails, coordinator stays null and the WPAN below is built around
			// null.
			coordinator = new XBeeCoordinatorNode(port, 38400);
		} catch (XBeeException e) {
			e.printStackTrace();
		}

		
		WPAN wpan = new WPAN(coordinator);
		
		XBeeAddress64 panid = new XBeeAddress64(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x09);
		
		wpan.start(panid, WPAN.DEFAULT_SCAN_CHANNELS, 0x0FF, "NETWORK_KEY_HERE");
				
		// This child is built but never used or registered.
		XBeeRouterNode child = new XBeeRouterNode();
		child.macAddress = new XBeeAddress64(0x00, 0x13, 0xa2, 0x00, 0x40, 0x55, 0x96, 0x20);

		// Set after start, so it affects only joins from this point on.
		coordinator.setNodeJoinTime(0x0FF);
		
		/* react to motion messages by telling the LED node to blink */
		while (true) {
			
			// Unlike TestProxy, this reads explicit frames, so plain RX frames will not match
			// here.
			String m = wpan.coordinator.receiveExplicitMessageString();
			
			if (m != null && m.equals("Motion detected")) {
				log.info("Sensor detects motion!");
				
				int[] data = new int[]{0x42,0x6c,0x69,0x6e,0x6b,0x20,0x4c,0x45,0x44,0x73};
				final XBeeRouterNode node = new XBeeRouterNode();
				node.macAddress = new XBeeAddress64(0x00, 0x13, 0xa2, 0x00, 0x40, 0x53, 0x2b, 0x5f);
				coordinator.sendData(node, data);
				log.info("LEDs will blink now...");
			}
				
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {

		PropertyConfigurator.configure("config/log4j.properties");
		
		TestWPAN t = new TestWPAN();
		t.runTest(args.length > 0 ? args[0] : "/dev/ttyUSB0");
		
		
		
	}
}
