/*
 * Round-trips each m2m wire type through EncodedSequence: an IPEndpoint, a Record, a ProxyNode
 * carrying four local-node records, a Book of four ProxyNodes, and an UpdateList of four NameIP
 * entries. Each step encodes into a sequence, rewinds it with setPos(0), parses it back and prints
 * both sides for comparison by eye. Nothing is asserted, so the test fails only if an encode or
 * parse throws.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Arrays;

import junit.framework.TestCase;

public class BookkeepingTest extends TestCase {

	public IP2P4M2M engine;
	public Book book;

	public void testEncodeAndDecode () {
		
		IPEndpoint ipa = new IPEndpoint("127.0.0.1", 4564);
		
		System.out.println("ipa:" + ipa.toString());
		EncodedSequence a = new EncodedSequence(20);
		ipa.encode(a);
		System.out.println("ipa bytes:" + 
				Arrays.toString(a.getBytes()));
		// Rewinds to the start so that parse reads from the first encoded byte instead of from
		// where encoding stopped.
		a.setPos(0);
		IPEndpoint ipa2 = IPEndpoint.parse(a);
		System.out.println("ipa2:" + ipa2.toString());
		
		long expires = 123;
		// last update time in milliseconds
		long lastupdate = System.currentTimeMillis();
		
		Record r = new Record(3, 
				"peter", 
				new IPEndpoint("127.0.0.1", 342), 
				expires, 
				lastupdate);
		System.out.println("Record 1:" + r.toString());
		EncodedSequence b = new EncodedSequence(72);
		r.encode(b);

		b.setPos(0);
		Record r2 = Record.parse(b);
		System.out.println("Record 2:" + r2.toString());

		ProxyNode tmp = new ProxyNode();
		tmp.setPn(r);
		Record r0 = new Record(0, 
				"adolf", 
				new IPEndpoint("127.0.0.1", 342), 
				expires, 
				lastupdate);
		Record r1 = new Record(1, 
				"ben", 
				new IPEndpoint("127.0.0.1", 342), 
				expires, 
				lastupdate);		
		Record r2a = new Record(2, 
				"carl", 
				new IPEndpoint("127.0.0.1", 342), 
				expires, 
				lastupdate);		
		Record r3 = new Record(3, 
				"dimitry", 
				new IPEndpoint("127.0.0.1", 342), 
				expires, 
				lastupdate);

		tmp.addLN(r0);
		tmp.addLN(r1);
		tmp.addLN(r2a);
		tmp.addLN(r3);
		tmp.print();

		// Sized from the node's own getLength, so the buffer matches what encode is expected to
		// write for the record plus its four local nodes.
		EncodedSequence c = new EncodedSequence(tmp.getLength());
		System.out.println("length " + tmp.getLength());
		System.out.println("local nodes " + tmp.getLns().size());
		tmp.encode(c);
		c.setPos(0);
		ProxyNode tmp2 = ProxyNode.parse(c);
		tmp2.print();
		
		Book booka = new Book();
		
		for (int i = 0; i < Book.L_NUMBEROFProxyNodeS ; i++)
		{
			// Each copy gets its own record, test0 to test3, so the Book entries have distinct
			// names even though all are copied from tmp.
			ProxyNode other = new ProxyNode(tmp);
			other.setPn(new Record(i, 
					"test" + i,
					new IPEndpoint("127.0.0.1", 342), 
					expires, 
					lastupdate));
			booka.insertAtEndPN(other);
		}
		booka.print();
		
		EncodedSequence tmp3 = new EncodedSequence(booka.getLength());
		booka.encode(tmp3);
		tmp3.setPos(0);
		Book book2 = Book.parse(tmp3);
		book2.print();
	
		// Second path: getBytes builds and fills its own buffer, which is wrapped and parsed
		// again, so both getBytes and encode are checked against parse.
		EncodedSequence tmp4 = new EncodedSequence(booka.getBytes());
		tmp4.setPos(0);
		Book book4 = Book.parse(tmp4);
		book4.print();
		
		UpdateList ul = new UpdateList();
		for (int i = 0; i < Book.L_NUMBEROFProxyNodeS ; i++)
		{
			// The loop index is also used as the port, so each entry differs in both name and
			// endpoint.
			NameIP ni = new NameIP("test" + i, 
					new IPEndpoint("127.0.0.1", i), (byte)1);
			ul.addnameip(ni);
		}
		ul.print();
		EncodedSequence tmp5 = new EncodedSequence(ul.getLength());
		ul.encode(tmp5);
		tmp5.setPos(0);
		UpdateList ul2 = UpdateList.parse(tmp5);
		ul2.print();
	}
	
}
