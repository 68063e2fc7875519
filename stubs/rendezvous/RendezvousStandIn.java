/*
 * Stand-in for the rendezvous server of the ICE test programs (com.selrivex.ice.TestProgram), an outside host
 * program that swaps the candidates of the two clients of a pair over TCP. Wire format, both ways: one byte with
 * the number of candidates, then per candidate "host;port;transport;priority;foundation;component;type;".
 * Two connections in a row form a pair: each one gets the list the other one sent, then both are closed.
 * Run: java rendezvous.RendezvousStandIn [port] [bind address]   (127.0.0.1, port 50005 by default)
 */
package rendezvous;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RendezvousStandIn {

	/** Fields per candidate, each ended by ';'. */
	static final int FIELDS = 7;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50005;
		String bind = args.length > 1 ? args[1] : "127.0.0.1";
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(bind));
		System.out.println("Rendezvous stand-in listening on " + server.getLocalSocketAddress());
		serve(server);
	}

	/** Pairs the connections two by two until the server socket is closed. */
	public static void serve(ServerSocket server) throws IOException {
		while (!server.isClosed()) {
			Socket first = server.accept();
			Socket second = null;
			try {
				byte[] firstList = readList(first.getInputStream());
				second = server.accept();
				byte[] secondList = readList(second.getInputStream());
				first.getOutputStream().write(secondList);
				second.getOutputStream().write(firstList);
				System.out.println("Exchanged " + firstList[0] + " and " + secondList[0] + " candidates between "
						+ first.getRemoteSocketAddress() + " and " + second.getRemoteSocketAddress());
			} catch (IOException e) {
				System.out.println("Exchange dropped: " + e);
			} finally {
				first.close();
				if (second != null) second.close();
			}
		}
	}

	/** Reads one list (count byte and its candidates) and returns it as it came. */
	static byte[] readList(InputStream in) throws IOException {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		int count = in.read();
		if (count < 0) throw new EOFException("no candidate count");
		list.write(count);
		for (int separators = 0; separators < count * FIELDS; ) {
			int b = in.read();
			if (b < 0) throw new EOFException("list ended after " + separators / FIELDS + " of " + count + " candidates");
			list.write(b);
			if (b == ';') separators++;
		}
		return list.toByteArray();
	}
}
