/*
 * Holds four string constants used as keys, named for the last book, short info, node list and
 * update list.
 */
package com.ericsson.p2psip.m2m;

public class M2MCEKeys
{
	public static final String LASTBOOK = "last_book";
	public static final String SHORTINFO = "short_info";
	public static final String LISTNODES = "list_nodes";
	public static final String UPDATELIST = "update_list";

}
