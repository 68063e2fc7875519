/*
 * String constants naming four storage keys; this class only defines them.
 */
package com.ericsson.p2psip.m2m;

public class StorageKeys {
    public static final String LAST_BOOK_KEY = "last_book";
	public static final String SHORT_INFO_KEY = "short_info";
	public static final String LIST_NODES_KEY = "list_nodes";
	public static final String UPDATE_LIST_KEY = "update_list";
}
