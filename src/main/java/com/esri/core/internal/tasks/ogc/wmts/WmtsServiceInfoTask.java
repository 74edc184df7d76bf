/*
 * Fetches a WMTS capabilities document and reads it with a SAX handler into a WMTSServiceInfo.
 * execute() settles the URL and query, streams the answer through a namespace-aware parser and
 * returns what the handler filled in. The handler keeps the element path on a stack. When it meets
 * a Layer or TileMatrixSet directly inside Contents, it passes every nested event to that item
 * until the item's own end tag, then adds the item under its identifier. Outside items it takes
 * the service title and abstract and the href of the GetTile operation's Get element.
 */
package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.OwsItem;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;

import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WMTS capabilities document: the service's title and abstract, the KVP GetTile URL,
 * and the layers and tile matrix sets of its Contents, which parse their own elements.
 */
public class WmtsServiceInfoTask extends ServiceTask<WMTSServiceInfo> {
	private static final long serialVersionUID = 1L;

	public WmtsServiceInfoTask(WmtsServiceInfoParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * A URL that already names the document (a query asking for it, or an .xml resource) is
	 * fetched as it is; otherwise the service mode decides.
	 */
	@Override
	public WMTSServiceInfo execute() throws Exception {
		WmtsServiceInfoParameters params = (WmtsServiceInfoParameters) actionInput;
		String url = serviceURL;
		Map<String, String> query = null;
		String lower = url.toLowerCase();
		// Example: for a URL ".../wmts", REST mode fetches ".../wmts/1.0.0/WMTSCapabilities.xml",
		// while a URL holding "request=" or ending in ".xml" is used unchanged with no query.
		if (!lower.contains("request=") && !lower.endsWith(".xml")) {
			if (params.getServiceMode() == WMTSServiceMode.KVP)
				query = params.generateRequestParams();
			else
				url = url + "/1.0.0/WMTSCapabilities.xml";
		}
		CapabilitiesHandler handler = new CapabilitiesHandler();
		InputStream stream = RestRequestHandler.fetchStream(url, query, getServiceCredentials());
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Needed so that localName is filled in; the handler matches local names only, so
			// prefixed tags such as ows:Title still match.
			factory.setNamespaceAware(true);
			// These three features stop the parser from loading external entities or DTDs the
			// document names.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(stream, handler);
		} finally {
			stream.close();
		}
		return handler.info;
	}

	private static class CapabilitiesHandler extends DefaultHandler {

		final WMTSServiceInfo info = new WMTSServiceInfo();

		private final Stack<String> path = new Stack<String>();

		/** The layer or tile matrix set being read, fed the elements inside it. */
		private OwsItem item;

		/**
		 * The path size while the item's own element is open; an end tag arriving at this size
		 * (before the pop) closes the item.
		 */
		private int itemDepth;

		/**
		 * Holds only the current element's text; it is reset at every start and end tag, so a
		 * parent's text around child elements is lost.
		 */
		private StringBuilder text;

		/**
		 * True between the start of the GetTile Operation and its first Get href, so no other
		 * operation's URL is taken.
		 */
		private boolean inGetTile;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Checked first, so Operation or Title elements nested in a layer go to the item and
			// are never seen by the checks below.
			if (item != null) {
				item.startElement(localName, atts);
			} else if (path.isEmpty()) {
				// An empty path means this is the root element, whose version attribute is the
				// document's version.
				info.setVersion(atts.getValue("version"));
			} else if ("Contents".equals(path.peek()) && "Layer".equals(localName)) {
				item = new WMTSLayerInfo(info);
				// Example: with Capabilities and Contents on the stack (size 2), the Layer's depth
				// is 3, the size after it is pushed.
				itemDepth = path.size() + 1;
			} else if ("Contents".equals(path.peek()) && "TileMatrixSet".equals(localName)) {
				item = new WMTSTileMatrixSet();
				itemDepth = path.size() + 1;
			} else if ("Operation".equals(localName)) {
				inGetTile = "GetTile".equals(atts.getValue("name"));
			} else if (inGetTile && "Get".equals(localName)) {
				// Looks the attribute up by local name so that a namespaced xlink:href is found.
				for (int i = 0; i < atts.getLength(); i++) {
					if ("href".equals(atts.getLocalName(i))) {
						info.setKVPTileRequestURL(atts.getValue(i));
						inGetTile = false;
					}
				}
			}
			// Pushed after the checks, so path.peek() above is the parent of the starting element.
			path.push(localName);
			text = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (item != null)
				item.characters(ch, start, length);
			else if (text != null)
				text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// The item's own end tag is not passed to the item; the item is stored under its
			// identifier and reading returns to the handler.
			if (item != null && path.size() == itemDepth) {
				if (item instanceof WMTSLayerInfo) {
					WMTSLayerInfo layer = (WMTSLayerInfo) item;
					info.addLayer(layer.getIdentifier(), layer);
				} else {
					WMTSTileMatrixSet set = (WMTSTileMatrixSet) item;
					info.addTileMatrixSet(set.getIdentifier(), set);
				}
				item = null;
			} else if (item != null) {
				item.endElement(localName);
			} else if (path.size() > 1 && "ServiceIdentification".equals(path.get(path.size() - 2))
					&& text != null) {
				if ("Title".equals(localName))
					info.setTitle(text.toString().trim());
				else if ("Abstract".equals(localName))
					info.setAbstract(text.toString().trim());
			} else if ("Operation".equals(localName)) {
				inGetTile = false;
			}
			path.pop();
			text = null;
		}
	}
}
