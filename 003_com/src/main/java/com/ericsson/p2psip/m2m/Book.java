package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

/**
 * 
 * Book information is the list of proxy nodes, it a list of "proxy nodes".
 * 
 * <li>NPNS is the number of proxy peers in this list.</li>
 * 
 * <li>The list itself is a simple concatenation of proxy nodes, i.e. there is no container.
 * Elements in this list are not ordered in any particular way.</li>
 * 
 */
public class Book implements Serializable
{

	private static final long serialVersionUID = 4528160140392687842L;

	// Constant size information
	public static final int MAX_ProxyNodeS = 100;
	public static final int L_NUMBEROFProxyNodeS = 4;

	// The actual Book information
	private int npns;
	/**
	 * pns and npns are kept in step only by insertAtEndPN and parse; setNpns and setPns can set
	 * them apart, and encoding trusts npns.
	 */
	private Vector<ProxyNode> pns;

	/**
	 * constructor.
	 */
	public Book()
	{
		npns = 0;
		pns = new Vector<ProxyNode>();
	}

	/**
	 * copy constructor; copies the list itself, the proxy node entries are shared.
	 * 
	 * @param another
	 */
	public Book(Book another)
	{
		this.npns = another.npns;
		this.pns = new Vector<ProxyNode>();

		// Entries are shared with the source book, so changing a node through one book changes it
		// in both.
		for(int i = 0; i < another.pns.size(); i++)
			pns.addElement(another.pns.elementAt(i));

	}

	/** 
	 * static member that allows for the generation of Book objects
	 * from an encoded byte stream.
	 * @param encodedSequence
	 * @return book
	 */
	public static Book parse(EncodedSequence encodedSequence)
	{

		Book book = new Book();

		// An empty input gives an empty book without reading anything.
		if(encodedSequence.getBytes().length != 0)
		{
			int count = encodedSequence.parseInt();
			// The count is bounded before use so a corrupt header cannot drive an unbounded parse
			// loop.
			if(count < 0 || count > MAX_ProxyNodeS)
				throw new IllegalArgumentException("Invalid number of proxy nodes: " + count);
			book.setNpns(count);

			// pulling out data from the encodedsequence is touchy business...
			// you have to be aware of the sequence of data in the encodedsequence.
			Vector<ProxyNode> pns = new Vector<ProxyNode>();
			for(int i = 0; i < book.npns; i++)
			{
				ProxyNode entry = ProxyNode.parse(encodedSequence);
				pns.addElement(entry);
			}
			book.setPns(pns);

			return book;
		}
		return book;

	}

	/**
	 * method that allows for the creation of encoded sequences from book objects
	 * which can then be passed around (i.e. sent over the wire)
	 * @return Encodedsequence bytes
	 */
	public byte[] getBytes()
	{
		// The buffer size comes from pns.size(), while the loop writes npns entries; the two must
		// agree for the bytes to fit.
		EncodedSequence encodedSequence = new EncodedSequence(getLength());

		if(encodedSequence.getBytes().length != 0)
		{
			encodedSequence.addInt(npns);

			// add data to the encodedsequence. touchy business...
			// you have to be aware of the sequence of data in the encodedsequence.
			for(int i = 0; i < npns; i++)
			{
				ProxyNode entry = pns.elementAt(i);
				entry.encode(encodedSequence);
			}
		}
		return encodedSequence.getBytes();
	}

	/**
	 * @param encodedSequence
	 * @return encodedsequence bytes
	 */
	public byte[] encode(EncodedSequence encodedSequence)
	{

		if(encodedSequence.getBytes().length != 0)
		{
			encodedSequence.addInt(npns);

			// add data to the encodedsequence. touchy business...
			// you have to be aware of the sequence of data in the encodedsequence.
			for(int i = 0; i < npns; i++)
			{
				ProxyNode entry = pns.elementAt(i);
				entry.encode(encodedSequence);
			}
		}
		return encodedSequence.getBytes();
	}

	/**
	 * @return length of the book
	 */
	public int getLength()
	{
		int length = 0;
		// The count header takes four bytes, so an empty book is 4 bytes long.
		length += L_NUMBEROFProxyNodeS;

		for(int i = 0; i < pns.size(); i++)
		{
			ProxyNode entry = pns.elementAt(i);
			length += entry.getLength();
		}
		return length;
	}

	/**
	 * @return Npns
	 */
	public int getNpns()
	{
		return npns;
	}

	/**
	 * @param npns
	 */
	public void setNpns(int npns)
	{
		this.npns = npns;
	}

	/**
   * @return Vector<ProxyNode>
   */
	public Vector<ProxyNode> getPns()
	{
		return pns;
	}

	/**
	 * @param pns
	 */
	public void setPns(Vector<ProxyNode> pns)
	{
		this.pns = pns;
	}

	/**
	 * @param pninfo
	 */
	public void insertAtEndPN(ProxyNode pninfo)
	{
		pns.addElement(pninfo);
		setNpns(npns + 1);
	}

	/**
	 * @param pos
	 * @param pninfo
	 */
	public void setPN(ProxyNode pninfo, int pos)
	{
		pns.setElementAt(pninfo, pos);
	}

	/**
	 * @param pos
	 * @param pninfo
	 */
	public void updatePN(ProxyNode pninfo, int pos)
	{
		pns.set(pos, pninfo);
	}

	/**
	 * printing out the complete book object for diagnostic purpose
	 */
	public void print()
	{
		// loop through all (proxy) nodes..
		System.out.println("Book {");
		for(int i = 0; i < pns.size(); i++)
		{
			ProxyNode entry = pns.elementAt(i);
			entry.print();
		}
		System.out.println("}");
	}

	/**
	 * @param pnode
	 * @return index of the last entry with the same proxy node name, or -1.
	 */
	public int findPN(ProxyNode pnode)
	{
		int result = -1;
		for(int i = 0; i < pns.size(); i++)
		{
			ProxyNode entry = pns.elementAt(i);
			// The scan does not stop at the first match, so with duplicate names the last index
			// wins.
			if(entry.getPn().getName().equals(pnode.getPn().getName()))
				result = i;
		}
		return result;
	}

}
