/*
 * Round-trips the m2m record types through EncodedSequence and prints each value before and after,
 * as a manual check of encode and decode. Each step writes into a buffer, rewinds the position to
 * 0 and parses the same buffer back. It runs in order: an IPEndpoint, a single ServicePointer, a
 * LocalNodeSet with four neighbors, a RecordList of four sets, and an UpdateList of four NameIP
 * entries. The nodeStore and overlayEngine fields are not touched by runDemo.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Arrays;

public class P2pDemo extends junit.framework.TestCase {
    
    public RecordList nodeStore;
    public P2PEngineApi overlayEngine;
    
    public void runDemo () {
        IPEndpoint ipa = new IPEndpoint("127.0.0.1", 4564);
        System.out.println("ipa:" + ipa.toString());
        EncodedSequence ipaSeq = new EncodedSequence(20);
        ipa.encode(ipaSeq);
        System.out.println("ipa bytes:" + Arrays.toString(ipaSeq.getBytes()));
        
        // Parsing starts from the current position, so without this rewind IPEndpoint.parse would
        // read past the bytes just written.
        ipaSeq.setPos(0);
        IPEndpoint ipa2 = IPEndpoint.parse(ipaSeq);
        System.out.println("ipa2:" + ipa2.toString());
        
        long from = 123;
        long to = System.currentTimeMillis();
        ServicePointer record = new ServicePointer(3, "peter", new IPEndpoint("127.0.0.1", 342), from, to);
        System.out.println("Record 1:" + record.toString());
        // A single pointer is given the same 72 bytes that LocalNodeSet.getSize allows per
        // neighbor.
        EncodedSequence enc = new EncodedSequence(72);
        record.writeTo(enc);
        
        enc.setPos(0);
        ServicePointer dec = ServicePointer.readFrom(enc);
        System.out.println("Record 2:" + dec.toString());
        
        LocalNodeSet pn = new LocalNodeSet();
        pn.setLocalNode(record);

        record = new ServicePointer(0, "adolf", new IPEndpoint("127.0.0.1", 342), from, to);
        pn.addNeighbor(record);
        record = new ServicePointer(1, "ben", new IPEndpoint("127.0.0.1", 342), from, to);
        pn.addNeighbor(record);
        record = new ServicePointer(2, "carl", new IPEndpoint("127.0.0.1", 342), from, to);
        pn.addNeighbor(record);
        record = new ServicePointer(3, "dimitry", new IPEndpoint("127.0.0.1", 342), from, to);
        pn.addNeighbor(record);
        
        pn.dump();
        
        // With one local node and four neighbors, getSize returns 80 + 4 * 72 = 368 bytes.
        enc = new EncodedSequence(pn.getSize());
        System.out.println("length " + pn.getSize());
        System.out.println("local nodes " + pn.getNeighbors().size());
        pn.encode(enc);
        enc.setPos(0);
        LocalNodeSet.decode(enc).dump();
        
        RecordList rl = new RecordList();
        for (int i = 0; i < 4; i++) {
            // Each copy shares the four neighbor pointers of pn and only swaps the local node, so
            // all four sets list the same neighbors.
            LocalNodeSet newLnr = new LocalNodeSet(pn);
            newLnr.setLocalNode(new ServicePointer(i, "test" + i, new IPEndpoint("127.0.0.1", 342), from, to));
            rl.add(newLnr);
        }
        
        rl.print();
        
        // The list is encoded twice: once into a buffer sized by encodedSize, and once by encode()
        // returning bytes that are wrapped back into a sequence.
        enc = new EncodedSequence(rl.encodedSize());
        rl.encodeTo(enc);
        enc.setPos(0);
        RecordList.decode(enc).print();
       
        EncodedSequence ires = new EncodedSequence(rl.encode());
        ires.setPos(0);
        rl = RecordList.decode(ires);
        rl.print();
        
        UpdateList ul = new UpdateList();
        for (int i = 0; i < 4; i++) {
        	// Each entry uses its loop index as the port, giving ports 0 to 3 and a status byte of
        	// 1.
        	NameIP r = new NameIP("test" + i, new IPEndpoint("127.0.0.1", i), (byte) 1);
        	ul.addnameip(r);
        }
        ul.print();
        
        // getLength must cover every NameIP written, or encode runs past the buffer.
        EncodedSequence ulSeq = new EncodedSequence(ul.getLength());
        ul.encode(ulSeq);
        ulSeq.setPos(0);
        ul = UpdateList.parse(ulSeq);
        ul.print();
    }
    
	
	
}
