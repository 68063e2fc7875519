/*
 * Stand-in for sofia_kp.SSAP_XMLTools of the Smart-M3 Java KP library (no registry serves it): reads the
 * triples out of SSAP answers (query results, subscription indications). Only the members the programs call.
 */
package sofia_kp;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSAP_XMLTools {
	private final String nodeId, ssName, anyUri;

	public SSAP_XMLTools(String nodeId, String ssName, String anyUri) {
		this.nodeId = nodeId;
		this.ssName = ssName;
		this.anyUri = anyUri != null ? anyUri : KPICore.ANY_URI;
	}

	/** Triples [subject, predicate, object] of the "results" parameter of a query answer; null if none. */
	public Vector<Vector<String>> getQueryTriple(String xml) {
		Element root = parse(xml);
		return root == null ? null : triples(root, "results");
	}

	/** Triples of "new_results" of a subscription indication; null for any other message. */
	public Vector<Vector<String>> getNewResultEventTriple(String xml) {
		Element root = parse(xml);
		if (root == null || !"INDICATION".equals(text(root, "message_type")))
			return null;
		return triples(root, "new_results");
	}

	static Element parse(String xml) {
		if (xml == null)
			return null;
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			return d.getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	static String text(Element root, String tag) {
		NodeList l = root.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	static Element parameter(Element root, String name) {
		NodeList l = root.getElementsByTagName("parameter");
		for (int i = 0; i < l.getLength(); i++)
			if (name.equals(((Element) l.item(i)).getAttribute("name")))
				return (Element) l.item(i);
		return null;
	}

	static Vector<Vector<String>> triples(Element root, String paramName) {
		Element p = parameter(root, paramName);
		if (p == null)
			return null;
		Vector<Vector<String>> out = new Vector<Vector<String>>();
		NodeList l = p.getElementsByTagName("triple");
		for (int i = 0; i < l.getLength(); i++) {
			Element t = (Element) l.item(i);
			Vector<String> row = new Vector<String>();
			row.add(text(t, "subject"));
			row.add(text(t, "predicate"));
			row.add(text(t, "object"));
			out.add(row);
		}
		return out;
	}
}
