package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

/**
 * @class : ProxyNode.java
 *
 * @brief : ProxyNode in charge of the index of the keys that must be retrieved from the P2P-M2M overlay.
 * if one of the PNs crashes the LNs must join with a new PN and tell it the keys that it is in charge of.
 */
public class ProxyNode implements Serializable{

	/**
	 * Auto-generated Serial ID
	 */
	private static final long serialVersionUID = 987001126756600075L;
	
	/**
	 * The nlns field must equal lns.size(); encode and getBytes write nlns entries and read that
	 * many elements from lns.
	 */
	private Record pn;
	private int nlns;
	private Vector<Record> lns;
	
	/***
	 * Constructor
	 */
	public ProxyNode () {
		this.pn = new Record();
		this.nlns = 0;
		this.lns = new Vector<Record>();
	}

	/***
	 * Constructor
	 * @param proxynodeinfo Record of the proxy node
	 */
	public ProxyNode (Record proxynodeinfo) {
		this.pn = proxynodeinfo;
		this.nlns = 0;
		this.lns = new Vector<Record>();
	}
	
	/**
	 * Constructor
	 * @param another One Proxy node
	 */
	public ProxyNode (ProxyNode another) {
		this.pn = another.pn;
		this.nlns = another.nlns;
		this.lns = new Vector<Record> ();
		for (int i = 0; i < another.lns.size(); i++)
			this.lns.addElement(another.lns.elementAt(i));
	}

	/**
	 * @brief parse a ProxyNode
	 * @param encodedSequence	data received in the form of a sequence of
	 * bytes
	 * @return	ProxyNode object
	 */
	public static ProxyNode parse (EncodedSequence encodedSequence) {

		ProxyNode n = new ProxyNode();

		// PN
		n.setPn(Record.parse(encodedSequence));

		// NLNS
		int count = encodedSequence.parseInt();
		// The count is checked against the length of the whole buffer so that a corrupt count
		// cannot drive the loop below to an absurd size. Each entry takes at least one byte.
		if (count < 0 || count > encodedSequence.getBytes().length) {
			throw new IllegalArgumentException("Invalid number of LNs: " + count);
		}

		// LNS
		Vector<Record> lns = new Vector<Record> ();
		for (int i = 0; i < count; i++) {
			Record entry = Record.parse(encodedSequence);
			lns.addElement(entry);
		}
		// The count is taken from the parsed list rather than the wire value, which keeps nlns
		// consistent with lns.
		n.setNlns(lns.size());
		n.setLns(lns);

		return n;

	}

	/**
	 * @brief	encode data
	 * @return	array of bytes
	 */
	public byte[] encode (EncodedSequence encodedSequence) {

		// PN
		this.pn.encode(encodedSequence);

		// NLS
		encodedSequence.addInt(this.nlns);

		// LNS
		for (int i = 0; i < this.nlns; i++) {
			Record entry = this.lns.elementAt(i);
			entry.encode(encodedSequence);
		}

		// This returns the bytes of the shared sequence, which can include data written before
		// this node.
		return encodedSequence.getBytes();
	}

	/**
	 * @brief get the bytes
	 * @return array of bytes
	 */
	public byte[] getBytes () {

		// The buffer is sized from getLength, so it depends on the fixed per-record sizes assumed
		// there.
		EncodedSequence encodedSequence = new EncodedSequence(
				this.getLength());

		// PN
		this.pn.encode(encodedSequence);

		// NLS
		encodedSequence.addInt(this.nlns);

		// LNS
		for (int i = 0; i < this.nlns; i++) {
			Record entry = this.lns.elementAt(i);
			entry.encode(encodedSequence);
		}

		return encodedSequence.getBytes();
	}

	/**
	 * @brief get the PN
	 * @return Record of the proxy node
	 */
	public Record getPn () {
		return pn;
	}
	
	/**
	 * @brief set Pn
	 */
	public void setPn (Record pn) {
		this.pn = pn;
	}
	
	/**
	 * @brief get the number of LNs that this proxy node is in charge of
	 * @return number of LNs
	 */
	public int getNlns () {
		return nlns;
	}
	
	/**
	 * @brief set the number of LNs that this proxy node is in charge of
	 * @param nlns
	 */
	public void setNlns(int nlns) {
		this.nlns = nlns;
	}
	
	/**
	 * @brief get LNs
	 * @return Records of the LNs
	 */
	public Vector<Record> getLns () {
		return lns;
	}
	
	/**
	 * @brief set LNs
	 */
	public void setLns (Vector<Record> lns) {
		this.lns = lns;
	}
	
	/**
	 * @brief Get the encoded length of this proxy node
	 * @return length in bytes
	 */
	public int getLength () {
		// This assumes fixed encoded sizes of 80 bytes for the proxy record plus count, and 72
		// bytes per LN record. For example, 3 LNs give 80 + 3 * 72 = 296 bytes.
		return 80 + this.lns.size() * 72;
	}
	
	/**
	 * @brief Print a Proxy Node
	 */
	public void print () {
		System.out.println("PN: "+pn.toString());
		if (nlns>0) {
			System.out.println("  LNs:");
			for (int i=0; i<lns.size(); i++) {
				Record entry = lns.elementAt(i);
				System.out.println("     "+i+entry.toString());
			}
		}
	}
	
	/**
	 * @brief Adds the Record of the LN to the /VECTOR/ of LNs
	 * @param r Record of the LN
	 */
	public void addLN(Record r){
		this.lns.add(r);
		// Each added record increments nlns as well, so the count and the vector stay equal.
		this.setNlns(this.nlns+1);
	}

}
