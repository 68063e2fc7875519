package com.selrivex.examples;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

import xbee.XBeeStandIn;

/**
 * Config-driven XBee tool; the "command" property picks receive, send, explicit send, ZDO, AT
 * query or ZDO leave.
 */
public class TestXBee {

	public static void main(String[] args) {

		PropertyConfigurator.configure("config/log4j.properties");
		
		// Exactly one argument, the properties file path, is required.
		if (args.length != 1) {
			System.err.println("Please specify a config file!");
			System.exit(-1);
		}
		
		Properties config = new Properties();

		File configFile = new File(args[0]);

		FileInputStream in = null;

		// A missing file is only printed; in stays null and the load below then fails.
		try {
			in = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			config.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String port = config.getProperty("port");
		// A missing or non-numeric baudrate throws NumberFormatException here and ends the
		// program.
		int baudRate = Integer.parseInt(config.getProperty("baudrate"));
		// A missing command property makes the first equals call below throw NullPointerException.
		String command = config.getProperty("command");
		
		final XBee myXBee = new XBee();
		
		try {
			// An open failure is only printed; later calls then run on an unopened XBee.
			XBeeStandIn.open(myXBee, port, baudRate);
		} catch (XBeeException e) {
			e.printStackTrace();
		}
		
		
	
		// Each branch that enters a read loop never exits it, so the program runs until killed.
		if (command.equals("recv")) {
			
			XBeeResponse response = null;

			while (true) {
			
				// A null response would throw NullPointerException here; only XBeeException is
				// caught inside the loop.
				try {
					// Continuously wait for data to be received
					response = myXBee.getResponse();
					
					// Got something!
					if (response.getApiId() == ApiId.ZNET_RX_RESPONSE) {

						// Got a rx packet
						ZNetRxResponse rx = (ZNetRxResponse) response;

						System.out.println("RX response received:");

						// Get data sent by the source
						int[] data = rx.getData();
						System.out.println("Data: " + ByteUtils.toBase16(data));
						
					} else if (response.getApiId() == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
						
						// Got a rx packet
						ZNetExplicitRxResponse rx = (ZNetExplicitRxResponse) response;

						System.out.println("Explicit RX response received:");
							
						// Get source endpoint
						System.out.println("Scource endpoint: " + rx.getSourceEndpoint());
						
						// Get destination endpoint
						System.out.println("Destination endpoint: " + rx.getDestinationEndpoint());
						
						// Get cluster ID
						System.out.println("Cluster ID: " + rx.getClusterId().get16BitValue());
						
						// Get profile ID
						System.out.println("Profile ID: " + rx.getProfileId().get16BitValue());
						
						// Get data sent by the source
						int[] data = rx.getData();
						System.out.println("Data: " + ByteUtils.toBase16(data));
						
					}
					
				} catch (XBeeException e) {
					e.printStackTrace();
				}
			}
			
		} else if (command.equals("send")) {
			
			// destination is 16 hex digits, two per address byte
			String dest = config.getProperty("destination");
			// destination must hold at least 16 hex digits, or substring throws; digits after the
			// 16th are ignored. For example, "0013a20040532b5f" gives 00 13 a2 00 40 53 2b 5f.
			XBeeAddress64 addr = 
					new XBeeAddress64(
						Integer.parseInt(dest.substring(0, 2), 16),
						Integer.parseInt(dest.substring(2, 4), 16),
						Integer.parseInt(dest.substring(4, 6), 16),
						Integer.parseInt(dest.substring(6, 8), 16),
						Integer.parseInt(dest.substring(8, 10), 16),
						Integer.parseInt(dest.substring(10, 12), 16),
						Integer.parseInt(dest.substring(12, 14), 16),
						Integer.parseInt(dest.substring(14, 16), 16)
							);
			// This payload is sent as is, with no framing added; it is 11 values long.
			int[] data = new int[] {0x12, 0x01, 0x23,
									0x00, 0x00, 0x00,
									0x68, 0x65, 0x6c, 0x6c, 0x6f};
			ZNetTxRequest request = new ZNetTxRequest(addr, data);
			try {
				// Waits for the send status; a timeout or error skips the read loop and the
				// program ends.
				myXBee.sendSynchronous(request);
				System.out.println("Sending Packet!");
				
				XBeeResponse response = null;

				// After one send, this loops printing every received frame until the process is
				// killed.
				while (true) {
				
					try {
						// Continuously wait for data to be received
						response = myXBee.getResponse();
						
						// Got something!
						if (response.getApiId() == ApiId.ZNET_RX_RESPONSE) {

							// Got a rx packet
							ZNetRxResponse rx = (ZNetRxResponse) response;

							System.out.println("RX response received:");

							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						} else if (response.getApiId() == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
							
							// Got a rx packet
							ZNetExplicitRxResponse rx = (ZNetExplicitRxResponse) response;

							System.out.println("Explicit RX response received:");
								
							// Get source endpoint
							System.out.println("Scource endpoint: " + rx.getSourceEndpoint());
							
							// Get destination endpoint
							System.out.println("Destination endpoint: " + rx.getDestinationEndpoint());
							
							// Get cluster ID
							System.out.println("Cluster ID: " + rx.getClusterId().get16BitValue());
							
							// Get profile ID
							System.out.println("Profile ID: " + rx.getProfileId().get16BitValue());
							
							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						}
						
					} catch (XBeeException e) {
						e.printStackTrace();
					}
				}
				
				
				
			} catch (XBeeTimeoutException e) {
				e.printStackTrace();
				
			} catch (XBeeException e) {
				e.printStackTrace();
				
			}
			
		} else if (command.equals("explicit_send")) {
			
			String dest = config.getProperty("destination");
			XBeeAddress64 addr = 
					new XBeeAddress64(
						Integer.parseInt(dest.substring(0, 2), 16),
						Integer.parseInt(dest.substring(2, 4), 16),
						Integer.parseInt(dest.substring(4, 6), 16),
						Integer.parseInt(dest.substring(6, 8), 16),
						Integer.parseInt(dest.substring(8, 10), 16),
						Integer.parseInt(dest.substring(10, 12), 16),
						Integer.parseInt(dest.substring(12, 14), 16),
						Integer.parseInt(dest.substring(14, 16), 16)
							);
			
			// Endpoints, cluster ID and profile ID are decimal in the config, not hex; a missing
			// key throws NumberFormatException.
			int se = Integer.parseInt(config.getProperty("source_endpoint"));
			int de = Integer.parseInt(config.getProperty("destination_endpoint"));
			// The high byte is fixed at 0, so only cluster and profile IDs the low byte can hold
			// fit.
			DoubleByte clusterId = new DoubleByte(0, Integer.parseInt(config.getProperty("cluster_id")));
			DoubleByte profileId = new DoubleByte(0, Integer.parseInt(config.getProperty("profile_id")));
			
			int[] data = new int[] {0x12, 0x01, 0x23,
									0x00, 0x00, 0x00,
									0x68, 0x65, 0x6c, 0x6c, 0x6f, 0x20, 0x65, 0x78, 0x70, 0x6c, 0x69, 0x63, 0x69, 0x74};
			// The frame ID 0xFF is nonzero, so the module reports send status; the 16-bit address
			// is left as broadcast and only the 64-bit address routes.
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF, addr, XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST, data, se, de, clusterId, profileId);
			try {
				myXBee.sendSynchronous(request);
				System.out.println("Sending Packet!");
				
				XBeeResponse response = null;

				while (true) {
				
					try {
						// Continuously wait for data to be received
						response = myXBee.getResponse();
						
						// Got something!
						if (response.getApiId() == ApiId.ZNET_RX_RESPONSE) {

							// Got a rx packet
							ZNetRxResponse rx = (ZNetRxResponse) response;

							System.out.println("RX response received:");

							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						} else if (response.getApiId() == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
							
							// Got a rx packet
							ZNetExplicitRxResponse rx = (ZNetExplicitRxResponse) response;

							System.out.println("Explicit RX response received:");
								
							// Get source endpoint
							System.out.println("Scource endpoint: " + rx.getSourceEndpoint());
							
							// Get destination endpoint
							System.out.println("Destination endpoint: " + rx.getDestinationEndpoint());
							
							// Get cluster ID
							System.out.println("Cluster ID: " + rx.getClusterId().get16BitValue());
							
							// Get profile ID
							System.out.println("Profile ID: " + rx.getProfileId().get16BitValue());
							
							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						}
						
					} catch (XBeeException e) {
						e.printStackTrace();
					}
				}
				
				
				
			} catch (XBeeTimeoutException e) {
				e.printStackTrace();
				
			} catch (XBeeException e) {
				e.printStackTrace();
				
			}
			
		} else if (command.equals("zdo")) {
			
			String dest = config.getProperty("destination");
			XBeeAddress64 addr = 
					new XBeeAddress64(
						Integer.parseInt(dest.substring(0, 2), 16),
						Integer.parseInt(dest.substring(2, 4), 16),
						Integer.parseInt(dest.substring(4, 6), 16),
						Integer.parseInt(dest.substring(6, 8), 16),
						Integer.parseInt(dest.substring(8, 10), 16),
						Integer.parseInt(dest.substring(10, 12), 16),
						Integer.parseInt(dest.substring(12, 14), 16),
						Integer.parseInt(dest.substring(14, 16), 16)
							);
			
			// Endpoint 0 with profile 0 addresses the ZigBee Device Object on the target.
			int se = 0;
			int de = 0;
			// Cluster 0x05 selects the ZDO request; responses come back on the matching response
			// cluster, shown in the explicit RX branch.
			DoubleByte clusterId = new DoubleByte(0, 0x05);
			DoubleByte profileId = new DoubleByte(0, 0);
			
			/* ZDO payload, starting with the seq number */
			int[] data = new int[] {0x01, 0xE7, 0x02};
			// Frame ID 1 keeps send status reporting on.
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(1, addr, XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST, data, se, de, clusterId, profileId);
			try {
				myXBee.sendSynchronous(request);
				System.out.println("Sending Packet!");
				
				XBeeResponse response = null;

				while (true) {
				
					try {
						// Continuously wait for data to be received
						response = myXBee.getResponse();
						
						// Got something!
						if (response.getApiId() == ApiId.ZNET_RX_RESPONSE) {

							// Got a rx packet
							ZNetRxResponse rx = (ZNetRxResponse) response;

							System.out.println("RX response received:");

							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						} else if (response.getApiId() == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
							
							// Got a rx packet
							ZNetExplicitRxResponse rx = (ZNetExplicitRxResponse) response;

							System.out.println("Explicit RX response received:");
								
							// Get source endpoint
							System.out.println("Scource endpoint: " + rx.getSourceEndpoint());
							
							// Get destination endpoint
							System.out.println("Destination endpoint: " + rx.getDestinationEndpoint());
							
							// Get cluster ID
							System.out.println("Cluster ID: " + rx.getClusterId().get16BitValue());
							
							// Get profile ID
							System.out.println("Profile ID: " + rx.getProfileId().get16BitValue());
							
							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						}
						
					} catch (XBeeException e) {
						e.printStackTrace();
					}
				}
				
				
				
			} catch (XBeeTimeoutException e) {
				e.printStackTrace();
				
			} catch (XBeeException e) {
				e.printStackTrace();
				
			}
			
		} else if (command.equals("at")) {
			
			// Only reads SC and sends no parameter, so nothing is changed; the error texts below
			// mention PAN ID anyway.
			AtCommand xbeeRequest = new AtCommand("SC");
			
			XBeeResponse response = null;
			
			try {
	            response = myXBee.sendSynchronous(xbeeRequest);
	        } catch (XBeeTimeoutException e) {
	        	System.err.println("Error setting PAN ID: time out!");
	            e.printStackTrace();
	        } catch (XBeeException e) {
	        	System.err.println("Error setting PAN ID!");
	            e.printStackTrace();
	        }
			
			// response stays null when the send threw, so the check must run before getApiId.
			if (response != null && response.getApiId() == ApiId.AT_RESPONSE) {
				System.out.println("SC: " + ByteUtils.toBase16(((AtCommandResponse) response).getValue()));
			}
			
			
		} else if (command.equals("zdoleave")) {
			
			// Same frame as "zdo", with the same cluster 0x05 and payload, so the reply handling
			// is also the same.
			String dest = config.getProperty("destination");
			XBeeAddress64 addr = 
					new XBeeAddress64(
						Integer.parseInt(dest.substring(0, 2), 16),
						Integer.parseInt(dest.substring(2, 4), 16),
						Integer.parseInt(dest.substring(4, 6), 16),
						Integer.parseInt(dest.substring(6, 8), 16),
						Integer.parseInt(dest.substring(8, 10), 16),
						Integer.parseInt(dest.substring(10, 12), 16),
						Integer.parseInt(dest.substring(12, 14), 16),
						Integer.parseInt(dest.substring(14, 16), 16)
							);
			
			int se = 0;
			int de = 0;
			// The cluster and payload match the "zdo" branch exactly, so this sends the same
			// request.
			DoubleByte clusterId = new DoubleByte(0, 0x05);
			DoubleByte profileId = new DoubleByte(0, 0);
			
			/* ZDO payload, starting with the seq number */
			int[] data = new int[] {0x01, 0xE7, 0x02};
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(1, addr, XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST, data, se, de, clusterId, profileId);
			try {
				myXBee.sendSynchronous(request);
				System.out.println("Sending Packet!");
				
				XBeeResponse response = null;

				while (true) {
				
					try {
						// Continuously wait for data to be received
						response = myXBee.getResponse();
						
						// Got something!
						if (response.getApiId() == ApiId.ZNET_RX_RESPONSE) {

							// Got a rx packet
							ZNetRxResponse rx = (ZNetRxResponse) response;

							System.out.println("RX response received:");

							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						} else if (response.getApiId() == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
							
							// Got a rx packet
							ZNetExplicitRxResponse rx = (ZNetExplicitRxResponse) response;

							System.out.println("Explicit RX response received:");
								
							// Get source endpoint
							System.out.println("Scource endpoint: " + rx.getSourceEndpoint());
							
							// Get destination endpoint
							System.out.println("Destination endpoint: " + rx.getDestinationEndpoint());
							
							// Get cluster ID
							System.out.println("Cluster ID: " + rx.getClusterId().get16BitValue());
							
							// Get profile ID
							System.out.println("Profile ID: " + rx.getProfileId().get16BitValue());
							
							// Get data sent by the source
							int[] data2 = rx.getData();
							System.out.println("Data: " + ByteUtils.toBase16(data2));
							
						}
						
					} catch (XBeeException e) {
						e.printStackTrace();
					}
				}
				
				
				
			} catch (XBeeTimeoutException e) {
				e.printStackTrace();
				
			} catch (XBeeException e) {
				e.printStackTrace();
				
			}
			
		} else {
			// Any other command value ends here with no frames sent.
			System.err.println("Unrecognized command!");
			
		}
		
	}
}
