package com.ericsson.coap.core;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A node of a resource tree: a name (one path segment), a title for discovery and the
 * sub-resources below it. The root has an empty name.
 */
public class Resource {
	private final String name;
	private String title;
	private Resource parent;
	private final ConcurrentSkipListMap<String, Resource> subResources = new ConcurrentSkipListMap<String, Resource>();

	public Resource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The path from the root, e.g. "/storage/data"; "" for the root.
	 */
	public String getPath() {
		return parent == null ? "" : parent.getPath() + "/" + name;
	}

	public void addSubResource(Resource resource) {
		resource.parent = this;
		subResources.put(resource.name, resource);
	}

	/**
	 * Takes this resource out of its parent's tree.
	 */
	public void remove() {
		if (parent != null)
			parent.subResources.remove(name, this);
		parent = null;
	}

	public Collection<Resource> getSubResources() {
		return subResources.values();
	}

	/**
	 * The resource at a path relative to this one ("" is this one), or null.
	 */
	public Resource getResource(String path) {
		Resource resource = this;
		for (String segment : path.split("/")) {
			if (segment.length() == 0)
				continue;
			resource = resource.subResources.get(segment);
			if (resource == null)
				return null;
		}
		return resource;
	}

	public void prettyPrint() {
		prettyPrint("");
	}

	private void prettyPrint(String indent) {
		if (parent != null)
			System.out.println(indent + getPath() + (title != null ? "  \"" + title + "\"" : ""));
		for (Resource sub : subResources.values())
			sub.prettyPrint(parent == null ? indent : indent + "  ");
	}

	public String toString() {
		return parent == null ? "/" : name;
	}
}
