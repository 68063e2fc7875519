/*
 * Groups one node's book number, short info, own book, update list and proxy node into a single
 * serializable holder. The getters and setters store and return plain references, so changes a
 * caller makes to a returned object show up in this holder.
 */
package com.ericsson.p2psip.m2m;

import java.io.Serializable;

/**
 * Bookkeeping holds mybooknumber, shortinfo, mybook, ulist and pnode.
 */
public class Bookkeeping implements Serializable
{
	private static final long serialVersionUID = 7328984355334570717L;
	/**
	 * Stays -1 until setMybooknumber is called, since nothing else in this class assigns it.
	 */
	private int mybooknumber = -1;

	private ShortInfo shortinfo = new ShortInfo();

	private Book mybook;
	private UpdateList ulist = new UpdateList();

	private ProxyNode pnode;

	public Bookkeeping()
	{
		// Starts as an empty Book with npns 0 and no entries, so its getLength is just the count
		// field, L_NUMBEROFProxyNodeS.
		mybook = new Book();
		pnode = new ProxyNode();
	}

	public int getMybooknumber()
	{
		return mybooknumber;
	}

	public void setMybooknumber(int mybooknumber)
	{
		this.mybooknumber = mybooknumber;
	}

	public ShortInfo getShortinfo()
	{
		return shortinfo;
	}

	public void setShortinfo(ShortInfo shortinfo)
	{
		this.shortinfo = shortinfo;
	}

	public Book getMybook()
	{
		return mybook;
	}

	public void setMybook(Book mybook)
	{
		this.mybook = mybook;
	}

	public UpdateList getUlist()
	{
		return ulist;
	}

	public void setUlist(UpdateList ulist)
	{
		this.ulist = ulist;
	}

	public ProxyNode getPnode()
	{
		return pnode;
	}

	public void setPnode(ProxyNode pnode)
	{
		this.pnode = pnode;
	}

}
