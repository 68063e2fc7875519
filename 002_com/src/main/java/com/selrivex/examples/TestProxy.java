package com.selrivex.examples;

import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.proxy.Proxy;
import com.selrivex.wpan.WPAN;
import com.selrivex.wpan.XBeeCoordinatorNode;
import com.selrivex.wpan.XBeeNode;
import com.selrivex.wpan.XBeeRouterNode;
import com.rapplogic.xbee.api.XBeeAddress64;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.snmp4j.agent.test.M2mManager;

/**
 * Demo that starts a WPAN on a serial coordinator, joins its children to a DHT overlay through a
 * Proxy, stores and fetches one key, then relays motion messages.
 */
public class TestProxy {

	private static final Logger log = Logger.getLogger(TestProxy.class);
	
	public static void main(String[] args) throws InterruptedException {

		PropertyConfigurator.configure("config/log4j.properties");
		
		final XBeeCoordinatorNode c;
		final WPAN wpan;
		final Proxy p;
		
		try {
			/* start the proxy node of the config file (args[0]): its Proxy opens the XBee and starts the WPAN */
			Properties config = new Properties();
			config.load(new FileInputStream(args[0]));
			M2mManager node = new M2mManager(config);
			node.start();
			p = node.getProxy();
			wpan = p.getWpan();
			c = wpan.coordinator;
			
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		
		/* sleep and wait for the clients to join */
		Thread.sleep(30000);
		
		int count = 0;
		// Only children seen after the 30 second wait are joined; nodes that join later never
		// reach the overlay.
		for (XBeeNode n : wpan.coordinator.getChildren()) {
			p.joinOverlay(n.macAddress.getAddress(), null);
			count++;
		}
		log.info(count + " nodes joined the DHT overlay");
		
		Thread.sleep(2000);
		
		// Never assigned, so this always logs null.
		IPEndpoint ip = null; 
		log.info("got ip address of alice/ln0: " + ip);

		Thread.sleep(2000);
		
		String key = "temp";
		String value = "30C";
		p.store(key, value);

		Thread.sleep(2000);
		
		String val = p.fetch(key);
		log.info("Got value of '" + key + "': " + val);
	
		
		
		/* start listening for clients */
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {

					// Runs forever on a non-daemon thread, so the process keeps running after main
					// returns.
					String m = wpan.coordinator.receiveMessageString();

					if (m != null && m.equals("Motion detected")) {
						log.info("Sensor detects motion!");

						int[] data = new int[] { 0x42, 0x6c, 0x69, 0x6e, 0x6b, 0x20, 0x4c, 0x45, 0x44, 0x73 };
						final XBeeRouterNode node = new XBeeRouterNode();
						node.macAddress = new XBeeAddress64(0, 0x13, 0xa2, 0, 0x40, 0x53, 0x2b, 0x5f);
						c.sendData(node, data);
						log.info("LEDs will blink now...");
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		log.info("Application logic started");
	}
}
