package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.message.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Arrays;

/**
 * Round-trips each wire format through an EncodedSequence and prints the bytes and objects before
 * and after, so a mismatch shows up by eye.
 */
public class P2pDemo extends junit.b.k {
    
    public RecordList nodeStore;
    public P2PEngineApi overlayEngine;
    
    public void runDemo () {
        IPEndpoint ipa = new IPEndpoint("127.0.0.1", 4564);
        System.out.println("ipa:" + ipa.toString());
        // Twenty bytes leaves room for the endpoint encoding; setPosition(0) below rewinds so the
        // same buffer is read back.
        EncodedSequence ipaSeq = new EncodedSequence(20);
        ipa.writeTo(ipaSeq);
        System.out.println("ipa bytes:" + Arrays.toString(ipaSeq.getData()));
        
        ipaSeq.setPosition(0);
        IPEndpoint ipa2 = IPEndpoint.readFrom(ipaSeq);
        System.out.println("ipa2:" + ipa2.toString());
        
        long from = 123;
        long to = System.currentTimeMillis();
        ServicePointer record = new ServicePointer(3, "peter", new IPEndpoint("127.0.0.1", 342), from, to);
        System.out.println("Record 1:" + record.toString());
        // Sized at 72 bytes, the same per-record figure that LocalNodeSet.getSize allows for each
        // neighbor.
        EncodedSequence enc = new EncodedSequence(72);
        record.writeTo(enc);
        
        enc.setPosition(0);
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
        
        // getSize gives 80 + 4 * 72 = 368 bytes for the four neighbors added above.
        enc = new EncodedSequence(pn.getSize());
        System.out.println("length " + pn.getSize());
        System.out.println("local nodes " + pn.getNeighbors().size());
        pn.encode(enc);
        enc.setPosition(0);
        LocalNodeSet.decode(enc).dump();
        
        RecordList rl = new RecordList();
        for (int i = 0; i < 4; i++) {
            // The copy constructor shares the neighbor records, so all four sets point at the same
            // ServicePointer objects.
            LocalNodeSet newLnr = new LocalNodeSet(pn);
            newLnr.setLocalNode(new ServicePointer(i, "test" + i, new IPEndpoint("127.0.0.1", 342), from, to));
            rl.add(newLnr);
        }
        
        rl.print();
        
        enc = new EncodedSequence(rl.encodedSize());
        rl.encodeTo(enc);
        enc.setPosition(0);
        RecordList.decode(enc).print();
       
        // Decodes the byte array from encode() a second time to check it against encodeTo's
        // output.
        EncodedSequence ires = new EncodedSequence(rl.encode());
        ires.setPosition(0);
        rl = RecordList.decode(ires);
        rl.print();
        
        UpdateList ul = new UpdateList();
        for (int i = 0; i < 4; i++) {
        	PeerRecord r = new PeerRecord("test" + i, new IPEndpoint("127.0.0.1", i), (byte) 1);
        	ul.add(r);
        }
        ul.print();
        
        // getSerializedSize must cover every PeerRecord written, or writeTo runs past the buffer.
        EncodedSequence ulSeq = new EncodedSequence(ul.getSerializedSize());
        ul.writeTo(ulSeq);
        ulSeq.setPosition(0);
        ul = UpdateList.readFrom(ulSeq);
        ul.print();
    }
    
	
	
}
