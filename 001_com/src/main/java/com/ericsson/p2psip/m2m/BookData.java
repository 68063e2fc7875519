/*
 * Holds one node's bookkeeping state: an int index plus short info, book list, update list and
 * local record, all serialized with the object, so IM2M.getBookData can return it over RMI.
 * Getters hand out the held objects themselves, not copies, so callers change this state in place.
 */
package com.ericsson.p2psip.m2m;

import java.io.Serializable;

/**
 * A class for bookkeeping information held by the local node.
 */

public class BookData implements Serializable {

	private static final long serialVersionUID = 7328984355334570717L;
	
	/*Local Node Unique Identifier*/
	private int index;
    
	/*Library Data*/
	private ShortInfo shortInfo;
	private RecordList bookList;
	private UpdateList updateList;
	
	private LocalNodeSet localRecord;
	
	/**
	 * Every field starts as a fresh empty object and the index as -1, so getters return non-null
	 * until a setter stores null.
	 */
	public BookData() {
		index = -1;
		shortInfo = new ShortInfo();
		bookList = new RecordList();
		updateList = new UpdateList();
		localRecord = new LocalNodeSet();
	}
	
	public int getIndex(){
		return index;
	}
	
    public void setIndex(int index){
    	this.index = index;
    }
    
    /*Getters and Setters*/
	public ShortInfo getShortInfo() {
		return shortInfo;
	}
	
	public void setShortInfo( ShortInfo _shortInfo) {
		this.shortInfo = _shortInfo;
	}
	
	public RecordList getBookList() {
		return bookList;
	}
	
	public void setBookList(RecordList _book) {
		this.bookList = _book;
	}
	
	public UpdateList getUpdateList(){
		return updateList;
	}
	
	public void setUpdateList( UpdateList _updateList ){
		this.updateList = _updateList;
	}
	
	public LocalNodeSet getLocalRecord(){
		return localRecord;
	}
	
	public void setLocalRecord(LocalNodeSet _localRecord){
		localRecord = _localRecord;
	}
	    
}
