/*
 * Abstract base for stored records keyed by a PeerID resource id and an integer kind, with an
 * absolute expiry time fixed at construction as Clock.now() plus a lifetime. Subclasses supply the
 * serialized bytes and a length estimate. Records are ordered by resource id alone, while
 * equals(ResourceRecord) also requires the same kind. The static kindToStr and strToKind translate
 * between kind numbers and their names.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.timer.Clock;

public abstract class ResourceRecord
{

	/**
	 * Each kind number pairs with the name string below it; kindToStr and strToKind translate
	 * between the two.
	 */
	public static final int CONTACT_RECORD_KIND = 0;
	public static final String CONTACT_RECORD = "contact-record";
	public static final int TURN_SERVER_KIND = 1;
	public static final String TURN_SERVER_RECORD = "turn-server";
	public static final int TEST_KIND = 2;
	public static final String TEST_RECORD = "test-record";
	public static final int BYTE_SEQUENCE_KIND = 3;
	public static final String BYTE_SEQUENCE_RECORD = "byte-sequence-record";
	public static final int REDIR_KIND = 4;
	public static final String REDIR_RECORD = "redir-record";
	public static final int INVALID_KIND = -1;

	private PeerID resourceID;
	private int kindID;
	/**
	 * Absolute time in Clock.now() units, or -1 meaning the record never expires.
	 */
	private long expiryTime;

	/**
	 * The array is wrapped in a PeerID of its own length. A lifetime of zero or less stores -1;
	 * for example, lifetime 30 at now 1000 gives expiryTime 1030.
	 */
	public ResourceRecord(byte[] resourceID, int kindID, long lifetime)
	{
		this.kindID = kindID;

		if (null == resourceID)
		{
			this.resourceID = null;
		} else
		{
			this.resourceID = new PeerID(resourceID, resourceID.length);
		}

		if (lifetime > 0)
		{
			expiryTime = Clock.now() + lifetime;
		} else
		{
			expiryTime = -1;
		}
	}

	/**
	 * Same expiry rule as the byte-array constructor, applied through setExpiryTime. The PeerID is
	 * stored as given.
	 */
	public ResourceRecord(PeerID resourceID, int kindID, int lifetime)
	{
		this.resourceID = resourceID;
		this.kindID = kindID;

		if (lifetime > 0)
		{
			setExpiryTime(Clock.now() + lifetime);
		} else
		{
			setExpiryTime(-1);
		}
	}

	public abstract byte[] getBytes();

	public abstract int getLengthEstimate();

	/**
	 * @return the resourceID
	 */
	public PeerID getResourceID()
	{
		return resourceID;
	}

	/**
	 * @param resourceID
	 *            the resourceID to set
	 */
	public void setResourceID(PeerID resourceID)
	{
		this.resourceID = resourceID;
	}

	/**
	 * @param expiryTime
	 *            the expiryTime to set
	 */
	public void setExpiryTime(long expiryTime)
	{
		this.expiryTime = expiryTime;
	}

	/**
	 * @return the expiryTime
	 */
	public long getExpiryTime()
	{
		return expiryTime;
	}

	/**
	 * When expiryTime is -1 (no expiry), the result is Integer.MAX_VALUE. A gap too large for int
	 * is clamped to the int range.
	 */
	public int getRemainingLifeTime()
	{
		long now = Clock.now();
		if (expiryTime == -1)
		{
			return Integer.MAX_VALUE;
		}
		// A positive result is the time left. Once expiry has passed, it goes negative: expiryTime
		// 1030 at now 1050 gives -20.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiryTime - now));
	}

	/**
	 * @return the kindID
	 */
	public int getKindID()
	{
		return kindID;
	}

	/**
	 * @param kindID
	 *            the kindID to set
	 */
	public void setKindID(int kindID)
	{
		this.kindID = kindID;
	}

	/**
	 * Only resource ids are compared; kind plays no part in the ordering.
	 */
	public int compareTo(ResourceRecord to)
	{
		return resourceID.compareTo(to.resourceID);

	}

	public int compareTo(PeerID to)
	{

		return resourceID.compareTo(to);

	}

	/**
	 * Build a String representation of this class.
	 * 
	 * @return the output string
	 */
	public String toString()
	{
		String outStr = "";

		outStr += "Resource ID: " + resourceID.toShortHexString() + "\n";
		outStr += "Kind-ID: " + kindID + "\n";
		outStr += "Expires: " + expiryTime + "\n";

		return outStr;
	}

	public boolean equals(ResourceRecord toResRec)
	{

		// Two records match only when both kind and resource id are equal.
		if (kindID != toResRec.kindID)
		{
			return false;
		}

		if (0 != resourceID.compareTo(toResRec.resourceID))
		{
			return false;
		}

		return true;
	}

	public static String kindToStr(int kind)
	{
		String kindStr;

		// Any number without a case below, including INVALID_KIND, maps to "Unknown".
		switch (kind)
		{
		case CONTACT_RECORD_KIND:
			kindStr = CONTACT_RECORD;
			break;
		case TURN_SERVER_KIND:
			kindStr = TURN_SERVER_RECORD;
			break;
		case TEST_KIND:
			kindStr = TEST_RECORD;
			break;
		case BYTE_SEQUENCE_KIND:
			kindStr = BYTE_SEQUENCE_RECORD;
			break;
		case REDIR_KIND:
			kindStr = REDIR_RECORD;
			break;
		default:
			kindStr = "Unknown";
			break;
		}

		return kindStr;
	}

	public static int strToKind(String kindStr)
	{
		int kind = INVALID_KIND;

		// Names match case-insensitively; a string matching none of them leaves INVALID_KIND.
		if (kindStr.equalsIgnoreCase(CONTACT_RECORD))
		{
			kind = CONTACT_RECORD_KIND;
		} else if (kindStr.equalsIgnoreCase(TURN_SERVER_RECORD))
		{
			kind = TURN_SERVER_KIND;
		} else if (kindStr.equalsIgnoreCase(BYTE_SEQUENCE_RECORD))
		{
			kind = BYTE_SEQUENCE_KIND;
		} else if (kindStr.equalsIgnoreCase(TEST_RECORD))
		{
			kind = TEST_KIND;
		} else if (kindStr.equalsIgnoreCase(REDIR_RECORD))
		{
			kind = REDIR_KIND;
		}

		return kind;

	}

}
