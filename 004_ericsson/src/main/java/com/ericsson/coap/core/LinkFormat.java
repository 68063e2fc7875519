package com.ericsson.coap.core;

/**
 * The CoRE link format of resource discovery (/.well-known/core):
 * {@code </path>;title="...",</other>}.
 */
public class LinkFormat {

	/**
	 * Links to every resource below the root, with their titles.
	 */
	public static String serialize(Resource root) {
		StringBuilder links = new StringBuilder();
		serialize(root, links);
		return links.toString();
	}

	private static void serialize(Resource resource, StringBuilder links) {
		for (Resource sub : resource.getSubResources()) {
			if (links.length() > 0)
				links.append(',');
			links.append('<').append(sub.getPath()).append('>');
			if (sub.getTitle() != null)
				links.append(";title=\"").append(sub.getTitle().replace("\"", "'")).append('"');
			serialize(sub, links);
		}
	}

	/**
	 * Builds the resource tree that the links describe.
	 * 
	 * @return the root, or null if the text is not in link format
	 */
	public static Resource parse(String linkFormat) {
		linkFormat = linkFormat.trim();
		Resource root = new Resource("");
		int i = 0;
		int n = linkFormat.length();
		while (i < n) {
			if (linkFormat.charAt(i) != '<')
				return null;
			int end = linkFormat.indexOf('>', i);
			if (end < 0)
				return null;
			Resource resource = root;
			for (String segment : linkFormat.substring(i + 1, end).split("/")) {
				if (segment.length() == 0)
					continue;
				Resource sub = resource.getResource(segment);
				if (sub == null) {
					sub = new Resource(segment);
					resource.addSubResource(sub);
				}
				resource = sub;
			}
			i = end + 1;
			// attributes: ;name or ;name=value or ;name="value", up to the comma ending the link
			while (i < n && linkFormat.charAt(i) == ';') {
				int start = ++i;
				boolean quoted = false;
				while (i < n && (quoted || (linkFormat.charAt(i) != ';' && linkFormat.charAt(i) != ','))) {
					if (linkFormat.charAt(i) == '"')
						quoted = !quoted;
					i++;
				}
				String attribute = linkFormat.substring(start, i).trim();
				if (attribute.startsWith("title="))
					resource.setTitle(attribute.substring(6).replaceAll("^\"|\"$", ""));
			}
			if (i < n && linkFormat.charAt(i) != ',')
				return null;
			i++;
			while (i < n && Character.isWhitespace(linkFormat.charAt(i)))
				i++;
		}
		return root;
	}
}
