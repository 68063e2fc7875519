package com.ericsson.p2psip.redir;

/**
 ** This class is a way to store a resource ID, a dictionary key and a namespace
 ** into one container. Instances can be put into a Collection.
 */
public class StoredRecord {
	private String namespace;
	private byte[] resourceID;
	private byte[] dictionaryKey;
	/**
	 ** Creates a new StoredRecord with the given values.
	 ** 
	 ** @param ns The namespace
	 ** @param rid The resource ID
	 ** @param key The dictionary key
	 */
	public StoredRecord(String ns, byte[] rid, byte[] key) {
		namespace = ns;
		// The arrays are stored and returned as given, so changes made by the caller are seen
		// through this record.
		resourceID = rid;
		dictionaryKey = key;
	}
	
	
	public String getNamespace() {
		return namespace;
	}

	
	public byte[] getResourceID() {
		return resourceID;
	}

	
	public byte[] getDictionaryKey() {
		return dictionaryKey;
	}
}
