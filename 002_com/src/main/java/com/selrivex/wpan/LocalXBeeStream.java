package com.selrivex.wpan;

import com.selrivex.xbee.RouteRecordIndicatorFrame;
import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.ModemStatusResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.util.DoubleByte;

import java.util.Date;
import java.util.Observable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * observable class
 * 
 * {@link #run()} continuously waits for input from {@link LocalXBeeStream#xbee} and notifies all observers
 * of complete application messages, device announcements and route record indicator frames.
 * 
 * @see XBeeResponse
 */
public class LocalXBeeStream extends Observable implements Runnable {
	private static final Logger log = Logger.getLogger(LocalXBeeStream.class);

	private XBee xbee;
	
	// list of unfinished messages
	private Vector<WaspmoteApplicationMessage> unfinishedRxMessages;
	// time to wait for a complete message (receive fragments)
	private long timeout = 5000;
	
	
	/**
	 * LocalXBeeStream constructor
	 * @param xbee the XBee instance for local node
	 * @throws XBeeException when xbee has problems
	 */
	public LocalXBeeStream(XBee xbee) throws XBeeException {
		this.xbee = xbee;
		unfinishedRxMessages = new Vector<WaspmoteApplicationMessage>();
	}
	
	/**
	 * waiting for a input from local Xbee, notify all observers if any message coming or information changed
	 */
	public void run() {
		// The loop never ends; every exception is printed and the next response is read, so one
		// bad frame never stops the reader thread.
		XBeeResponse response = null;
		ApiId apiId;
		while (true) {
			try {
				response = xbee.getResponse();
				apiId = response.getApiId();

				// normal receiving Zigbee Receive Packet
				if (apiId == ApiId.ZNET_RX_RESPONSE) {
					ZNetRxResponse rxResponse = (ZNetRxResponse)response;
					// Receive packets flagged as errors are dropped without notifying observers.
					if (rxResponse.isError()) {
						
						continue;
					}
					int[] packet = rxResponse.getData();
					WaspmoteApplicationMessage msg = getWaspmoteApplicationMessage(packet);

					// if message is complete
					if (msg != null) {
						setChanged();
						// notify the sensor data to all associated Zigbee observers
						notifyObservers(msg);
					}
				}
				// receiving explicit message
				else if (apiId == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
					ZNetExplicitRxResponse rxResponse = (ZNetExplicitRxResponse)response;
					if (rxResponse.isError()) {
						
						continue;
					}
					int[] packet = rxResponse.getData();
					int sourceEndpoint = rxResponse.getSourceEndpoint();
					int destEndpoint = rxResponse.getDestinationEndpoint();
					DoubleByte clusterId = rxResponse.getClusterId();
					DoubleByte profileId = rxResponse.getProfileId();

					// ZDO messages other than device announcements are ignored
					if (profileId.equals(XBeeConstants.ZDO_PROFILE_ID)) {
						if (clusterId.equals(XBeeConstants.ZDO_CLUSTER_DEVICE_ANNOUNCEMENT)) {
							setChanged();
							// notify the device announcement to all associated Zigbee observers
							notifyObservers(rxResponse);
						}
						continue;
					}
					
					WaspmoteApplicationMessage msg = getWaspmoteApplicationMessage(packet);

					// if message is complete
					if (msg != null) {
						// The explicit message is built from the reassembled message's fields, so
						// endpoints and cluster come from the fragment that completed it.
						WaspmoteExplicitApplicationMessage m = new WaspmoteExplicitApplicationMessage(msg, sourceEndpoint, destEndpoint, clusterId, profileId);
						setChanged();
						// notify the explicit sensor data to all associated Zigbee observers
						notifyObservers(m);
					}
				}
				// receiving AT confirmation
				else if (apiId == ApiId.AT_RESPONSE || apiId == ApiId.ZNET_TX_STATUS_RESPONSE) {
					// ignored
				}
				// inform of network status
				else if (apiId == ApiId.MODEM_STATUS_RESPONSE) {
					ModemStatusResponse rxResponse = (ModemStatusResponse)response;
					
					// Any modem status other than coordinator started, including normal ones, is
					// logged as a startup failure.
					if (rxResponse.isError() || !(rxResponse.getStatus() == ModemStatusResponse.Status.COORDINATOR_STARTED)) {
						log.error("Coordinator failed in starting up.");
					}
					else {
						log.info("Coordinator started up succesfully.");
					}	
				}
				else if (apiId == ApiId.UNKNOWN) {
					// UNKNOWN frames are all taken to be route record indicators; the raw
					// processed bytes are handed to the frame parser.
					XBeeResponse r = response;
					int[] packet = r.getProcessedPacketBytes();
					RouteRecordIndicatorFrame frame = new RouteRecordIndicatorFrame(packet);
					log.info("Received route record indicator frame");
					setChanged();
					// notify the route record indicator frame to all associated Zigbee observers
					notifyObservers(frame);					
				}
				// other unknown response not available in this version
				else {
					log.warn("Unknown response: not interpreted in this version.");
					continue;
				}
					
			} catch (XBeeTimeoutException e) {
				e.printStackTrace();
			} catch (XBeeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get xbee response and create a WaspmoteApplicationMessage object 
	 * @param packet payload of a xbee response
	 * @return the complete WaspmoteApplicationMessage, null if the message is not complete or invalid
	 */
	private WaspmoteApplicationMessage getWaspmoteApplicationMessage(int[] packet) {
		// Fragment layout: sequence id, fragment id, optional '#' marker, source type, source
		// address, then data.
		int sequenceId = 0;
		int sourceType = 0;
		int[] sourceId = null;
		Integer[] data = null;

		// Six bytes or fewer is too short to hold a header plus data, so it is not a message.
		if (packet.length <= 6) {
			return null;
		}
		
		int index = 0;	
		sequenceId = packet[index++];
		int fragId = packet[index++];
		boolean isFirstFrag = false;
		
		// fragment IDs start from 1 and a message holds at most 5 fragments
		if (fragId < 1 || fragId > 5) {
			return null;
		}
		
		// the first fragment is marked with '#' and its ID is the number of fragments
		if (packet[index] == 0x23) {
			isFirstFrag = true;
			index++;
		}
		// source address type
		sourceType = packet[index++];
		// source address
		sourceId = null;
		switch (sourceType) {
		// 16 bit
		case 0:
			sourceId = new int[2];
			for (int i=0; i<2; i++) {
				if (index >= packet.length) {
					return null;
				}
				sourceId[i] = packet[index++];
			}
			break;
		// 64 bit
		case 1:
			sourceId = new int[8];
			for (int i=0; i<8; i++) {
				if (index >= packet.length) {
					return null;
				}
				sourceId[i] = packet[index++];
			}
			break;
		// QR code
		case 2:
			// QR-code addresses end at the first 0x00 byte; that byte is consumed, and the rest of
			// the 21 slots stay zero.
			sourceId = new int[21];
			for (int i=0; i<21; i++) {
				if (index >= packet.length) {
					return null;
				}
				sourceId[i] = packet[index++];
				if (sourceId[i] == 0x00) {
					break;
				}
			}
			break;
		default:
			return null;
		}
		
		// Everything after the address is data; it may be empty when the address ends the packet.
		int len = packet.length - index;
		data = new Integer[len];
		for (int i=0; i<len; i++) {
			data[i] = packet[index++];
		}
		
		WaspmoteSourceAddress src = new WaspmoteSourceAddress(sourceType, sourceId);
		WaspmoteApplicationMessage msg = new WaspmoteApplicationMessage(sequenceId, src);
		
		///////////////////////////////////////////
		// if the message contains only one frag 
		///////////////////////////////////////////
		if (fragId == 1 && isFirstFrag) {
			msg.firstReceivedTimeStamp = new Date().getTime();
			msg.setFragNum(fragId);
			msg.updatePayload(fragId, data);
			
			log.debug("Message payload:");
			for (int x: msg.getPayload()) {
				log.debug(Integer.toHexString(x) + " ");
			}
			return msg;
		}
		///////////////////////////////////////
		// if it is a multi-frag message
		///////////////////////////////////////
		else {
			// A message matches a pending one by sequence id and source address only, so fragments
			// from different sources never merge.
			if (!unfinishedRxMessages.isEmpty() && unfinishedRxMessages.contains(msg)) {
				// check if it is timeout
				long currTime = new Date().getTime();
				
				for (int i=0; i<unfinishedRxMessages.size(); i++) {
					WaspmoteApplicationMessage org = unfinishedRxMessages.get(i);
					// Stale entries are purged while scanning; i is decremented so the element
					// shifted into slot i is not skipped.
					if (currTime > org.firstReceivedTimeStamp + timeout) {
						unfinishedRxMessages.remove(org);
						i--;
						continue;
					}
					else {
						if (org.equals(msg)) {
							// The entry is taken out and put back only if still incomplete, so
							// completed messages leave the pending list.
							unfinishedRxMessages.remove(org);
							
							// remove previous message, update it and add it back after
							// assume no repeated frames
							if (isFirstFrag) {
								// reset fragNum to correct value
								org.setFragNum(fragId);
							}
							
							// update payload
							org.updatePayload(fragId, data);
							
							if (org.messageComplete()) {
			
								log.debug("Message payload:");
								for (int x: org.getPayload()) {
									log.debug(Integer.toHexString(x) + " ");
								}
								return org;
							}
							else {
								unfinishedRxMessages.add(org);
								return null;
							}
						}
					}
				}
				// timeout, the stale message was discarded; start a new one with this fragment
				if (isFirstFrag) {
					msg.setFragNum(fragId);
				}
				msg.firstReceivedTimeStamp = currTime;
				msg.updatePayload(fragId, data);
				unfinishedRxMessages.add(msg);
				return null;
			}
			else {
				// as long as the isFirstFrag flag is set, set fragNum (if set again, fragNum stay the same)
				if (isFirstFrag) {
					msg.setFragNum(fragId);
				}
				// The timestamp marks the first fragment seen, not the '#' fragment; a message
				// must complete within timeout ms of it.
				msg.firstReceivedTimeStamp = new Date().getTime();
				msg.updatePayload(fragId, data);
				unfinishedRxMessages.add(msg);
				return null;
			}
		}
	}
}
