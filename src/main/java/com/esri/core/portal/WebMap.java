/*
 * Loads a web map description from a portal item's JSON and exposes its base map, operational
 * layers, sub-layers, bookmarks, predefined queries, version, application properties and map
 * options. Static newInstance overloads either fetch the item on the caller's thread, fetch it on
 * the compute thread pool and report through a callback, or wrap a given parser or base map. The
 * parsing constructors end in parseJson, which walks the top-level keys with a streaming Jackson
 * parser. It then fetches, as an inner web map, each qualifying operational layer that names its
 * own item, and copies that map's sub-layers, renderers and definitions onto the layer. Items that
 * are not web maps raise InvalidPortalItemIdException unless loaded as inner web maps.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.WebMapQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMap {

	/**
	 * These fields are filled by parseJson and stay null when their key is absent from the JSON;
	 * subLayers comes from the "layers" key.
	 */
	BaseMap baseMap;
	List<WebMapLayer> operationalLayers;
	List<Bookmark> bookmarks;
	List<WebMapSubLayer> subLayers;
	List<WebMapQuery> predefinedQueries;

	String version;
	String applicationPropertiesJson;// stores the complete applicationProperties JSON

	MapOptions mapOptions;

	/**
	 * Filled from the "mapOptions" object; numeric options missing from the JSON keep their
	 * default of 0.
	 */
	private final class MapOptions {

		/**
		 * Holds the numbers of the "time" array in order, or an empty array when the value is not
		 * an array.
		 */
		double[] time;
		double utcOffset;
		double minScale, maxScale;

		public double[] getTime() {
			return time;
		}

		public double getUtcOffset() {
			return utcOffset;
		}

		private double getMinScale() {
			return minScale;
		}

		private double getMaxScale() {
			return maxScale;
		}
	}

	PortalItem info;

	
	/**
	 * Set only through the two-argument constructor; when true, parseJson skips its final
	 * item-type check.
	 */
	private boolean innerWebmap;
	/**
	 * Internal constructor.
	 */
	WebMap() {

	}

	/**
	 * Constructs a WebMap by parsing the given JSON for the given item.
	 * 
	 * @param parser
	 * @param item
	 * @throws Exception
	 */
	protected WebMap(JsonParser parser, PortalItem item) throws Exception {

		// info must be set before parsing, because layer resolution reads info.portal and the
		// final check reads info.getType().
		this.info = item;

		parseJson(parser);
	}

	/**
	 * Constructs a new WebMap object from the input PortalItem.
	 * 
	 * @param portalItem
	 * @throws Exception
	 */
	protected WebMap(PortalItem portalItem) throws Exception {
		// Loads as a top-level map, so an item that is not a web map is rejected.
		this(portalItem, false);
	}

	protected WebMap(PortalItem portalItem, boolean isInnerWebMap) throws Exception{
		JsonParser jsonParser = null;
		try {
			this.info = portalItem;
		
			jsonParser = EsriJsonUtils.createParser(portalItem.fetchData());
			// Moves onto the opening START_OBJECT so that the first nextToken inside parseJson
			// lands on the first field name.
			jsonParser.nextToken();
			// Assigned before parseJson because the type check at the end of parsing reads it.
			innerWebmap = isInnerWebMap;
			parseJson(jsonParser);
		}finally{
			// The parser is closed even when fetching or parsing throws.
			if (jsonParser != null) {
				jsonParser.close();
			}
		}
	}

	/**
	 * @return PortalItem
	 */
	public PortalItem getInfo() {
		return info;
	}

	/**
	 * Gets the base map for this WebMap
	 */
	public BaseMap getBaseMap() {
		return baseMap;
	}

	/**
	 * Gets the operational layers from the WebMap
	 */
	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}

	/**
	 * Gets the bookmarks from the WebMap
	 */
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	/**
	 * Gets the predefined queries from the WebMap
	 */
	public List<WebMapQuery> getPredefinedQueries() {
		return predefinedQueries;
	}



	/**
	 * Gets the version for the WebMap
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Holds Viewer-specific application JSON
	 * 
	 * @return String
	 */
	public String getApplicationPropertiesJson() {
		return applicationPropertiesJson;
	}

	/**
	 * 
	 * @return MapOptions
	 */
	private MapOptions getMapOptions() {
		return mapOptions;
	}

	/**
	 * Async method to get a new WebMap instance
	 * 
	 * @param itemIdURL
	 *            input is a URL that can contain a webmap ID. Such URLs are
	 *            typically associated with the web map inside an ArcGIS portal
	 * @param username
	 * @param password
	 * @param callbackListener
	 *            Note: On success, passes null if no portal item was fetched
	 */
	public static void newInstance(final URL itemIdURL, final String username,
			final String password,
			final CallbackListener<WebMap> callbackListener) {
		// Runs off the caller's thread; any Throwable, including Errors, is passed to onError
		// instead of propagating.
		Runnable worker = new Runnable() {

			@Override
			public void run() {
				try {
					WebMap wm = null;
					final String urlString = normalizeUrl(itemIdURL);
					String token = null;
					UserCredentials cred = null;
					// A token in the URL takes precedence over the username and password
					// arguments.
					if (urlString.contains("token=")) {
						token = extractQueryParam(urlString, "token=");
					}

					if (token == null) {
						// A null or empty username or password means the portal is accessed
						// without credentials.
						if (username == null || username.equals("")
								|| password == null || password.equals("")) {
							cred = null;
						} else {
							cred = new UserCredentials();
							cred.setUserAccount(username, password);
						}
					} else {
						cred = new UserCredentials();
						// The referrer comes from a "referer=" parameter and is null when the URL
						// has no query string.
						String referrer = extractQueryParam(urlString,
								"referer=");
						cred.setUserToken(token, referrer);
					}
					PortalItem item = resolveItem(urlString, cred);
					if (callbackListener != null) {
						// With no listener the item is still resolved, but no WebMap is built.
						wm = item != null ? new WebMap(item) : null;
						callbackListener.onCallback(wm);
					}
				} catch (Throwable e) {
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
				}
			}
		};

		// When the pool refuses the task, the exception is swallowed and the listener is never
		// called.
		try {
			ThreadPools.computePool.execute(worker);
		} catch (RejectedExecutionException e) {
			// consume
		}
	}
	
	/**
	 * Async method to get a new WebMap instance
	 * 
	 * @param itemIdURL
	 *            input is a URL that can contain a webmap ID. Such URLs are
	 *            typically associated with the web map inside an ArcGIS portal
	 * @param credentials
	 * @param callbackListener
	 *            Note: On success, passes null if no portal item was fetched
	 */
	public static void newInstance(final URL itemIdURL, final UserCredentials credentials,
			final CallbackListener<WebMap> callbackListener) {
		Runnable worker = new Runnable() {

			@Override
			public void run() {
				try {
					WebMap wm = null;
					final String urlString = normalizeUrl(itemIdURL);
					String token = null;
					UserCredentials cred = null;
					if (urlString.contains("token=")) {
						token = extractQueryParam(urlString, "token=");
					}

					if (token == null) {
						// The caller's credentials object is used as is; when a token is present
						// it is modified in place, and a null credentials value then fails with a
						// NullPointerException that reaches onError.
						cred = credentials;
					} else {
						cred = credentials;
						String referrer = extractQueryParam(urlString,
								"referer=");
						cred.setUserToken(token, referrer);
					}
					PortalItem item = resolveItem(urlString, cred);
					if (callbackListener != null) {
						wm = item != null ? new WebMap(item) : null;
						callbackListener.onCallback(wm);
					}
				} catch (Throwable e) {
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
				}
			}
		};

		try {
			ThreadPools.computePool.execute(worker);
		} catch (RejectedExecutionException e) {
			// consume
		}
	}

	/**
	 * Async method to get a new WebMap instance
	 * 
	 * @param itemId
	 * @param portal
	 * @param callbackListener
	 *            Note: On success, passes null if no portal item was fetched
	 */
	public static void newInstance(final String itemId, final Portal portal,
			final CallbackListener<WebMap> callbackListener) {
		Runnable worker = new Runnable() {

			@Override
			public void run() {
				try {
					PortalItem item = PortalItem.fetchItem(portal, itemId);
					if (callbackListener != null) {
						// Note: if item.getType() != PortalItemType.WEBMAP, it
						// raises InvalidPortalItemIdException
						WebMap wm = item != null ? new WebMap(item) : null;
						callbackListener.onCallback(wm);
					}
				} catch (Throwable e) {
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
				}
			}
		};

		try {
			ThreadPools.computePool.execute(worker);
		} catch (RejectedExecutionException e) {
			// consume
		}
	}

	/**
	 * 
	 * @param itemId
	 * @param portal
	 * @throws Exception
	 */
	public static WebMap newInstance(String itemId, Portal portal)
			throws Exception {
		// Note: if item.getType() != PortalItemType.WEBMAP, it raises
		// InvalidPortalItemIdException
		return WebMap.newInstance(PortalItem.fetchItem(portal, itemId));
	}

	/**
	 * 
	 * @param portalItem
	 * @throws Exception
	 */
	public static WebMap newInstance(PortalItem portalItem) throws Exception {
		WebMap webmap = null;
		// A null item yields null rather than an exception.
		webmap = (portalItem == null) ? null : new WebMap(portalItem);
		return webmap;
	}

	/**
	 * 
	 * @param parser
	 * @param extent
	 * @param sr
	 * @return WebMap
	 * @throws Exception
	 */
	public static WebMap newInstance(JsonParser parser, Envelope extent,
			SpatialReference sr) throws Exception {
		WebMap webmap = null;

		if (parser != null) {
			PortalItem item = new PortalItem(null);
			// The type is set to WEBMAP so that the type check at the end of parseJson passes for
			// this synthetic item.
			item.type = PortalItemType.WEBMAP;

			// The extent is projected to spatial reference 4326 unless it is already in 4326 or no
			// source reference is given, in which case it is stored unchanged.
			Envelope env = (extent != null && sr != null && sr.getID() != 4326) ? (Envelope) GeometryEngine
					.project(extent, sr, SpatialReference.create(4326))
					: extent;
			item.extent = env;
			webmap = new WebMap(parser, item);
		}

		return webmap;
	}

	/**
	 * Creates WebMap for base map
	 * 
	 * @param basemap
	 * @param extent
	 * @param sr
	 * @return WebMap, or null if basemap is null
	 */
	public static WebMap newInstance(BaseMap basemap, Envelope extent,
			SpatialReference sr) {
		WebMap webmap = null;

		if (basemap == null) {
			return webmap;
		}

		// Uses the empty constructor, so no JSON is parsed and all layer, bookmark and query lists
		// stay null.
		webmap = new WebMap();
		webmap.baseMap = basemap;
		// Unlike the parser overload, an empty extent is stored without projecting.
		Envelope env = (extent != null && !extent.isEmpty() && sr != null && sr
				.getID() != 4326) ? (Envelope) GeometryEngine.project(extent,
				sr, SpatialReference.create(4326)) : extent;
		PortalItem item = new PortalItem(null);
		item.extent = env;
		webmap.info = item;
		return webmap;
	}

	protected static WebMap newInstance(String itemId, Portal portal,
			boolean innerWebmap) throws Exception{
		
	
		PortalItem item = PortalItem.fetchItem(portal, itemId); 
		
		// Passing innerWebmap through lets a layer's item load even when its type is not WEBMAP.
		return item != null ? new WebMap(item, innerWebmap) : null;
		
	}
	
	/**
	 * Decodes only '=' and '?' escapes; because of the else-if, when both letter cases occur only
	 * the uppercase form is replaced. For example, "...%3Fid%3Dabc" becomes "...?id=abc".
	 */
	static String normalizeUrl(URL itemIdURL) {
		String input = itemIdURL.toString();
		if (input.contains("%3D")) {
			input = input.replace("%3D", "=");
		} else if (input.contains("%3d")) {
			input = input.replace("%3d", "=");
		}

		if (input.contains("%3F")) {
			input = input.replace("%3F", "?");
		} else if (input.contains("%3f")) {
			input = input.replace("%3f", "?");
		}
		return input;
	}

	static PortalItem resolveItem(final String urlString,
			UserCredentials cred) throws Exception {

		// By default the portal base is everything before the last "/home" in the URL.
		String api = "/home";
		String itemId = null;
		// The query forms are tried in the order id, webmap, services; each must follow the '?'
		// directly to match.
		if (urlString.contains("?id=")) {
			itemId = extractQueryParam(urlString, "id=");
		} else if (urlString.contains("?webmap=")) {
			itemId = extractQueryParam(urlString, "webmap=");
		} else if (urlString.contains("?services=")) {
			itemId = extractQueryParam(urlString, "services=");
		} else if (urlString.contains("/sharing/content/items/")) {
			api = "/sharing";
			String targetString = "/sharing/content/items/";
			int startIdx = urlString.indexOf(targetString);
			int start = startIdx + targetString.length();
			itemId = urlString.substring(start);
			if (itemId != null && itemId.contains("?")) {
				itemId = itemId.substring(0, itemId.indexOf("?"));
			}
		} else if (urlString.contains("/sharing/rest/content/items/")) {
			api = "/sharing";
			String targetString = "/sharing/rest/content/items/";
			int startIdx = urlString.indexOf(targetString);
			int start = startIdx + targetString.length();
			itemId = urlString.substring(start);
			if (itemId != null && itemId.contains("?")) {
				itemId = itemId.substring(0, itemId.indexOf("?"));
			}
		}

		String end = api;
		// If the URL does not contain the chosen api segment, lastIndexOf returns -1 and substring
		// throws; when no pattern matched, itemId stays null.
		String base = urlString.substring(0, urlString.lastIndexOf(end));

		return PortalItem.fetchItem(new Portal(base, cred), itemId);
	}

	/**
	 * Parses the value for the given key from the query string of the input
	 * url string.
	 * 
	 * @param url
	 * @param key
	 * @return the value, or null if not found
	 */
	static String extractQueryParam(String url, String key) {
		// Only a URL with exactly one non-empty query part after a single '?' is searched;
		// otherwise null is returned.
		StringTokenizer st = new StringTokenizer(url, "?");
		String value = null;
		if (st.countTokens() == 2) { // base and query string
			st.nextToken();
			String lastToken = st.nextToken();
			// An encoded '&' is decoded first so that encoded parameter lists split correctly.
			if(lastToken.contains("%26")){
				lastToken = lastToken.replace("%26", "&");
			}
			
			if(lastToken.contains("&")){
				StringTokenizer innerTokenizer = new StringTokenizer(lastToken, "&");
				while(innerTokenizer.hasMoreTokens()){
					String s = innerTokenizer.nextToken();
					// Matching uses contains, so a key such as "id=" also matches a parameter like
					// "appid=5", and a later match overwrites an earlier one. For example,
					// "webmap=abc&token=t1" with key "token=" gives "t1".
					if(s.contains(key)){
						value = s.substring(s.indexOf("=")+1, s.length());
					}
				}
			} else{
				// With a single parameter its value is returned without checking the key;
				// "?foo=bar" with key "id=" gives "bar".
				value = lastToken.substring(lastToken.indexOf("=") + 1,
						lastToken.length());	
			}
			
		}

		return value;
	}

	/**
	 * Expects the parser to sit on the object's START_OBJECT, so each loop pass reads one field
	 * name and then moves onto its value.
	 */
	private void parseJson(JsonParser jsonParser) throws Exception {

		if (jsonParser == null) {
			return;
		}

		// Lets a backslash escape any character instead of failing on unknown escapes.
		jsonParser
				.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);

		do {
			if (jsonParser.nextToken() == JsonToken.END_OBJECT) {
				break;
			}

			// parse section
			String name = jsonParser.getCurrentName();

			// Each branch below must leave the parser on the last token of its value, so that the
			// next nextToken yields the next field name.
			jsonParser.nextToken();
			// A missing or blank field name ends parsing early, leaving the remaining keys unread.
			if (name == null || name.trim().length() == 0) {
				break;
			}
			if ("applicationProperties".equals(name)) {

				// empty object {} is valid
				ObjectMapper mapper = new ObjectMapper();
				// readTree consumes the whole subtree and stores it as a compact JSON string.
				JsonNode node = mapper.readTree(jsonParser);
				applicationPropertiesJson = node.toString();

			} else if ("operationalLayers".equals(name)) {
				// The list is created even when the value is not an array, giving an empty list
				// rather than null.
				operationalLayers = new ArrayList<WebMapLayer>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						operationalLayers.add(WebMapLayer.fromJson(jsonParser));
					}

				}
			} else if ("layers".equals(name)) {
				subLayers = new ArrayList<WebMapSubLayer>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						subLayers.add(WebMapSubLayer.fromJson(jsonParser));
					}
				}
			} else if ("baseMap".equals(name)) {
				// BaseMap.fromJson reads the value that starts at the current token.
				baseMap = BaseMap.fromJson(jsonParser);

			} else if ("version".equals(name)) {
				version = jsonParser.getText();

			} else if ("tasks".equals(name)) {
				
				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

						String section = jsonParser.getCurrentName();
						if ("queryTasks".equals(section)) {
							predefinedQueries = new ArrayList<WebMapQuery>();
							if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY){
								while(jsonParser.nextToken() != JsonToken.END_ARRAY){
									predefinedQueries.add(WebMapQuery.fromJson(jsonParser));
								}
							}
						} else {
							jsonParser.skipChildren();
						}

					}
				}
			
			} else if ("bookmarks".equals(name)) {
				bookmarks = new ArrayList<Bookmark>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						bookmarks.add(Bookmark.fromJson(jsonParser));
					}
				}
			
			} else if("mapOptions".equals(name)){
				
				mapOptions = new MapOptions();
				// Assumes the value is an object; each pass reads an option name and then moves
				// onto its value.
				while(jsonParser.nextToken() != JsonToken.END_OBJECT){
					String option = jsonParser.getCurrentName();
					jsonParser.nextToken();
					if("time".equals(option)){
						List<Double> ws = new ArrayList<Double>();
						if(jsonParser.getCurrentToken() == JsonToken.START_ARRAY){
							while(jsonParser.nextToken() != JsonToken.END_ARRAY){
								ws.add(jsonParser.getDoubleValue());
							}
						} 
						
						// Copies the boxed values into a primitive array of the same length.
						mapOptions.time = new double[ws.size()];
						for(int i = 0; i< ws.size(); i++){
							mapOptions.time[i] = ws.get(i);
						}
						
					} else if("utcOffset".equals(option)){
						mapOptions.utcOffset = jsonParser.getDoubleValue();
					} else if("minScale".equals(option)){
						mapOptions.minScale = jsonParser.getDoubleValue();
					} else if("maxScale".equals(option)){
						mapOptions.maxScale = jsonParser.getDoubleValue();
					} else{
						jsonParser.skipChildren();
					}
				} 
			} else {
				// Unknown keys are skipped together with any nested objects or arrays they hold.
				jsonParser.skipChildren();
			}

		} while (true);

		// Maps an item id to its fetched inner web map, so an id whose fetch succeeded is not
		// fetched again for a later layer.
		Map<String, WebMap> cache = new HashMap<String, WebMap>();
		WebMap lyrWebMap = null;
		if(operationalLayers != null && info != null){
			if(info.portal != null){
				// determine whether we should grab the webmap for layer
				for (WebMapLayer lyr : operationalLayers) {
					// A layer's item is fetched only when this map has no sub-layers of its own
					// and the layer has an item id but neither a definition nor sub-layers.
					if ((this.subLayers == null || this.subLayers.isEmpty())
							&& (lyr.definition == null)
							&& ((lyr.subLayers == null || lyr.subLayers.isEmpty()))
							&& (lyr != null) && (lyr.itemId != null)) {
						// KML layers are never resolved through their item.
						if (!(lyr.getType() == WebMapLayer.Type.KML)) {
							if ((lyr.itemId.trim().length() > 0)
									&& (!cache.containsKey(lyr.itemId))) {
								// Grab the web map for layer
								try {
									lyrWebMap = WebMap.newInstance(
											lyr.itemId, info.portal, true);
								} catch (Exception e) {
									// A failed fetch is printed and the layer is left unchanged;
									// parsing continues with the next layer.
									e.printStackTrace();
									lyrWebMap = null;
								}
	
								if (lyrWebMap != null) {
									cache.put(lyr.itemId, lyrWebMap);
								}
							}
						}
					}
				}
		
				// query the cache
				if (!cache.isEmpty()) {
					for (WebMapLayer lyr : operationalLayers) {
						if (lyr.itemId != null && lyr.itemId.trim().length() > 0) {
							lyrWebMap = cache.get(lyr.itemId);
							if (lyrWebMap != null) {
								String lyrUrl = lyr.getUrl();
		
								if ((lyrWebMap.subLayers != null) && (lyrUrl != null)) {
		
									// The URL addresses a whole map service when "/MapServer" is
									// not followed by a layer number: ".../MapServer" takes this
									// branch, ".../MapServer/3" takes the single-layer branch.
									if (lyrUrl.contains("/MapServer")
											&& !lyrUrl.matches(".+/MapServer/\\d+.*")) {
		
										// The sub layers of the layer's web map
										// apply to the entire map service
		
										lyr.subLayers = lyrWebMap.subLayers;
										if (lyr.subLayers != null
												&& lyr.subLayers.size() > 0
												&& lyr.definition == null) {
											// Collects the ids of sub-layers whose showLegend is
											// false.
											lyr.legendLayerIds = new ArrayList<Integer>();
											for (WebMapSubLayer layer : lyr.subLayers) {
												if (layer.getLayerId() > -1) {
													if(layer.getWebMapPopupInfo() != null){
														if(layer.getLayerURL() != null && layer.getLayerURL().trim().length() > 0){
															layer.getWebMapPopupInfo().setLayerUrl(layer.getLayerURL());
														} else{
															// With no URL on the sub-layer, the popup URL is the
															// service URL plus its id, e.g. ".../MapServer" and
															// id 2 give ".../MapServer/2".
															layer.getWebMapPopupInfo().setLayerUrl(lyr.getUrl() + "/"
																	+ layer.getLayerId());
														}
													}
		
													// Sub-layers without their own URL take the layer's
													// showLegend setting.
													if (layer.getLayerURL() == null) {
														layer.showLegend = lyr
																.isShowLegend();
													}
												
		
													if(layer.layerId != -1){
														if (!layer.isShowLegend()) {
															lyr.legendLayerIds.add(layer
																	.getLayerId());
														}
													}
													
												}
											}
										}
									} else { // lyrUrl points to a single layer or is not a map service
		
		
		
										// Finds the first sub-layer whose id ends the layer URL,
										// e.g. ".../MapServer/3" matches layer id 3; the renderer
										// and definition are copied only where the layer lacks
										// them.
										for (WebMapSubLayer layer : lyrWebMap.subLayers) {
											if (layer != null
													&& layer.layerId > -1) {
												if (lyrUrl.endsWith("/"
														+ layer.layerId)) {
													if ((layer.renderer != null)
															&& (lyr.renderer == null)) {
														lyr.renderer = layer.renderer;
													}
													if (layer.layerDefinition != null
															&& lyr.definition == null) {
														lyr.definition = layer.layerDefinition;
														
														if(layer.getWebMapPopupInfo() != null && layer.getLayerURL() != null && layer.getLayerURL().trim().length() > 0){
															layer.getWebMapPopupInfo().setLayerUrl(layer.getLayerURL());
															break;
														} else if(layer.getWebMapPopupInfo() != null){
															// generate the
															// url
															layer.getWebMapPopupInfo().setLayerUrl(lyr.getUrl() + "/"
																	+ layer.getLayerId());
														}
													
														
														break;
													}
		
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
		}

		// Runs after layer resolution, so inner items are fetched before a top-level item of the
		// wrong type is rejected.
		if(info.getType() != PortalItemType.WEBMAP && !innerWebmap){
			throw new InvalidPortalItemIdException("Given portal item is not a web map");
		}
		
	}

	/**
	 * Returns the credentials of the item's portal, or null when there is no item or no portal.
	 */
	public UserCredentials getCredentials() {
		return info != null && info.portal != null ? info.portal.getCredentials() : null;
	}
	
	public Envelope getInitExtent(){
		// For maps built from a parser or a base map, this is the extent stored on the synthetic
		// item, projected there when needed.
		return info == null ? null : this.info.getExtent();
	}
	


}
