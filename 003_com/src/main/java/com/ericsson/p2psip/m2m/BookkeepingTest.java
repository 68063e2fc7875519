/*
 * Round-trips each wire type through an EncodedSequence: an endpoint, a record, a proxy node with
 * four local records, a book of four proxy nodes and an update list of four entries. Each step
 * encodes, rewinds with setPos(0), parses back and prints both sides, with no assertions.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Arrays;

import junit.framework.TestCase;

public class BookkeepingTest extends TestCase
{

	public IP2P4M2M engine;
	public Book book;

	public void testEncodeAndDecode()
	{
		IPEndpoint ipa = new IPEndpoint("127.0.0.1", 4564);
		System.out.println("ipa:" + ipa.toString());

		EncodedSequence esIP = new EncodedSequence(20);
		ipa.encode(esIP);

		System.out.println("ipa bytes:" + Arrays.toString(esIP.getBytes()));
		// Rewinds to the start so parse reads the bytes that encode just wrote.
		esIP.setPos(0);
		IPEndpoint ipa2 = IPEndpoint.parse(esIP);
		System.out.println("ipa2:" + ipa2.toString());

		long t_join = 123;
		long t_leave = System.currentTimeMillis();

		Record r1 = new Record(3, "peter", new IPEndpoint("127.0.0.1", 342), t_join, t_leave);
		System.out.println("Record 1:" + r1.toString());

		EncodedSequence encodedSequence = new EncodedSequence(72);

		r1.encode(encodedSequence);

		encodedSequence.setPos(0);
		Record r2 = Record.parse(encodedSequence);

		System.out.println("Record 2:" + r2.toString());

		// Build a ProxyNode with local Nodes

		ProxyNode n1 = new ProxyNode();

		n1.setPn(r1);

		Record ln1 = new Record(0, "adolf", new IPEndpoint("127.0.0.1", 342), t_join, t_leave);
		Record ln2 = new Record(1, "ben", new IPEndpoint("127.0.0.1", 342), t_join, t_leave);
		Record ln3 = new Record(2, "carl", new IPEndpoint("127.0.0.1", 342), t_join, t_leave);
		Record ln4 = new Record(3, "dimitry", new IPEndpoint("127.0.0.1", 342), t_join, t_leave);

		n1.addLN(ln1);
		n1.addLN(ln2);
		n1.addLN(ln3);
		n1.addLN(ln4);

		n1.print();

		EncodedSequence espn = new EncodedSequence(n1.getLength());

		System.out.println("length " + n1.getLength());
		System.out.println("local nodes " + n1.getLns().size());

		n1.encode(espn);

		espn.setPos(0);
		ProxyNode n2 = ProxyNode.parse(espn);

		n2.print();

		ProxyNode anode;

		Book b1 = new Book();

		for(int i = 0; i < 4; i++)
		{
			anode = new ProxyNode(n1);
			anode.setPn(new Record(i, "test" + i, new IPEndpoint(
					"127.0.0.1", 342), t_join, t_leave));
			// Appending raises npns by one each time, so the book ends with npns 4 and four
			// entries named test0 to test3.
			b1.insertAtEndPN(anode);

		}

		b1.print();

		EncodedSequence esB1 = new EncodedSequence(b1.getLength());
		// Book.encode writes only into a sequence of nonzero length, putting the count first and
		// then each proxy node in order, the same order Book.parse reads them.
		b1.encode(esB1);
		esB1.setPos(0);
		Book b2 = Book.parse(esB1);
		b2.print();

		// getBytes builds its own sequence of getLength bytes, so this checks the standalone
		// encoding against the one above.
		EncodedSequence esB3 = new EncodedSequence(b1.getBytes());
		esB3.setPos(0);
		Book b3 = Book.parse(esB3);
		b3.print();

		UpdateList ul1 = new UpdateList();

		for(int i = 0; i < 4; i++)
		{
			NameIP ni = new NameIP("test" + i, new IPEndpoint("127.0.0.1", i), (byte) 1);

			ul1.addnameip(ni);

		}

		ul1.print();
		EncodedSequence esUL1 = new EncodedSequence(ul1.getLength());
		ul1.encode(esUL1);
		esUL1.setPos(0);
		UpdateList ul2 = UpdateList.parse(esUL1);
		ul2.print();

	}

}
