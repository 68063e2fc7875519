/*
 * Stand-in for sofia_kp.KPICore of the Smart-M3 Java KP library (no registry serves it): a knowledge
 * processor that talks to a Smart-M3 space (SIB) in SSAP XML over TCP. Each request opens a connection and
 * reads one answer; each subscription keeps its connection open and hands every indication to the event
 * handler on a thread of its own. Only the members the programs call.
 */
package sofia_kp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class KPICore {
	/** The SSAP wildcard for a null subject, predicate or object. */
	public static final String ANY_URI = "http://www.nokia.com/NRC/M3/sib#any";
	private static final String END = "</SSAP_message>";

	private final String host, smartSpaceName, nodeID;
	private final int port;
	private int transactionId = 0;
	private iKPIC_subscribeHandler handler;
	private final List<Socket> subscriptions = new Vector<Socket>();

	public KPICore(String host, int port, String smartSpaceName) {
		this.host = host;
		this.port = port;
		this.smartSpaceName = smartSpaceName;
		this.nodeID = "KP_" + UUID.randomUUID();
	}

	public void setEventHandler(iKPIC_subscribeHandler handler) {
		this.handler = handler;
	}

	public String join() {
		return request(message("JOIN", ""));
	}

	public String leave() {
		String r = request(message("LEAVE", ""));
		for (Socket s : subscriptions.toArray(new Socket[0]))
			close(s);
		subscriptions.clear();
		return r;
	}

	public String insert(String s, String p, String o, String sType, String oType) {
		return request(message("INSERT", "<parameter name=\"insert_graph\" encoding=\"RDF-M3\">"
				+ tripleList(s, p, o, sType, oType) + "</parameter><parameter name=\"confirm\">TRUE</parameter>"));
	}

	public String remove(String s, String p, String o, String sType, String oType) {
		return request(message("REMOVE", "<parameter name=\"remove_graph\" encoding=\"RDF-M3\">"
				+ tripleList(s, p, o, sType, oType) + "</parameter><parameter name=\"confirm\">TRUE</parameter>"));
	}

	public String queryRDF(String s, String p, String o, String sType, String oType) {
		return request(message("QUERY", "<parameter name=\"type\">RDF-M3</parameter><parameter name=\"query\">"
				+ tripleList(s, p, o, sType, oType) + "</parameter>"));
	}

	/** Subscribes to the pattern; the answer is the confirmation, later indications go to the handler. */
	public String subscribeRDF(String s, String p, String o, String oType) {
		final Socket sock;
		final Reader in;
		String confirm;
		try {
			sock = new Socket(host, port);
			in = new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8);
			send(sock, message("SUBSCRIBE", "<parameter name=\"type\">RDF-M3</parameter><parameter name=\"query\">"
					+ tripleList(s, p, o, "uri", oType) + "</parameter>"));
			confirm = read(in);
		} catch (IOException e) {
			System.err.println("[KPICore] subscribe failed: " + e);
			return null;
		}
		subscriptions.add(sock);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					for (String ind = read(in); ind != null; ind = read(in))
						if (handler != null)
							handler.kpic_SIBEventHandler(ind);
				} catch (IOException e) {
					// connection closed: the subscription has ended
				}
				subscriptions.remove(sock);
			}
		}, "KPICore-subscription");
		t.start();
		return confirm;
	}

	private synchronized String message(String type, String params) {
		return "<SSAP_message><transaction_type>" + type + "</transaction_type><message_type>REQUEST</message_type>"
				+ "<transaction_id>" + (++transactionId) + "</transaction_id><node_id>" + esc(nodeID)
				+ "</node_id><space_id>" + esc(smartSpaceName) + "</space_id>" + params + END;
	}

	private static String tripleList(String s, String p, String o, String sType, String oType) {
		return "<triple_list><triple><subject type=\"" + (s == null ? "uri" : sType) + "\">" + esc(s == null ? ANY_URI : s)
				+ "</subject><predicate>" + esc(p == null ? ANY_URI : p) + "</predicate><object type=\""
				+ (o == null ? "uri" : oType) + "\">" + esc(o == null ? ANY_URI : o) + "</object></triple></triple_list>";
	}

	private String request(String msg) {
		Socket sock = null;
		try {
			sock = new Socket(host, port);
			send(sock, msg);
			return read(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("[KPICore] SIB " + host + ":" + port + " not reached: " + e);
			return null;
		} finally {
			close(sock);
		}
	}

	private static void send(Socket sock, String msg) throws IOException {
		Writer w = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
		w.write(msg);
		w.flush();
	}

	/** Reads one SSAP message; null at the end of the stream. */
	static String read(Reader in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			b.append((char) c);
			if (c == '>' && b.length() >= END.length() && b.lastIndexOf(END) == b.length() - END.length())
				return b.toString();
		}
		return null;
	}

	private static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
