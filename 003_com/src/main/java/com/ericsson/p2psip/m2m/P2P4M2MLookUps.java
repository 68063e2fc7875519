package com.ericsson.p2psip.m2m;

import java.io.Serializable;

/**
 * @class : P2P4M2MLookUps.java
 *
 * @brief : This class has the strings with the lookups for different default keys for the P2P4M2M default DHT functionality.
 * The lookups will have to be updated in here if some default functionality of the P2P4M2M is added, modified or removed.
 * 
 * In order to add or remove values in the DHT according to the Default Functionality the strings must be modified according to the 
 * new needed keys
 * 
 */
public class P2P4M2MLookUps implements Serializable {
	
	/**
	 * Auto-generated serial ID
	 */
	private static final long serialVersionUID = -9005762249719130025L;
	
	/*
	 * Join and Leave strings with the keys to search for in the DHT.
	 */
	
	private String lookup_shortinfo_join = "null";
	/**
	 * Every lookup key defaults to the literal text "null", not a null reference, so callers get a
	 * non-null string until a setter is called.
	 */
	private String lookup_shortinfo_leave = "null";
	
	private String lookup_record_join = "null";
	private String lookup_record_leave = "null";
	
	private String lookup_name_join = "null";
	private String lookup_name_leave = "null";
	
	private String lookup_last_book_join = "null";
	private String lookup_last_book_leave = "null";
	
	private String lookup_update_list_join = "null";
	private String lookup_update_list_leave = "null";
	
	/**
	 * These getters and setters store and return the strings as given, without validation or
	 * copying.
	 */
	private String lookup_getString = "null";
	private String lookup_getIP = "null";
	private String lookup_getList = "null";
	private String lookup_getUpdates = "null";
	
	
	
	//Getters and setters for the lookup strings
	
	public String getLookup_getString() {
		return lookup_getString;
	}
	public void setLookup_getString(String lookup_getString) {
		this.lookup_getString = lookup_getString;
	}
	public String getLookup_getUpdates() {
		return lookup_getUpdates;
	}
	public void setLookup_getUpdates(String lookup_getUpdates) {
		this.lookup_getUpdates = lookup_getUpdates;
	}
	public String getLookup_shortinfo_join() {
		return lookup_shortinfo_join;
	}
	public void setLookup_shortinfo_join(String lookup_shortinfo_join) {
		this.lookup_shortinfo_join = lookup_shortinfo_join;
	}
	public String getLookup_shortinfo_leave() {
		return lookup_shortinfo_leave;
	}
	public void setLookup_shortinfo_leave(String lookup_shortinfo_leave) {
		this.lookup_shortinfo_leave = lookup_shortinfo_leave;
	}
	public String getLookup_record_join() {
		return lookup_record_join;
	}
	public void setLookup_record_join(String lookup_record_join) {
		this.lookup_record_join = lookup_record_join;
	}
	public String getLookup_record_leave() {
		return lookup_record_leave;
	}
	public void setLookup_record_leave(String lookup_record_leave) {
		this.lookup_record_leave = lookup_record_leave;
	}
	public String getLookup_name_join() {
		return lookup_name_join;
	}
	public void setLookup_name_join(String lookup_name_join) {
		this.lookup_name_join = lookup_name_join;
	}
	public String getLookup_name_leave() {
		return lookup_name_leave;
	}
	public void setLookup_name_leave(String lookup_name_leave) {
		this.lookup_name_leave = lookup_name_leave;
	}
	public String getLookup_last_book_join() {
		return lookup_last_book_join;
	}
	public void setLookup_last_book_join(String lookup_last_book_join) {
		this.lookup_last_book_join = lookup_last_book_join;
	}
	public String getLookup_last_book_leave() {
		return lookup_last_book_leave;
	}
	public void setLookup_last_book_leave(String lookup_last_book_leave) {
		this.lookup_last_book_leave = lookup_last_book_leave;
	}
	public String getLookup_update_list_join() {
		return lookup_update_list_join;
	}
	public void setLookup_update_list_join(String lookup_update_list_join) {
		this.lookup_update_list_join = lookup_update_list_join;
	}
	public String getLookup_update_list_leave() {
		return lookup_update_list_leave;
	}
	public void setLookup_update_list_leave(String lookup_update_list_leave) {
		this.lookup_update_list_leave = lookup_update_list_leave;
	}
	public String getLookup_getIP() {
		return lookup_getIP;
	}
	public void setLookup_getIP(String lookup_getIP) {
		this.lookup_getIP = lookup_getIP;
	}
	public String getLookup_getList() {
		return lookup_getList;
	}
	public void setLookup_getList(String lookup_getList) {
		this.lookup_getList = lookup_getList;
	}

	
	
}
