package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

/**
 * This class contains data about one buddy.
 * 
 */
public class Buddy implements ISerializable {
	/**
	 * Display name.
	 * 
	 */
	private String name;

	/**
	 * SIP URI.
	 * 
	 */
	private String uri;

	/**
	 * IP address of the peer.
	 * 
	 */
	private IPEndpoint ipAddress;
	
	/**
	 * Status of the buddy.
	 * 
	 */
	private int status;
	
	/**
	 * Longest string toString returns, including the closing ">". Longer text is cut to 24
	 * characters plus "...>", exactly 28 characters.
	 */
	static private final int MAX_BUDDY_STRING_LENGTH = 28;

	/**
	 * Constructor.
	 * 
	 */
	public Buddy() {
		this.name = null;
		this.uri = null;
		ipAddress = null;
		// Every constructor starts a buddy at status 1; nothing here sets any other default.
		status = 1;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Display name of the buddy.
	 * @param uri
	 *            SIP URI of the buddy.
	 */
	public Buddy(String name, String uri) {
		this.name = name;
		this.uri = uri;
		ipAddress = null;
		status = 1;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Display name of the buddy.
	 * @param uri
	 *            SIP URI of the buddy.
	 * @param ipe
	 *            IP endpoint of the peer.
	 */
	public Buddy(String name, String uri, IPEndpoint ipe) {
		this.name = name;
		this.uri = uri;
		ipAddress = ipe;
		status = 1;
	}

	/**
	 * Returns the name of the buddy.
	 * 
	 * @return display name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the buddy.
	 * 
	 * @param name
	 *            display name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the SIP URI of the buddy.
	 * 
	 * @return SIP URI
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the SIP URI of the buddy.
	 * 
	 * @param uri
	 *            SIP URI
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns the IP endpoint of the peer.
	 * 
	 * @return IP endpoint of the buddy
	 */
	public IPEndpoint getIPEndpoint() {
		return ipAddress;
	}

	/**
	 * Sets the IP endpoint of the peer.
	 * 
	 * @param ipAddress
	 *            IP endpoint
	 */
	public void setIPEndpoint(IPEndpoint ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Returns the status of the buddy.
	 * 
	 * @return Status of the buddy.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status of the buddy.
	 * 
	 * @param status
	 *            Status of the buddy.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Serializes this buddy so that it can be saved into a stream. This method
	 * serializes just the display name and the Uri.
	 * 
	 * @param s
	 *            serializer to be used
	 */
	public void serialize(Serializer s) {
		try {
			// The order name then URI must match deserialize. The IP endpoint and status are never
			// written, so they are lost on a save and load.
			s.writeUTF(name);
			s.writeUTF(uri);
		} 
		catch (IOException e) {
			P2pSipLogger.getInstance().warning("Buddy.serialize( ): An exception was caught: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Deserializes the data from the given stream. The order how the data was
	 * serialized has to be preserved.
	 * 
	 * @param d
	 *            Stream that should contain the serialized buddy.
	 */
	public void deserialize(Deserializer d) {
		P2pSipLogger.getInstance().enter("Buddy.deserialize( )");
		try {
			// Reads must stay in the same order as serialize writes them.
			name = d.readUTF();
			uri = d.readUTF();
		} 
		catch (IOException e) {
			P2pSipLogger.getInstance().warning("Buddy.deserialize( ): An exception was caught: " + e.toString());
			e.printStackTrace();
		}

		P2pSipLogger.getInstance().exit("Buddy.deserialize( )");
	}

	/**
	 * Returns true if the two buddies are equal.
	 * 
	 * @param b
	 *            Buddy to be compared with.
	 * @return true if the display names of the buddies are equal
	 */
	public boolean equals(Buddy b) {
		if (b.getName().equals(name))
			return true;
		else
			return false;
	}

	/**
	 * Returns information about the buddy.
	 * 
	 * @return information about the buddy.
	 */
	public String toString() {
		// Example: with name "Bob" and a URI that is already 30 characters once its scheme is
		// removed, s becomes longer than 27, and the result is its first 24 characters followed by
		// "...>".
		String s = P2pSipUIUtils.removeSipUriScheme(uri);
		s = name + " <" + s;

		String s2;
		if (s.length() > (MAX_BUDDY_STRING_LENGTH - 1)) {
			s2 = s.substring(0, MAX_BUDDY_STRING_LENGTH - 4);
			s2 += "...>";
		} 
		else
			s2 = s + ">";

		return s2;
	}
}
