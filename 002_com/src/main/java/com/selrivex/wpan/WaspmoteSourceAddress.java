/*
 * Holds a message source's address type and its address bytes. Equality first compares the type,
 * then each byte.
 */
package com.selrivex.wpan;

/**
 *	 Source address of a Waspmote application message: address type and address bytes
 */
public class WaspmoteSourceAddress {
	public int sourceType;
	public int[] sourceId;

	public WaspmoteSourceAddress(int sourceType) {
		this.sourceType = sourceType;
		
		// Types 0, 1 and 2 get arrays of 2, 8 and 21 bytes; any other type leaves sourceId null.
		switch (this.sourceType) {
		// 16 bit
		case 0:
			sourceId = new int[2];
			break;
		// 64 bit
		case 1:
			sourceId = new int[8];
			break;
		// QR code
		case 2:
			sourceId = new int[21];
			break;
		}
	}
	
	public WaspmoteSourceAddress(int sourceType, int[] sourceId) {
		this.sourceType = sourceType;
		this.sourceId = sourceId;
	}
		
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o instanceof WaspmoteSourceAddress) == false) return false;
		WaspmoteSourceAddress addr = (WaspmoteSourceAddress)o;
		if (this.sourceType != addr.sourceType) return false;
		
		// Compares only as many bytes as this array holds, so both sides are expected to carry
		// same-sized arrays for their type.
		for (int i=0; i<this.sourceId.length; i++) {
			if (this.sourceId[i] != addr.sourceId[i]) {
				return false;
			}
		}
		
		return true;
	}
}
