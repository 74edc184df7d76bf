package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An item of a {@link Portal}: a web map, an application, a service and so on. Items come from
 * a portal search, a user's content or {@link #fetchItem(Portal, String)}.
 */
public class PortalItem {

	final Portal portal;
	String itemId;
	String title;
	String owner;
	String url;
	/** The type as the portal names it; {@link #type} is null for a name that is not known. */
	String typeName;
	PortalItemType type;
	PortalAccess access;
	/** Always in WGS84; null when the item has none. */
	Envelope extent;

	PortalItem(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Fetches the item with the given id from the portal.
	 * 
	 * @throws InvalidPortalItemIdException
	 *             if the id is null or empty
	 * @throws Exception
	 *             the failure of the request, such as an EsriSecurityException for an item the
	 *             credentials may not access
	 */
	public static PortalItem fetchItem(Portal portal, String itemId) throws Exception {
		// A whitespace-only id is rejected too, before any request is sent.
		if (itemId == null || itemId.trim().length() == 0) {
			throw new InvalidPortalItemIdException("Portal item id == null");
		}
		JsonParser parser = portal.sendRequest(portal.findSharingUrl() + "/content/items/" + itemId);
		// The parser is closed even when reading the item throws.
		try {
			return fromJson(parser, portal);
		} finally {
			parser.close();
		}
	}

	/**
	 * Fetches the item's data, for a web map its JSON text.
	 */
	public String fetchData() throws Exception {
		JsonParser parser = portal.sendRequest(portal.findSharingUrl() + "/content/items/" + itemId + "/data");
		try {
			// readTree consumes the whole response, so the text is the full document,
			// re-serialized from the tree.
			return EsriJsonUtils.readTree(parser).toString();
		} finally {
			parser.close();
		}
	}

	/**
	 * Reads an item object; returns null unless the parser is at the start of an object, and
	 * leaves it on the item's closing brace.
	 */
	public static PortalItem fromJson(JsonParser parser, Portal portal) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		PortalItem item = new PortalItem(portal);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			// A null value leaves the field at its default; nothing needs skipping for it.
			if (token == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("id".equals(name)) {
				item.itemId = parser.getText();
			} else if ("title".equals(name)) {
				item.title = parser.getText();
			} else if ("owner".equals(name)) {
				item.owner = parser.getText();
			} else if ("url".equals(name)) {
				item.url = parser.getText();
			} else if ("type".equals(name)) {
				item.typeName = parser.getText();
				// Both are kept: typeName for display, and type, which is null when the name is
				// not one of PortalItemType's.
				item.type = PortalItemType.fromString(item.typeName);
			} else if ("access".equals(name)) {
				item.access = PortalAccess.fromLabel(parser.getText(), true);
			} else if ("extent".equals(name)) {
				// [[xmin, ymin], [xmax, ymax]] in WGS84; an empty array leaves the extent null.
				double[] c = new double[4];
				// Counts every number read, even past four, so any shape other than two pairs
				// leaves the extent null.
				int n = 0;
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						if (n < 4) {
							c[n] = parser.getDoubleValue();
						}
						n++;
					}
				}
				// Example: [[-118.5, 33.7], [-117.6, 34.4]] gives xmin -118.5, ymin 33.7, xmax
				// -117.6, ymax 34.4.
				if (n == 4) {
					item.extent = new Envelope(c[0], c[1], c[2], c[3]);
				}
			} else {
				parser.skipChildren();
			}
		}
		return item;
	}

	public Portal getPortal() {
		return portal;
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public String getUrl() {
		return url;
	}

	public PortalItemType getType() {
		return type;
	}

	public PortalAccess getAccess() {
		return access;
	}

	public Envelope getExtent() {
		return extent;
	}

	@Override
	public String toString() {
		return "PortalItem [itemId=" + itemId + ", title=" + title + ", type=" + typeName
				+ ", owner=" + owner + "]";
	}
}
