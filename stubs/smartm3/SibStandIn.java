/*
 * Stand-in for a Smart-M3 space (SIB), the server program the Smart-M3 clients talk to: keeps triples in
 * memory and answers the SSAP subset over TCP that sofia_kp.KPICore speaks (JOIN, LEAVE, INSERT, REMOVE,
 * QUERY and SUBSCRIBE in RDF-M3, with INDICATION messages for new and removed triples). Objects match by
 * value; http://www.nokia.com/NRC/M3/sib#any matches anything.
 * Run: java smartm3.SibStandIn [port]   (listens on 127.0.0.1, port 10010 by default)
 */
package smartm3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SibStandIn {
	static final String ANY = "http://www.nokia.com/NRC/M3/sib#any";
	static final String END = "</SSAP_message>";

	private final List<String[]> triples = new ArrayList<String[]>(); // {s, p, o, oType}
	private final List<Subscription> subscriptions = new ArrayList<Subscription>();
	private int subscriptionCount = 0;
	private final ServerSocket server;

	private static class Subscription {
		String id;
		String[] pattern;
		Writer out;
		int sequence;
	}

	public static void main(String[] args) throws IOException {
		SibStandIn sib = new SibStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 10010);
		System.out.println("Smart-M3 space stand-in listening on 127.0.0.1:" + sib.getPort());
		sib.serve();
	}

	public SibStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Accepts connections until the socket is closed; each is served on a thread of its own. */
	public void serve() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread(new Runnable() {
					public void run() {
						handle(s);
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void handle(Socket s) {
		try {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String msg = read(in);
			if (msg == null) {
				s.close();
				return;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(msg))).getDocumentElement();
			String type = text(root, "transaction_type");
			String extra = "";
			if (type.equals("INSERT") || type.equals("REMOVE")) {
				change(patterns(root, type.equals("INSERT") ? "insert_graph" : "remove_graph"), type.equals("INSERT"));
			} else if (type.equals("QUERY")) {
				extra = "<parameter name=\"results\">" + tripleList(match(patterns(root, "query").get(0))) + "</parameter>";
			} else if (type.equals("SUBSCRIBE")) {
				Subscription sub = new Subscription();
				sub.pattern = patterns(root, "query").get(0);
				sub.out = out;
				synchronized (this) {
					sub.id = "sub" + (++subscriptionCount);
					extra = "<parameter name=\"subscription_id\">" + sub.id + "</parameter><parameter name=\"results\">"
							+ tripleList(match(sub.pattern)) + "</parameter>";
					send(out, reply(root, "CONFIRM", extra));
					subscriptions.add(sub);
				}
				while (read(in) != null)
					; // the subscription lasts as long as the connection
				synchronized (this) {
					subscriptions.remove(sub);
				}
				s.close();
				return;
			}
			send(out, reply(root, "CONFIRM", extra));
			s.close();
		} catch (Exception e) {
			try {
				s.close();
			} catch (IOException e1) {
			}
		}
	}

	private synchronized void change(List<String[]> given, boolean insert) {
		List<String[]> changed = new ArrayList<String[]>();
		for (String[] t : given) {
			if (insert) {
				if (match(t).isEmpty()) {
					triples.add(t);
					changed.add(t);
				}
			} else {
				List<String[]> gone = match(t);
				triples.removeAll(gone);
				changed.addAll(gone);
			}
		}
		for (Subscription sub : new ArrayList<Subscription>(subscriptions)) {
			List<String[]> hits = new ArrayList<String[]>();
			for (String[] t : changed)
				if (matches(sub.pattern, t))
					hits.add(t);
			if (hits.isEmpty())
				continue;
			String body = "<transaction_type>SUBSCRIBE</transaction_type><message_type>INDICATION</message_type>"
					+ "<transaction_id>0</transaction_id><parameter name=\"ind_sequence\">" + (++sub.sequence)
					+ "</parameter><parameter name=\"subscription_id\">" + sub.id + "</parameter>"
					+ "<parameter name=\"new_results\">" + tripleList(insert ? hits : new ArrayList<String[]>())
					+ "</parameter><parameter name=\"obsolete_results\">"
					+ tripleList(insert ? new ArrayList<String[]>() : hits) + "</parameter>";
			try {
				send(sub.out, "<SSAP_message>" + body + END);
			} catch (IOException e) {
				subscriptions.remove(sub);
			}
		}
	}

	private synchronized List<String[]> match(String[] pattern) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] t : triples)
			if (matches(pattern, t))
				out.add(t);
		return out;
	}

	private static boolean matches(String[] pattern, String[] t) {
		for (int i = 0; i < 3; i++)
			if (!pattern[i].equals(ANY) && !pattern[i].equals(t[i]))
				return false;
		return true;
	}

	private static List<String[]> patterns(Element root, String param) {
		List<String[]> out = new ArrayList<String[]>();
		NodeList ps = root.getElementsByTagName("parameter");
		for (int i = 0; i < ps.getLength(); i++) {
			Element p = (Element) ps.item(i);
			if (!param.equals(p.getAttribute("name")))
				continue;
			NodeList ts = p.getElementsByTagName("triple");
			for (int j = 0; j < ts.getLength(); j++) {
				Element t = (Element) ts.item(j);
				Element o = (Element) t.getElementsByTagName("object").item(0);
				out.add(new String[] { text(t, "subject"), text(t, "predicate"), o.getTextContent().trim(),
						o.getAttribute("type") });
			}
		}
		return out;
	}

	private static String tripleList(List<String[]> ts) {
		StringBuilder b = new StringBuilder("<triple_list>");
		for (String[] t : ts)
			b.append("<triple><subject type=\"uri\">").append(esc(t[0])).append("</subject><predicate>").append(esc(t[1]))
					.append("</predicate><object type=\"").append(t[3]).append("\">").append(esc(t[2])).append("</object></triple>");
		return b.append("</triple_list>").toString();
	}

	private static String reply(Element request, String messageType, String params) {
		return "<SSAP_message><transaction_type>" + text(request, "transaction_type") + "</transaction_type><message_type>"
				+ messageType + "</message_type><transaction_id>" + text(request, "transaction_id")
				+ "</transaction_id><node_id>" + esc(text(request, "node_id")) + "</node_id><space_id>"
				+ esc(text(request, "space_id")) + "</space_id><parameter name=\"status\">m3:Success</parameter>" + params + END;
	}

	private static String text(Element root, String tag) {
		NodeList l = root.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	private static void send(Writer out, String msg) throws IOException {
		synchronized (out) {
			out.write(msg);
			out.flush();
		}
	}

	private static String read(Reader in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			b.append((char) c);
			if (c == '>' && b.length() >= END.length() && b.lastIndexOf(END) == b.length() - END.length())
				return b.toString();
		}
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
