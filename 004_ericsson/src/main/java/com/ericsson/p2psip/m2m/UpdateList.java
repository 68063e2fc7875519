/*
 * Holds a count of updates and a Vector of NameIP entries, and moves them to and from an
 * EncodedSequence. parse reads the count and then that many entries. encode and getBytes write the
 * count followed by each entry, so the list must hold at least nupdts entries. addnameip keeps the
 * count in step with the list, while each setter changes only its own field.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

public class UpdateList implements Serializable {    
	private static final long serialVersionUID = 4563794882258475259L;
	private int  nupdts;
        private Vector nameiplist;
        
        public UpdateList(){
            nupdts = 0;
            nameiplist = new Vector();
        }
	
	/**
	 * Copies the count into a new Vector, but the NameIP objects are the same references as in up,
	 * so a change to an entry shows through both lists.
	 */
	public UpdateList(UpdateList up){
            nupdts = up.nupdts;
            nameiplist = new Vector();
            for(int i = 0; i< up.nameiplist.size(); i++){
                nameiplist.addElement((NameIP)up.nameiplist.elementAt(i));
            }    
	}
 
        /**
         * A count of 0 or less never enters the loop and yields an empty list.
         */
        public static UpdateList parse(EncodedSequence buf) {
        UpdateList ul = new UpdateList();
        ul.setNupdts(buf.parseInt());
        Vector nipl = new Vector();
        for (int i = 0; i < ul.getNupdts(); i++) {
            nipl.addElement(NameIP.parse(buf));
        }
        ul.setNameiplist(nipl);
        return ul;
    }
        
        /**
         * Writes after whatever the caller already put into buf, unlike getBytes, which starts a
         * fresh buffer sized by getLength.
         */
        public byte[] encode(EncodedSequence buf){
		buf.addInt(nupdts);
                for(int i = 0;i<nupdts;i++){
                    NameIP nip = (NameIP)nameiplist.elementAt(i);
                    nip.encode(buf);
                }
                return buf.getBytes();               
	}
	
        //Encodes the entire UL into a new buffer
        public byte[] getBytes(){
            EncodedSequence buf = new EncodedSequence(getLength());
            buf.addInt(nupdts);
            for(int i = 0;i<nupdts;i++){
                NameIP nip = (NameIP)nameiplist.elementAt(i);
                nip.encode(buf);
            }
            return buf.getBytes(); 	
	}

        /**
         * The size comes from the list's element count, not from nupdts, at 53 per entry: two
         * entries give 4 + 2 * 53 = 110.
         */
        public int getLength() {
            int len = 4; //NUPDTS
            len = len + (nameiplist.size()*53);
            return len;
        }

        /**
         * Prints nothing while nupdts is 0, even if the list holds entries; each line puts the
         * index directly before the entry's toString.
         */
        public void print() {
            if(nupdts > 0){
                System.out.println("  Update List :");
                for (int i = 0; i < nameiplist.size(); i++) {
                    NameIP nip = (NameIP)nameiplist.elementAt(i);
                    System.out.println("     "+ i + nip.toString());
                }
            }
        }

    /**
     * Adding through here keeps nupdts equal to the list size, which encode relies on.
     */
    public void addnameip(NameIP nip){
       nameiplist.add(nip);
       this.setNupdts(nupdts+1); 
    }

    public int getNupdts() {
        return nupdts;
    }

    public void setNupdts(int nupdts) {
        this.nupdts = nupdts;
    }

    public Vector getNameiplist() {
        return nameiplist;
    }

    public void setNameiplist(Vector nameiplist) {
        this.nameiplist = nameiplist;
    }


        
}
