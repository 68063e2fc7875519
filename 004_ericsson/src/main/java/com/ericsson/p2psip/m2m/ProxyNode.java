package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

/**
 * This is a proxy node together with its local nodes. nlns is the count written on the wire, and
 * it must equal lns.size().
 */
public class ProxyNode implements Serializable {

	private static final long serialVersionUID = 987001126756600075L;
	private Record pn;
	private int nlns;
	private Vector lns;
	
	/**
	 * Empty constructor, sets values to default
	 */
	public ProxyNode(){
		this.pn = new Record();
		this.nlns = 0;
		this.lns = new Vector();
	}
	/**
	 * Initializer for proxy node, default number of local neighbours is 0
	 * @param n
	 */
	public ProxyNode(Record n){
		this.pn = n;
		this.nlns = 0;
		this.lns = new Vector();
	}
	/**
	 * Copy constructor 
	 * @param t
	 */
	public ProxyNode(ProxyNode t){
		// The copy gets a new Vector, but it shares the PN and each LN Record with the original.
		this.pn = t.pn;
		this.nlns = t.nlns;
		this.lns = new Vector();
		
		for(int i = 0; i < t.lns.size(); i++){
			lns.addElement( (Record)t.lns.elementAt(i) );
		}
	}
	
	/**
	 * Returns the Proxy Node as a ProxyNode by parsing the sequence
	 * 
	 * Layout in the datagram is:
	 * 
	 * PN	| NLNS |	LNS (each have 72 bytes) |
	 * (72)	| (4)  |
	 * 
	 * @param seq
	 * @return The parsed
	 */
	public static ProxyNode parse(EncodedSequence seq){
		ProxyNode pn = new ProxyNode();
		pn.setPn( Record.parse(seq) );
		// The count is read from the data and is not bounded. A count of zero or less yields an
		// empty LN list.
		pn.setNlns( seq.parseInt() );
		
		Vector lns = new Vector();
		
		for(int i = 0; i < pn.getNlns(); i++){
			lns.addElement( Record.parse(seq) );
		}
		pn.setLns(lns);
		
		return pn;
	}
	/**
	 * Encoded the proxy node by adding the bytes to an EncodedSequence
	 * @param seq
	 * @return
	 */
	public byte[] encode(EncodedSequence seq){
		// This writes nlns records, so lns must hold at least nlns entries or elementAt throws.
		pn.encode(seq);
		seq.addInt(nlns);
		for(int i = 0; i < nlns; i++){
			Record r = (Record) lns.elementAt(i);
			r.encode(seq);
		}
		
		return seq.getBytes();
	}
	
	public byte[] getBytes(){
		EncodedSequence seq = new EncodedSequence(this.getLength());
		pn.encode(seq);
		seq.addInt(nlns);
		for(int i = 0; i < nlns; i++){
			Record r = (Record) lns.elementAt(i);
			r.encode(seq);
		}
		
		return seq.getBytes();
	}
	/**
	 *@return The proxy node
	 */
	public Record getPn() {
		return pn;
	}
	/**
	 * Sets a new PN
	 * @param pn, the new PN
	 */
	public void setPn(Record pn) {
		this.pn = pn;
	}
	/**
	 * @return number of LNs in the vector
	 */
	public int getNlns() {
		return nlns;
	}
	/**
	 * Sets the number of LNs
	 * @param nlns
	 */
	public void setNlns(int nlns) {
		this.nlns = nlns;
	}
	/**
	 * @return A vector of LNs (Records) which are local to the PN
	 */
	public Vector getLns() {
		return lns;
	}
	/**
	 * Set a new set of local nodes
	 * @param lns
	 */
	public void setLns(Vector lns) {
		this.lns = lns;
	}
	
	/** @return the total length of the parsed object */
	public int getLength(){ return 80 + lns.size() * Record.LENGTH; }
	/** Prints the entire object and the sub-elements */
	public void print(){
		System.out.println("PN: " + pn.toString());
		if(nlns > 0){
			System.out.println("  LNs:");
			for(int i = 0; i< lns.size(); i++){
				Record r = (Record)lns.elementAt(i);
				System.out.println("     " + i + r.toString());
			}
		}
	}
	
	/**
	 * Appends a new LN to the proxy node
	 */
	public void addLN(Record node){
		// Only addLN keeps nlns in step with lns. setLns and setNlns each change just one of them.
		lns.add(node);
		setNlns(nlns + 1);
	}
}
