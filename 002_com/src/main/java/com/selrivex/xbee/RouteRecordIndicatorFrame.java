package com.selrivex.xbee;

import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;

import java.util.Arrays;

/**
 * Parses a Route Record Indicator frame, type 0xA1, from an int array of byte values.
 */
public class RouteRecordIndicatorFrame {

	public static final int FRAME_ID = 0xA1;
	
	private XBeeAddress64 srcAddr64;
	private XBeeAddress16 srcAddr16;
	private int recvOptions;
	private int numberofAddresses;
	private XBeeAddress16[] addresses;
	
	private int length;
	
	/**
	 * The packet starts at the length bytes, without the 0x7E start byte. The frame type is at
	 * index 2, the 64-bit source at 3..10, the 16-bit source at 11..12, and then the options and
	 * address count.
	 */
	public RouteRecordIndicatorFrame(int[] packet) throws Exception {
		
		//Sample 5 Node Packet is below:
		/*
		 * 7E 00 1C A1 00 13 A2 00 40 D8 90 BA 28 94 61 7D 02 02 0A 0C 86 2E 15
		 * 7E 00 23 A1 00 13 A2 00 40 60 98 20 28 9F 9B 87 04 0A 0C 0C 94 F7 1A 07 F8 78 8B
		 */
		
		// Sanity checks
		if (packet.length < 16 || packet[2] != FRAME_ID)
			throw new Exception("Bad packet");
		
		// The Route Record Indicator contains only one 64 bit address and multiple 16 bit addresses.
		
		this.length = (packet[0]*256) + packet[1];
		
		// Reads bytes 3..10.
		setSourceAddress64(new XBeeAddress64(Arrays.copyOfRange(packet, 3, 3+8)));
		setSourceAddress16(new XBeeAddress16(Arrays.copyOfRange(packet, 11, 11+2) ));
		
		// Index 13 holds the receive options and index 14 the count of addresses.
		this.recvOptions = packet[14-1];
		this.numberofAddresses = packet[15-1];

		if(this.numberofAddresses == 0) {
			// When the count is zero, addresses stays null and is not an empty array.
			this.addresses = null;
		} else {
			// The 16 bit addresses follow the address count byte
			int index = 15;
			this.addresses = new XBeeAddress16[this.numberofAddresses];
			// The loop is bounded by the declared frame length and the array size, so a short
			// packet leaves the trailing entries null.
			for (int i = 0; i < this.numberofAddresses && index <= this.length && (index+1) < packet.length; i++) {
				addresses[i] = new XBeeAddress16 (packet[index++], packet[index++]);
			}
		}
		
	}

	public void setSourceAddress64(XBeeAddress64 srcAddr64) {
		this.srcAddr64 = srcAddr64;
	}

	public XBeeAddress64 getSourceAddress64() {
		return srcAddr64;
	}

	public void setSourceAddress16(XBeeAddress16 srcAddr16) {
		this.srcAddr16 = srcAddr16;
	}

	public XBeeAddress16 getSourceAddress16() {
		return srcAddr16;
	}

	public int getRecvOptions() {
		return recvOptions;
	}	
}
