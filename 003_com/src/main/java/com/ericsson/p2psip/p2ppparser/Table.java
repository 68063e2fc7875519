/*
 * Abstract base for TLVs whose body is a one-byte entry count followed by PeerInfo TLVs. The main
 * constructor stores the caller's Vector and fixes numEntries and objectLength from it. getBytes
 * writes the count and then each entry's own encoding, while subclasses supply the object type.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

import java.util.Vector;

public abstract class Table extends TlvObject {
    protected Vector                 peerInfos;
    protected int                    numEntries;

    /**
       Cannot be used from outside.
     **/
    private Table() {
        super(0,(byte)0,0);
    }

    /**
       @param AB The AB-field of the object.
       @param peerInfos A vector of PeerInfo objects.
       @param objType The objectType of the Table
    **/
    public Table(int AB, Vector peerInfos, byte objType) {
        super(AB,objType,0);
        this.peerInfos  = peerInfos;
        // Count and length are computed once here, so entries later added to or removed from the
        // vector are not reflected. Example: two entries with tlvSize 30 give objectLength 1 + 60
        // = 61.
        numEntries      = peerInfos.size();
        objectLength    = 1; // number of entries field
        for (int i=0; i<numEntries; i++) {
            PeerInfo pi = (PeerInfo)peerInfos.elementAt(i);
            objectLength += pi.tlvSize();
        }
    }

    /**
       Copy constructor that makes a deep copy of the object.
    **/
    public Table(Table another) {
        super(another);
        peerInfos    = new Vector();
        for (int i=0; i<another.peerInfos.size(); i++) {
            PeerInfo pi = (PeerInfo)another.peerInfos.elementAt(i);
            // Each PeerInfo is rebuilt through its copy constructor, so the copy gets its own
            // vector and entries.
            peerInfos.addElement(new PeerInfo(pi));
        }
        numEntries   = another.numEntries;
    }

    /**
       Format:
       <header><numEntries><entry1><entry2>...
     **/
    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()];
        byte[] superBytes = super.getBytes();
        int    index = 0;
        //-----------------------------------------------------------------------
        // Super
        //-----------------------------------------------------------------------
        System.arraycopy(superBytes,0,b,index,headerLength);
        index += headerLength;
        //-----------------------------------------------------------------------
        // Number of entries
        //-----------------------------------------------------------------------
        byte currentByte = 0;
        // The count fills a single byte, so it can hold at most 255 entries.
        currentByte = BitOperations.setBitsInByte(currentByte,0,8,numEntries);
        b[index++]  = currentByte;
        //-----------------------------------------------------------------------
        // Each entry
        //-----------------------------------------------------------------------
        for (int i=0; i<numEntries; i++) {
            PeerInfo pi = (PeerInfo)peerInfos.elementAt(i);
            byte[] piBytes = pi.getBytes();
            System.arraycopy(piBytes,0,b,index,piBytes.length);
            index += piBytes.length;
        }
        return b;
    }

    public Vector getEntries() {
        // Returns the stored vector itself, not a copy.
        return peerInfos;
    }
}
