package com.ericsson.p2psip.util;

import com.ericsson.p2psip.redir.DictionaryEntry;

import java.util.Vector;

/**
 * A resource record that holds a ReDiR dictionary: a list of entries, each a dictionary key and a
 * value (an encoded service provider), with its own expiry time. At most one entry per key.
 *
 * Encoded form (getBytes, and the byte[] constructor): the entries one after the other, each as
 * a 2-byte key length, the key, a 2-byte value length and the value (lengths big-endian).
 */
public class DictionaryRecord extends ResourceRecord {

  /** The entries, of type redir.DictionaryEntry. */
  private Vector entries;

  /**
   * A dictionary with one entry.
   */
  public DictionaryRecord(byte[] resID, DictionaryEntry entry, int lifeTime, int kindID) {
    super(resID, kindID, lifeTime);
    entries = new Vector();
    if (entry != null)
      entries.addElement(entry);
  }

  /**
   * A dictionary decoded from its encoded entries; every entry gets the given lifetime.
   */
  public DictionaryRecord(byte[] resID, byte[] encodedEntries, int lifeTime, int kindID) {
    super(resID, kindID, lifeTime);
    entries = new Vector();

    if (encodedEntries == null)
      return;

    int pos = 0;
    while (pos + 2 <= encodedEntries.length) {
      int keyLen = BitOperations.mergeBytesToShort(encodedEntries[pos], encodedEntries[pos + 1]) & 0xFFFF;
      pos += 2;
      if (pos + keyLen + 2 > encodedEntries.length)
        break;
      byte[] key = new byte[keyLen];
      System.arraycopy(encodedEntries, pos, key, 0, keyLen);
      pos += keyLen;

      int valueLen = BitOperations.mergeBytesToShort(encodedEntries[pos], encodedEntries[pos + 1]) & 0xFFFF;
      pos += 2;
      if (pos + valueLen > encodedEntries.length)
        break;
      byte[] value = new byte[valueLen];
      System.arraycopy(encodedEntries, pos, value, 0, valueLen);
      pos += valueLen;

      entries.addElement(new DictionaryEntry(key, value, lifeTime));
    }
  }

  /**
   * The entries themselves (not a copy), of type DictionaryEntry.
   */
  public Vector getEntries() {
    return entries;
  }

  public void addEntry(DictionaryEntry entry) {
    entries.addElement(entry);
  }

  /**
   * Returns the index of the entry with the given dictionary key, or -1 if there is none.
   */
  public int indexOf(byte[] key) {
    for (int i = 0; i < entries.size(); i++) {
      DictionaryEntry de = (DictionaryEntry) entries.elementAt(i);
      if (java.util.Arrays.equals(de.getKey(), key))
        return i;
    }
    return -1;
  }

  public void removeEntryAt(int index) {
    entries.removeElementAt(index);
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * The entries encoded as described in the class comment.
   */
  public byte[] getBytes() {
    byte[] result = new byte[getEncodedLength()];
    int pos = 0;
    for (int i = 0; i < entries.size(); i++) {
      DictionaryEntry de = (DictionaryEntry) entries.elementAt(i);
      byte[] len = BitOperations.splitShortToBytes((short) de.getKeyLength());
      result[pos++] = len[0];
      result[pos++] = len[1];
      System.arraycopy(de.getKey(), 0, result, pos, de.getKeyLength());
      pos += de.getKeyLength();
      len = BitOperations.splitShortToBytes((short) de.getValueLength());
      result[pos++] = len[0];
      result[pos++] = len[1];
      System.arraycopy(de.getValue(), 0, result, pos, de.getValueLength());
      pos += de.getValueLength();
    }
    return result;
  }

  private int getEncodedLength() {
    int sum = 0;
    for (int i = 0; i < entries.size(); i++)
      sum += 4 + ((DictionaryEntry) entries.elementAt(i)).getLength();
    return sum;
  }

  /**
   * Resource-ID (20 bytes), a 4-byte length field and the encoded entries.
   */
  public int getLengthEstimate() {
    return 20 + 4 + getEncodedLength();
  }

  public String toString() {
    return super.toString() + "Dictionary entries: " + entries.size() + "\n";
  }
}
