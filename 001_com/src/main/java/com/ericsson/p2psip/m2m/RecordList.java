package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import java.io.Serializable;
import java.util.Vector;

/**
 * List of local node records kept as the shared book.
 */


public class RecordList implements Serializable{
	
	/**
	 * Default serial UID
	 */
	private static final long serialVersionUID = 4528160140392687842L;

	/** Maximum number of Records in the book. */
	public static final int MAX_RECORDS = 100;
	
	/** The number of bytes used for the header in an
	 *  encoded Book. */
	public static final int HEADER_SIZE = 4;
	
	/**
	 * Written into the header; encode and encodeTo trust it to match the vector size.
	 */
	private int count;
	private Vector records;
	
	/**
	 * Class constructor
	 */
	public RecordList(){
		count = 0;
		records = new Vector();
	}

	/**
	 * Class constructor
	 * 
	 @param _old	the old book to use for creating the new book
	 */
	public RecordList(RecordList _old){
		// The elements are shared with the old list, not copied.
		count = _old.count;
		records = new Vector();
		for(int i = 0; i < _old.records.size(); i++){
			records.addElement((LocalNodeSet)_old.records.elementAt(i));
		}
	}
	
	/**
	 * Decodes a book from an encoded sequence
	 * 
	 @param _rawData	the encoded book recieved
	 */
	public static RecordList decode(EncodedSequence _rawData) {
		RecordList temp = new RecordList();
		// Empty input gives an empty list; otherwise the first int is the record count.
		if(_rawData.getBytes().length != 0){
			int recordCount = _rawData.parseInt();
			// A count outside 0 to 100 is rejected before any record is read.
			if (recordCount < 0 || recordCount > MAX_RECORDS) {
				throw new IllegalArgumentException("Invalid record count: " + recordCount);
			}
			temp.setCount(recordCount);
			Vector vec = new Vector();
			for (int i = 0; i < temp.count; i++) {
		        vec.addElement(LocalNodeSet.decode(_rawData));
		    }
			temp.setRecords(vec);
			return temp;
		}else return temp;
	}
	
	/**
	 * Function to encode bookkeeping information
	 */
	public byte[] encode(){
		// The size is 4 header bytes plus each record's size, for example 4 + 2 × 30 = 64 for two
		// 30-byte records.
		EncodedSequence seq = new EncodedSequence(encodedSize());
		// The header makes the size at least 4, so this test passes whenever the size is positive.
		if(seq.getBytes().length != 0){
			seq.addInt(count);
			for (int i = 0; i < count; i++) {
		    	((LocalNodeSet)records.elementAt(i)).encode(seq);
		    }
		}
		return seq.getBytes();
	}
	
	/**
	 * Function to encode bookkeeping information
	 * 
	 @param _seq	sequence to use for storing encoded book
	 */
	public byte[] encodeTo(EncodedSequence _seq){
		if(_seq.getBytes().length != 0){
			_seq.addInt(count);
			for (int i = 0; i < count; i++) {
				((LocalNodeSet)records.elementAt(i)).encode(_seq);
			}
		}
		return _seq.getBytes();
	}
		
	/**
	 * Gets the encoded size of the bookkeeping structure
	 */
	public int encodedSize(){
		// The header holds the int record count.
		int size = HEADER_SIZE;
		/*Calculate the size of the array*/
		for(int i = 0;i < records.size(); i++){
			size += ((LocalNodeSet)records.elementAt(i)).getSize();
		}
		return size;
	}
	
	/**
	 * Gets the count of devices inside the book
	 * 
	 @return 	Count of devices in the book
	 */
	public int getCount() {
		return count;
	}


	/**
	 * Sets the count of devices for the bookkeeping structure
	 * 
	 @param _count	the count to set the count variable
	 */
	public void setCount(int _count) {
		this.count = _count;
	}


	/**
	 * Obtains the list of devices inside the structure
	 * 
	 @return records	a Vector which contains the devices on the book
	 */
	public Vector getRecords() {
		return records;
	}


	/**
	 * Sets the list of devices inside the book
	 * 
	 @param _records	a Vector which contains the devices on the book, used to
	 *  set the list
	 */
	public void setRecords(Vector _records) {
		this.records = _records;
	}
	
	/**
	 * Adds a LocalNodeSet to the book list
	 * 
	 @param _local	the LocalNodeSet to add to the book's list
	 * 
	 */
	public void add(LocalNodeSet _local){
		records.addElement(_local);
		// The count is kept in step with the vector here; replaceAt and setAt leave it unchanged.
		setCount(count+1);
	}

	/**
	 * Replaces a LocalNodeSet which is already inside the book
	 * 
	 @param _local	the LocalNodeSet to add to the book's list
	 @param _i		Position in which the LocalNodeSet should be replaced
	 * 
	 */
	public void replaceAt(LocalNodeSet _local, int _i) {
		// Throws ArrayIndexOutOfBoundsException for a bad index, including -1 from indexOf.
		records.setElementAt(_local, _i);
	}
	
	public void setAt(LocalNodeSet _local, int _i){
		records.set(_i, _local);
	}
	
	public void print(){
		System.out.println("Book {");
		for (int i = 0; i < records.size(); i++) {
			((LocalNodeSet)records.elementAt(i)).dump();
		}
		System.out.println("}");
	}

	/**
	 * Matches by local node name; if several match, the last index wins, and -1 means none.
	 */
	public int indexOf(LocalNodeSet _localNode) {
		int i = -1;
		for(int n=0; n<records.size(); n++){
			if(((LocalNodeSet)records.elementAt(n)).getLocalNode().getName().equals(_localNode.getLocalNode().getName())){
				i = n;
			}
		}
		return i;
	}			
}
