package com.esri.core.map.ogc.kml;

import java.util.Collections;
import java.util.List;

/**
 * A node of a KML document (folder, placemark, overlay ...) as the KML layer's engine hands it
 * out, for hit tests, selection and refresh events.
 */
public class KmlNode {
	private final String name;

	private final boolean visible;

	private final List<KmlNode> children;

	/** Made by the engine as it reads a document. */
	public KmlNode(String name, boolean visible, List<KmlNode> children) {
		this.name = name;
		this.visible = visible;
		// Wraps, not copies: later changes to the passed list show through, and a null list throws
		// here.
		this.children = Collections.unmodifiableList(children);
	}

	public String getName() {
		return name;
	}

	/** The visibility the document gives the node. */
	public boolean isVisible() {
		return visible;
	}

	/** The nodes the node holds, in document order; none for a placemark. */
	public List<KmlNode> getChildren() {
		return children;
	}
}
