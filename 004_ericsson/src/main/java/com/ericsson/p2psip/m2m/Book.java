/*
 * Keeps an ordered list of ProxyNode entries alongside a separate count npns, and writes them to
 * an EncodedSequence as the count followed by each node's own encoding. parse reads the same
 * layout back. getLength sizes a buffer for that layout, reserving 4 bytes for the count, and
 * getBytes allocates and fills one. insertAtEndPN is the only mutator that raises npns together
 * with the list. Encoding writes npns entries, so npns must not exceed the list size at that
 * point.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

public class Book implements Serializable {

	private static final long serialVersionUID = 4528160140392687842L;

  public static final int MAX_ProxyNodeS = 100;
  public static final int L_NUMBEROFProxyNodeS = 4;
	private int npns;
	private Vector pns;

	public Book() {
		npns = 0;
		pns = new Vector ();
	}
	
	/**
	 * The count is copied and a new Vector is built, but the ProxyNode objects are shared with b,
	 * so a change to a node through one Book shows in the other.
	 */
	public Book(Book b) {
		npns = b.npns;
		pns = new Vector();
		for (int i = 0; i < b.pns.size() ; i++)
		{
			pns.addElement((ProxyNode)(b.pns.elementAt(i)));
		}
	}

	public static Book parse(EncodedSequence p) {
		Book b = new Book();
		int tmp = 0;
		
		// An empty input gives an empty Book with count 0; otherwise the leading int decides how
		// many ProxyNode.parse calls consume the bytes that follow.
		if( p.getBytes().length == 0 ) {
			return b;
		}
		tmp = p.parseInt();
		b.setNpns(tmp);
		Vector newvector = new Vector();
		for (int i = 0; i < b.getNpns(); i++)
		{
			ProxyNode pn = ProxyNode.parse(p);
			newvector.addElement(pn);
		}
		b.setPns(newvector);
		return b;
	}
	
	public byte[] getBytes() {
		EncodedSequence p = new EncodedSequence(getLength());
		if( p.getBytes().length == 0 ) {
			return p.getBytes();
		}
		p.addInt(npns);
		for (int i = 0; i < npns; i++)
		{
			((ProxyNode)pns.elementAt(i)).encode(p);
		}
		return p.getBytes();
	}
	
	/**
	 * Writes at the caller's current position in p, so several objects can be packed into one
	 * sequence; the whole backing array is returned, not just the bytes written here.
	 */
	public byte[] encode(EncodedSequence p) {
		if( p.getBytes().length == 0 ) {
			return p.getBytes();
		}
		p.addInt(npns);
		for (int i = 0; i < npns; i++)
		{
			((ProxyNode)pns.elementAt(i)).encode(p);
		}
		return p.getBytes();
	}
	
	public int getLength() {
		int l = 4;
		// Sums over pns.size() rather than npns; for example, two nodes of 30 bytes each give 4 +
		// 60 = 64.
		for (int i = 0; i < pns.size(); i++)
		{
			l += ((ProxyNode)pns.elementAt(i)).getLength();
		}
		return l; 
	}

	public int getNpns() {
		return npns;
	}

	public void setNpns(int npns) {
		this.npns = npns;
	}

	public Vector getPns() {
		return pns;
	}

	public void setPns(Vector pns) {
		this.pns = pns;
	}

	/**
	 * Add one more ProxyNode and increase the npns.
	 * @param pn
	 */
	public void insertAtEndPN(ProxyNode pn) {
		pns.addElement(pn);
		setNpns(npns+1);
	}
	
	/**
	 * Replaces an entry in place. Neither this method nor updatePN changes npns, and both throw
	 * ArrayIndexOutOfBoundsException for a position outside the list.
	 */
	public void setPN(ProxyNode pn, int pos) {
		pns.setElementAt(pn, pos);
	}
	
	public void updatePN(ProxyNode pn, int pnPos) {
		pns.set(pnPos, pn);	
	}

	public void print() {
		System.out.println("Book {");
		for (int i = 0; i < pns.size(); i++)
		{
			((ProxyNode)pns.elementAt(i)).print();
		}
		System.out.println("}");		
	}
	
	/**
	 * Find the position of a Proxynode identifying the record
	 * of the passed proxynode. 
	 * @param pn
	 * @return the last matching position, or -1 if none matches
	 */
	public int findPN(ProxyNode pn) {
		int indicator_for_infinity = -1;
		// Scanning continues after a hit, so with record names a, b, a a search for a gives 2;
		// only names are compared, not endpoints.
		for( int i = 0 ; i < pns.size() ; i++)
		{
			if (((ProxyNode)pns.elementAt(i)).getPn().getName().equals( pn.getPn().getName() )) {
				indicator_for_infinity = i;
			}
		}
		return indicator_for_infinity;
	}
		
}
