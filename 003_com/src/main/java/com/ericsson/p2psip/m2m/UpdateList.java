package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

/**
 * The UpdateList represents a list of <node_name,node_IP> pairs.
 *
 */
public class UpdateList  implements Serializable{
	
	private static final long serialVersionUID = 4563794882258475259L;
	/**
	 * Kept apart from nameiplist.size(); addnameip updates both, but setNupdts and setNameiplist
	 * can make them disagree.
	 */
	private int nupdts; // number of name/IP entries
	private Vector<NameIP> nameiplist; 
	
	//	 	             1   2   3   4
	//		Byte   	   +---+---+---+---+ 
   //        	 	   | nupdts (INT)  | (4 bytes)
   //      	       +---+---+---+---+
	//               +       List of NameIP pairs
	//(nupdts*53)bytes          Example NUPDTS=0
	//               +----------------------------+ 
	// 4 bytes       | nupdts (INT)  | 
	//               +---+---+---+---+
	
	// Example NUPDTS=3
	//               +---+---+---+---+  
	//  4 bytes      | nupdts (INT)  |
	//               +---+---+---+---+
	//               +      Name,IP1 pair(STRING+IP)              +
	// 53 bytes      +                             +
	//               +      Name,IP2 pair(STRING+IP)              +
	// 53 bytes      +                             +
	//               +      Name,IP3 pair(STRING+IP)              +
	// 53 bytes      +                             +
	
	public UpdateList(){
		this.nupdts=0;
		nameiplist= new Vector<NameIP>();
	}
	
	public UpdateList(UpdateList another){
		this.nupdts=another.nupdts;
		nameiplist= new Vector<NameIP>();
		for(int i=0;i<another.nameiplist.size();i++){
			// Copies the list but shares the NameIP entries it holds.
			nameiplist.addElement(another.nameiplist.elementAt(i));
		}
	}
	
   public static UpdateList parse( EncodedSequence encodedSequence ) {
        UpdateList n =new UpdateList();
        int count = encodedSequence.parseInt();
        // Rejects negative counts and counts too large for the bytes held, at 53 bytes per entry,
        // before any entry is read.
        if (count < 0 || count > encodedSequence.getBytes().length / 53) {
            throw new IllegalArgumentException("UpdateList.parse( ): invalid number of entries: " + count);
        }
        // The checked count is stored, so the loop reads exactly that many entries.
        n.setNupdts(count);
        Vector<NameIP> nameiplist = new Vector<NameIP>();
        NameIP entry=null;
        for (int i = 0; i < n.getNupdts(); i++) {
    		entry = NameIP.parse(encodedSequence);
    		nameiplist.addElement(entry);
    	}
        n.setNameiplist(nameiplist);
        
        return n;
    }

	
	/**
	 * Constructs a bit string representation of this block and adds it
	 * to the end of the given <code>encodedSequence</code>.
	 * 
	 * @param encodedSequence       The bitstring to which this block should be added
	 */

	public byte[] encode( EncodedSequence encodedSequence) {
		encodedSequence.addInt(nupdts);
		NameIP entry=null;
		// Loops over nupdts, not the list size; if nupdts is larger, elementAt throws.
		for (int i = 0; i < nupdts; i++) {
			entry=nameiplist.elementAt(i);
			entry.encode(encodedSequence);
		}
		return encodedSequence.getBytes();
	}
	
	public byte[] getBytes() {
		// Sizes the buffer from the list size, while the loop below writes nupdts entries.
		EncodedSequence encodedSequence = new EncodedSequence(getLength()); // employ
																				// the
																				// precomputed
																				// size
																				// of
																				// the
																				// list
		encodedSequence.addInt(nupdts);
		NameIP entry =null;
		for (int i = 0; i < nupdts; i++) {
			entry = nameiplist.elementAt(i);
			entry.encode(encodedSequence);
		}
		return encodedSequence.getBytes();
	}	
	
	public int getLength(){
		// 4 bytes for the count plus 53 per entry, e.g. three entries give 4 + 159 = 163 bytes.
		return 4+nameiplist.size()*53 ;
	}
	
	public void print() {
		if (nupdts > 0) {
			System.out.println("  Update List :");
			NameIP entry = null;
			for (int i = 0; i < nameiplist.size(); i++) {
				entry = nameiplist.elementAt(i);
			 	System.out.println("     " + i+ entry.toString());
			}
		}
	}
	
	public void addnameip(NameIP nameip){
		nameiplist.add(nameip);
		// Keeps the count and the list size together.
		this.setNupdts(nupdts+1);
	}

	public int getNupdts() {
		return nupdts;
	}

	public void setNupdts(int nupdts) {
		this.nupdts = nupdts;
	}

	public Vector<NameIP> getNameiplist() {
		return nameiplist;
	}

	public void setNameiplist(Vector<NameIP> nameiplist) {
		this.nameiplist = nameiplist;
	}
}
