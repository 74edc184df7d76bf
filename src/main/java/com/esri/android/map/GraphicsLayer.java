package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * A GraphicsLayer is a visual layer that is overlaid with other layers inside
 * MapView to display {@link Graphic Graphics} , these graphics are fixed to a
 * particular location in the MapView.
 * 
 * Two rendering modes are supported: Static and Dynamic.
 * 
 * @see Graphic
 * @see SpatialReference
 */
public class GraphicsLayer extends Layer {

	// refer to index of the rendering modes
	public static enum RenderingMode {
		STATIC, DYNAMIC;
	}

	public static enum MarkerRotationMode {
		AROUND_MARKER_ORIGIN, AROUND_MARKER_CENTER;
	}	

	/**
	 * A key used to add an 'internally generated' unique ID for a Graphic as an
	 * attribute.
	 * 
	 */
	private static final String GRAPHIC_UID_KEY = "internalGraphicUniqueID";
	
	/**
	 * Rendering and rotation modes are fixed once the native layer exists, because create() passes
	 * their ordinals to nativeCreateLayer only when nativeHandle is 0. Reordering either enum's
	 * constants changes the integers the native side receives.
	 */
	protected RenderingMode renderingMode = RenderingMode.DYNAMIC;
	private Renderer renderer;

	/**
	 * Current lowest draw order value among all the graphics in this layer
	 */
	private int minDrawOrder = 0;
	/**
	 * Current highest draw order value among all the graphics in this layer
	 */
	private int maxDrawOrder = 0;
	
	/**
	 * This must already hold its final value when initLayer() runs, since create() reads
	 * rotationMode.ordinal() at that point. Every public constructor therefore assigns it before
	 * calling initLayer().
	 */
	private MarkerRotationMode rotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;

	protected GraphicsLayer(long handle){
		super(handle);
	}
	
	/**
	 * Creates a GraphicsLayer with the given rotationMode.
	 * 
	 * @param rotationMode
	 *            the marker rotation mode of the layer
	 */
	public GraphicsLayer(MarkerRotationMode rotationMode) {
		super(false);
		this.renderingMode = RenderingMode.DYNAMIC;
		this.rotationMode = rotationMode;		
		initLayer();
	}

	/**
	 * Creates a GraphicsLayer with the given rendering mode. By default, uses
	 * {@linkplain MarkerRotationMode#AROUND_MARKER_CENTER AROUND_MARKER_CENTER}
	 * as rotation mode.
	 * 
	 * @param renderingMode
	 *            {@linkplain RenderingMode#DYNAMIC Dynamic} (or
	 *            {@linkplain #GraphicsLayer() refer to the default constructor})
	 *            or {@linkplain RenderingMode#STATIC STATIC}
	 */
	public GraphicsLayer(RenderingMode renderingMode) {
		super(false);
		this.renderingMode = renderingMode;
		this.rotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;
		initLayer();
	}


	/**
	 * Creates a GraphicsLayer with the given spatial reference and full extent.
	 * 
	 * @param spatialReference
	 *            The spatial reference where the layer is drawn.
	 * @param fullExtent
	 *            The maximum bounds of the layer.
	 * @param renderingMode
	 *            Whether this layer is rendered statically or dynamically.
	 */
	public GraphicsLayer(SpatialReference spatialReference, Envelope fullExtent,
			RenderingMode renderingMode) {
		super(false);
		// Spatial reference and full extent are stored on the base class before initLayer(),
		// because initLayer() reads them back to pass to nativeInitialize.
		super.setDefaultSpatialReference(spatialReference);
		super.setFullExtent(fullExtent);
		this.renderingMode = renderingMode;
		
		// prevRotMode is captured but never read. The assignment after it is what reaches
		// create(), so this constructor always uses AROUND_MARKER_CENTER.
		final MarkerRotationMode prevRotMode = rotationMode;
		rotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;
		
		initLayer();
	}

	/**
	 * When initFlag is false, no native layer is created, nativeHandle stays 0 and status is not
	 * changed. Every nativeHandle-guarded method then returns its fallback (-1, null, 0 or an
	 * empty array) until initLayer() runs.
	 */
	protected GraphicsLayer(boolean initFlag) {
		super(false);
		if (initFlag){
			initLayer();
		}
	}
	
	/**
	 * The default constructor. Creates a GraphicsLayer with 'Dynamic' rendering
	 * mode, the extent and spatial reference is null.
	 * 
	 * @see #GraphicsLayer(SpatialReference, Envelope)
	 */
	public GraphicsLayer() {
		this(RenderingMode.DYNAMIC);
	}

	public GraphicsLayer(SpatialReference spatialReference, Envelope fullExtent) {
		this(spatialReference, fullExtent, RenderingMode.DYNAMIC);
	}


	/**
	 * Implementation of abstract method {@link Layer#create()}. The returned
	 * handle must not be 0 for successful construction.
	 */
	@Override
	protected long create() {
		// Ordinals are sent rather than names, so STATIC=0, DYNAMIC=1, AROUND_MARKER_ORIGIN=0 and
		// AROUND_MARKER_CENTER=1 by declaration order.
		return nativeCreateLayer(renderingMode.ordinal(), rotationMode.ordinal());
	}


	/**
	 * There is no need to override this method, base class implementation
	 * handles it well. If you implement this method, refer to {@link
	 * Layer#initLayer()}
	 */
	@Override
	protected void initLayer() {
		// Create the native layer if it does not exist yet
		if (nativeHandle == 0) {
			// A handle of 0 means creation failed. The branch below reports that through a status
			// code instead of throwing.
			nativeHandle = create(); 
		}

		if (nativeHandle != 0) 
		{
			// Initialize the native layer with defaults
			boolean noSR = getDefaultSpatialReference() == null;
			Envelope fullExt = getFullExtent();
			// A null or empty extent is sent as all zeros, so an envelope that truly spans 0..0
			// cannot be told apart from "no extent" on the native side.
			boolean noExtent = fullExt == null || fullExt.isEmpty();

			double minX = noExtent ? 0 : fullExt.getXMin();
			double maxX = noExtent ? 0 : fullExt.getXMax();
			double minY = noExtent ? 0 : fullExt.getYMin();
			double maxY = noExtent ? 0 : fullExt.getYMax();
			String spatialRef = noSR ? null : getDefaultSpatialReference().getText();
			// -1 stands for "no WKID" together with a null WKT string when no spatial reference is
			// set.
			int wkid = noSR ? -1 : getDefaultSpatialReference().getID();  
			
			nativeInitialize(nativeHandle, spatialRef, wkid, minX, minY, maxX, maxY);
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} 
		else 
		{
			// This status is reported only when create() returned 0, and the layer never reaches
			// INITIALIZED.
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1006));
		}
	}

	void moveGraphic(int nativeUid, Point pt){

		// A null or empty point is ignored silently, so the graphic keeps its previous position.
		if (this.nativeHandle != 0){
			if ((pt != null) && (!pt.isEmpty())){
				nativeMoveGraphic(this.nativeHandle, nativeUid, pt.getX(), pt.getY());
			}
		}
	}

	/**
	 * Remove all graphics from this layer. As a result, layer will be empty,
	 * and it can be re-filled with {@link #addGraphic(Graphic)} or {@link
	 * #addGraphics(Graphic[])} again.
	 */
	public void removeAll() {
		if (nativeHandle != 0) {
			nativeRemoveAll(nativeHandle);
		}
	}

	/**
	 * Adds the specified Graphic to the layer.
	 * 
	 * @return a unique internal identifier for the added Graphic or -1 if
	 *         the layer is not created or the graphic is null
	 * @throws RuntimeException
	 *             if native operation is failed
	 */
	public int addGraphic(Graphic graphic) {
		int id = -1;
		if (nativeHandle != 0 && graphic != null) {
			Symbol sym = graphic.getSymbol();
			Geometry geom = graphic.getGeometry();
			try {
				String symbolJson = (sym == null) ? null : sym.toJson();
				byte[] geometry = geom != null ? GeometryEngine.geometryToEsriShape(geom) : null;
				// Attributes are written even when the map is null or empty, unlike addGraphics,
				// which sends null for an empty map.
				String attributesJson = EsriJsonUtils.writeTypedMap(graphic.getAttributes());

				id = nativeAddGraphic(nativeHandle, symbolJson, geometry, null, attributesJson, graphic.getDrawOrder());
				// The range is widened only after the native add returns. If serialisation or the
				// native call throws, minDrawOrder and maxDrawOrder stay unchanged.
				updateDrawOrderRange(graphic.getDrawOrder());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}

	/**
	 * Adds the specified Graphics to the layer.
	 * 
	 * @param graphics
	 *            the Graphics to add
	 * @return an array of unique internal identifiers for the added Graphics
	 *         (in the same order the Graphics were in the provided input array)
	 * @throws RuntimeException
	 *             if native operation is failed
	 */
	public int[] addGraphics(Graphic[] graphics) {
		int[] ids;
		if (nativeHandle != 0 && graphics != null && graphics.length > 0) {
			ByteBuffer[] symbols = new ByteBuffer[graphics.length];
			byte[][] geometries = new byte[graphics.length][];
			ByteBuffer[] infoTemplates = new ByteBuffer[graphics.length];
			ByteBuffer[] attributes = new ByteBuffer[graphics.length];
			int[] drawOrders = new int[graphics.length];
			// Local copies are used so the range is committed only once every graphic has
			// serialised. An exception thrown part-way leaves the fields untouched.
			int minDrawOrder = this.minDrawOrder, maxDrawOrder = this.maxDrawOrder;
			try {
				int idx = 0;
				for (Graphic g : graphics) {
					// Null entries are skipped and do not advance idx, so the non-null graphics
					// are packed at the front. The trailing slots stay null, with a draw order of
					// 0. With [g0, null, g2], g2 goes into slot 1 and slot 2 is empty.
					if (g != null) {
						String symJson = null;
						ByteBuffer sym = null, attr = null;
						Symbol s = g.getSymbol();
						if (s != null && (symJson = s.toJson()) != null) {
							byte[] symJsonBytes = symJson.getBytes();
							sym = ByteBuffer
									.allocateDirect(symJsonBytes.length + 1);
							sym.order(ByteOrder.nativeOrder());
							sym.put(symJsonBytes);
							sym.put((byte) 0);
						}
						symbols[idx] = sym;
						geometries[idx] = g.getGeometry() == null ? null
								: GeometryEngine.geometryToEsriShape(g
										.getGeometry());

						Map<String, Object> attrMap = g.getAttributes();
						// An empty attribute map is sent as a null buffer rather than as an empty
						// JSON object.
						if (attrMap != null && !attrMap.isEmpty()) {
							String jsonAtts = EsriJsonUtils
									.writeTypedMap(g.getAttributes());
							if (jsonAtts != null) {
								byte[] araws = jsonAtts.getBytes();
								attr = ByteBuffer
										.allocateDirect(araws.length + 1);
								attr.order(ByteOrder.nativeOrder());
								attr.put(araws);
								attr.put((byte) 0);
							}
						}

						attributes[idx] = attr;
						drawOrders[idx] = g.getDrawOrder();
						if (drawOrders[idx] < minDrawOrder)
							minDrawOrder = drawOrders[idx];
						if (drawOrders[idx] > maxDrawOrder)
							maxDrawOrder = drawOrders[idx];
						idx++;
					}
				}
				// The range fields are updated before nativeAddGraphics. If the native call
				// throws, the widened range still stands even though nothing was added.
				this.maxDrawOrder = maxDrawOrder;
				this.minDrawOrder = minDrawOrder;
				// infoTemplates is always an array of nulls here.
				ids = nativeAddGraphics(nativeHandle, symbols, geometries,
						infoTemplates, attributes, drawOrders);				
						
						
			} catch (Exception e) {
				Log.e("ArcGIS", "Failed to add graphics.", e);
				throw new RuntimeException(e);
			}
		} else {
			// An empty array, never null, is returned when the layer is not created or the input
			// is null or empty.
			ids = new int[0];
		}
		return ids;
	}

	/**
	 * Retrieve a Graphic by graphic id. If the provided id does not map to an
	 * existing Graphic, this function returns null
	 * 
	 * @param gid
	 *            the internal id of the graphic to retrieve
	 * @return the Graphic if it exists
	 */
	public Graphic getGraphic(int gid) {
		// This calls native without checking nativeHandle, unlike most methods here. A null
		// geometry is the only "not found" signal.
		byte[] geometry = nativeGetGeometry(nativeHandle, gid);
		Graphic n = null;
		if (geometry == null) {
			Log.w("ArcGIS", "The UID provided does not map to an existing Graphic.");
			return null;
		} else {
			Geometry g = GeometryEngine.geometryFromEsriShape(geometry, Geometry.Type.UNKNOWN);
			String sym = nativeGetSymbol(nativeHandle, gid);
			JsonParser jsParser = null;
			try {
				// A failure to create the parser only prints a stack trace and leaves s null, so
				// the Graphic is still returned, just without a symbol.
				jsParser = (sym == null) ? null : EsriJsonUtils.createParser(sym);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Symbol s = (jsParser == null) ? null : SymbolHelper
					.createSymbol(jsParser);

			// Recover the map from native
			String string = nativeGetAttributes(nativeHandle, gid);
			// The result is cast straight to HashMap. If readTypedMap returns another Map type
			// this throws ClassCastException, and a null result fails on the put below.
			HashMap<String, Object> b = (HashMap<String, Object>) EsriJsonUtils
					.readTypedMap(string);							
				
			// Provide an internally generated unique identifier for the
			// Graphic
			b.put(GRAPHIC_UID_KEY, gid);

			int drawOrder = this.getDrawOrder(gid);
						
			try
			{
				if(jsParser != null)
				{
					jsParser.close();
				}
			} catch (IOException ioe){
				ioe.printStackTrace();
			}
			n = FeatureUtil.newGraphic(gid, g, s, b, drawOrder);
		}

		return n;
	}

	/**
	 * Retrieve an object id for a Graphic given graphic id.
	 * 
	 * @param uid
	 *            the internal id of the graphic to retrieve
	 * @param objectIdField
	 *            the object id field name for this graphic
	 * @return the object id of the Graphic or -1 if the layer is not created
	 */
	protected int getObjectID(int uid, String objectIdField) {
		if (this.nativeHandle != 0)
			return nativeGetObjectID(nativeHandle, uid, objectIdField);
		else
			return -1;
	}

	protected void updateGraphicsVisibility() {
		if (nativeHandle != 0)
			nativeUpdateGraphicsVisibility(nativeHandle);
	}

	/**
	 * Return graphics that exist in this GraphicsLayer. Each id provided can be
	 * used to retrieve or update the individual Graphic.
	 * 
	 * @return IDs of all graphics in this GraphicsLayer
	 * @see #getGraphic(int)
	 */
	public int[] getGraphicIDs() {
		// Returns null rather than an empty array when the layer is not created.
		return nativeHandle == 0 ? null : nativeGetGraphics(nativeHandle);
	}

	/**
	 * Get Object IDs of the graphics based on the ObjectID field name.
	 * 
	 * @param objectIdField
	 * @return Object IDs of the Graphics
	 */
	public int[] getGraphicOIDs(String objectIdField) {
		return nativeHandle == 0 ? null : nativeGetGraphicOIDs(nativeHandle,
				objectIdField);
	}

	/**
	 * Gets total number of graphics
	 * 
	 * @return Count of graphics in this layer
	 */
	public int getNumberOfGraphics() {
		return nativeHandle == 0 ? 0 : nativeGetNumberOfGraphics(nativeHandle);
	}

	/**
	 * Removes a Graphic from the layer by a unique ID. To remove multiple
	 * graphics, use {@link #removeGraphics(int[]) the given array method}
	 * 
	 * @param uid
	 *            internal unique id of the graphic to remove
	 * @see #removeGraphics(int[])
	 */
	public void removeGraphic(int uid) {
		if (nativeHandle != 0)
			nativeRemoveGraphicById(nativeHandle, uid);
	}

	/**
	 * Remove many Graphics from the layer by the given unique IDs.
	 * 
	 * @param uids
	 *            unique ids of the graphics to remove
	 * @see #removeGraphic(int)
	 */
	public void removeGraphics(int[] uids) {
		if (nativeHandle != 0 && uids != null && uids.length > 0)
			nativeRemoveGraphicsById(nativeHandle, uids);
	}

	/**
	 * Update a previously added graphic.
	 * 
	 * @param uid
	 *            the internal identifier of the graphic to update
	 * @param graphic
	 *            new graphic to insert
	 * @throws IllegalArgumentException
	 *             if native operation is failed
	 */
	public void updateGraphic(int uid, Graphic graphic) {
		byte[] geometry = null;
		try {
			if (nativeHandle != 0) {
				// A null graphic throws NullPointerException inside the try, so it surfaces as
				// IllegalArgumentException.
				Symbol sym = graphic.getSymbol();
				Geometry geom = graphic.getGeometry();
				String symbolJson = (sym == null) ? null : sym.toJson();
				geometry = (geom != null) ? GeometryEngine.geometryToEsriShape(geom) : null;				
				String attributesJson = EsriJsonUtils.writeTypedMap(graphic.getAttributes());

				// Unlike addGraphic, the range is widened before the native call, so it grows even
				// if nativeUpdateGraphic throws.
				updateDrawOrderRange(graphic.getDrawOrder());
				nativeUpdateGraphic(nativeHandle, uid, symbolJson, geometry, null, attributesJson, graphic.getDrawOrder());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Update many previously added graphics.
	 * 
	 * @param uids
	 *            the internal identifiers of the graphic to update
	 * @param graphics
	 *            new graphics to insert (in the same order as the internal
	 *            identifiers inside uids array)
	 * @throws RuntimeException
	 *             if native operation is failed
	 */
	public void updateGraphics(int[] uids, Graphic[] graphics) {
		if (nativeHandle != 0 && uids != null && graphics != null
				&& uids.length == graphics.length && graphics.length > 0) {
			ByteBuffer[] symbols = new ByteBuffer[graphics.length];
			byte[][] geometries = new byte[graphics.length][];
			ByteBuffer[] infoTemplates = new ByteBuffer[graphics.length];
			ByteBuffer[] attributes = new ByteBuffer[graphics.length];
			int[] drawOrders = new int[graphics.length];
			// Null entries are skipped as in addGraphics, and their uids with them, so each
			// graphic still updates its own uid.
			int[] ids = new int[graphics.length];
			// The same scheme as addGraphics: local range copies are committed just before the
			// native call.
			int minDrawOrder = this.minDrawOrder, maxDrawOrder = this.maxDrawOrder;
			try {
				int idx = 0, pos = 0;
				for (Graphic g : graphics) {
					int uid = uids[pos++];
					if (g != null) {
						ids[idx] = uid;
						String symJson = null;
						ByteBuffer sym = null, attr = null;
						Symbol s = g.getSymbol();
						if (s != null && (symJson = s.toJson()) != null) {
							byte[] symJsonBytes = symJson.getBytes();
							sym = ByteBuffer
									.allocateDirect(symJsonBytes.length + 1);
							sym.order(ByteOrder.nativeOrder());
							sym.put(symJsonBytes);
							sym.put((byte) 0);
						}
						symbols[idx] = sym;
						geometries[idx] = g.getGeometry() == null ? null
								: GeometryEngine.geometryToEsriShape(g
										.getGeometry());
						Map<String, Object> attrMap = g.getAttributes();
						if (attrMap != null && !attrMap.isEmpty()) {
							String jsonAtts = EsriJsonUtils
									.writeTypedMap(g.getAttributes());
							if (jsonAtts != null) {
								byte[] araws = jsonAtts.getBytes();
								attr = ByteBuffer
										.allocateDirect(araws.length + 1);
								attr.order(ByteOrder.nativeOrder());
								attr.put(araws);
								attr.put((byte) 0);
							}
						}

						attributes[idx] = attr;
						drawOrders[idx] = g.getDrawOrder();
						if (drawOrders[idx] < minDrawOrder)
							minDrawOrder = drawOrders[idx];
						if (drawOrders[idx] > maxDrawOrder)
							maxDrawOrder = drawOrders[idx];
						idx++;
					}
				}
				this.maxDrawOrder = maxDrawOrder;
				this.minDrawOrder = minDrawOrder;
				nativeUpdateGraphics(nativeHandle, Arrays.copyOf(ids, idx), symbols, geometries,
						infoTemplates, attributes, drawOrders);
			} catch (Exception e) {
				Log.e("ArcGIS", "Failed to update graphics.", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Updates a Graphic's geometry.
	 * 
	 * @param uid
	 *            internal id for a Graphic
	 * @param geometry
	 *            new geometry to assign to the Graphic.
	 */
	public void updateGraphic(int uid, Geometry geometry) {
		// This has no nativeHandle guard and is sent to native even when the handle is 0.
		nativeUpdateGraphicGeometry(nativeHandle, uid,
				(geometry == null) ? null : GeometryEngine
						.geometryToEsriShape(geometry));
	}

	/**
	 * Updates a Graphic's symbol.
	 * 
	 * @param uid
	 *            internal id for a Graphic
	 * @param symbol
	 *            new symbol to assign to the Graphic.
	 */
	public void updateGraphic(int uid, Symbol symbol) {
		try {
			// This has no nativeHandle guard. A failure to serialise the symbol surfaces as
			// IllegalArgumentException.
			nativeUpdateGraphicSymbol(nativeHandle, uid,
					(symbol == null) ? null : symbol.toJson());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Updates the attributes for the given graphic
	 * 
	 * @param uid
	 *            internal id for a Graphic
	 * @param attribs
	 *            new attributes to assign to the Graphic.
	 */
	public void updateGraphic(int uid, Map<String, Object> attribs) {
		if (nativeHandle != 0) {
			String nhelper = EsriJsonUtils.writeTypedMap(attribs);
			nativeUpdateGraphicAttributes(nativeHandle, uid, nhelper);
		}
	}

	/**
	 * Update the draw order of a previously added graphic.
	 * 
	 * @param uid
	 *            the id of the graphic whose draw order should be updated
	 * @param drawOrder
	 *            new draw order. The value should be comparable with all other
	 *            draw order values in the layer
	 */
	public void updateGraphic(int uid, int drawOrder) {
		if (nativeHandle != 0) {
			// The single-graphic case goes through the array native call with one-element arrays.
			nativeUpdateGraphicsDrawOrder(nativeHandle, new int[] { uid },
					new int[] { drawOrder });
			updateDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Update draw order of multiple previously added graphic.
	 * 
	 * @param uids
	 *            the ids of the graphics whose draw order should be updated
	 * @param drawOrder
	 *            new draw order. The value should be comparable with all other
	 *            draw order values in the layer
	 */
	public void updateGraphics(int[] uids, int drawOrder) {
		if (nativeHandle != 0 && uids != null && uids.length > 0) {
			int[] drawOrders = new int[uids.length];
			for (int i = 0; i < uids.length; i++) {
				drawOrders[i] = drawOrder;
			}
			nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrders);
			updateDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Updates multiple previously added graphic.
	 * 
	 * @param uids
	 *            the ids of the graphics whose draw order should be updated
	 * @param drawOrders
	 *            new draw order. The values should be comparable with all other
	 *            draw order values in the layer, and have the same order as
	 *            they do in uids array
	 */
	public void updateGraphics(int[] uids, int[] drawOrders) {
		// There is no null or length check here. A null drawOrders throws NullPointerException in
		// the loop after the native call has already run.
		if (nativeHandle != 0) {
			nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrders);
			for (int drawOrder : drawOrders) {
				updateDrawOrderRange(drawOrder);
			}
		}
	}
	
	/**
	 * Sets the specified graphic's visibility.
	 * 
	 * @param uid
	 *            internal id for a Graphic
	 * @see {@link #updateGraphicsVisibility()}
	 * @param visible
	 *            the new visibility state
	 */
	public void setGraphicVisible(int uid, boolean visible) {
		if (nativeHandle != 0) {
			nativeSetGraphicVisible(nativeHandle, uid, visible);
		}
	}

	public Renderer getRenderer() {
		try {
			Renderer result;
			// A cached renderer is returned as is. The native renderer is parsed only while no
			// renderer has been set from Java, and the result is not cached.
			if (nativeHandle != 0 && renderer == null) {
				JsonParser jParser = EsriJsonUtils.createParser(nativeGetRenderer(nativeHandle));
				result = jParser != null ? EsriJsonUtils.readGraphicRenderer(jParser) : null;
			} else {
				result = renderer;
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setRenderer(Renderer rndr) {
		try {
			// The field is assigned before serialisation, so if toJson throws, the cache still
			// holds rndr while native keeps the old renderer.
			renderer = rndr;
			if (nativeHandle != 0) {
				String renderJson = rndr == null ? null : rndr.toJson();
						
				nativeSetRenderer(nativeHandle, renderJson);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Return internal IDs of graphics visible at the specified location
	 * 
	 * @param x
	 *            the x coordinate of location
	 * @param y
	 *            the y coordinate of location
	 * @param tolerance
	 *            the maximum distance which the geometries could be distant
	 *            from the specified location
	 * @return the IDs of the graphics which are visible within the 'max dist'
	 *         tolerance
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		return getGraphicIDs(x, y, tolerance, -1);
	}

	/**
	 * Return internal IDs of graphics visible at the specified location
	 * 
	 * @param x
	 *            the x coordinate of location
	 * @param y
	 *            the y coordinate of location
	 * @param tolerance
	 *            the maximum distance which the geometries could be distant
	 *            from the specified location
	 * @param maxCount
	 *            maximum count of IDs desired to be returned
	 * @return the IDs of the graphics which are visible within the 'max dist'
	 *         tolerance
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance, int maxCount) {
		return nativeHandle == 0 ? null : nativeGetGraphicsAt(nativeHandle, x, y, tolerance, maxCount);
	}

	/**
	 * Get the lowest draw order of all the graphics in this layer.
	 * 
	 * @return lowest draw order of all the graphics in this layer
	 */
	public int getMinDrawOrder() {
		// The range only ever widens. Removing graphics never shrinks it, so it is a bound and not
		// the exact current minimum. It starts at 0, so 0 is always inside it.
		return minDrawOrder;
	}

	/**
	 * Get the highest draw order of all the graphics in this layer.
	 * 
	 * @return Highest draw order of all the graphics in this layer
	 */
	public int getMaxDrawOrder() {
		return maxDrawOrder;
	}

	/**
	 * Get the current draw order of the Graphic whose unique id is given
	 * 
	 * @param uid
	 *            unique internal id of the Graphic
	 * @return draw order of the given Graphic
	 */
	public int getDrawOrder(int uid) {
		// With no native layer this falls back to minDrawOrder rather than reporting an error.
		return nativeHandle != 0 ? nativeGetDrawOrder(nativeHandle, uid)
				: minDrawOrder;
	}

	/**
	 * Brings the specified Graphic to front by making the draw order highest in
	 * the graphics layer.
	 * 
	 * @param uid
	 *            internal unique id of the graphic whose draw order should be
	 *            changed
	 */
	public void bringToFront(int uid) {
		// This saturates at Integer.MAX_VALUE so the +1 cannot wrap to a negative order. Once the
		// maximum is reached, further graphics tie instead of moving ahead.
		updateGraphic(uid, maxDrawOrder == Integer.MAX_VALUE ? maxDrawOrder : maxDrawOrder + 1);
	}

	/**
	 * Sends the specified Graphic to back by making the draw order lowest in
	 * the graphics layer.
	 * 
	 * @param uid
	 *            internal unique id of the graphic whose draw order should be
	 *            changed
	 */
	public void sendToBack(int uid) {
		// This saturates at Integer.MIN_VALUE so the -1 cannot wrap to a positive order.
		updateGraphic(uid, minDrawOrder == Integer.MIN_VALUE ? minDrawOrder : minDrawOrder - 1);
	}

	/**
	 * Removes all Graphic objects from the selection.
	 */
	public void clearSelection() {
		if (nativeHandle != 0) 
		{
			nativeRemoveAllSelection(nativeHandle);
		}
	}

	/**
	 * Returns an array of internal IDs of Graphic objects currently selected on
	 * this layer, sorted in ascending order.
	 * 
	 * @return the IDs of the current selection, or null if the layer is not
	 *         created
	 */
	public int[] getSelectionIDs() {
		int[] ids = null;
		if (nativeHandle != 0) {
			ids = nativeGetSelectionIDs(nativeHandle);
			// The array is sorted in place so callers get ascending IDs whatever order native
			// returns.
			if (ids != null)
				Arrays.sort(ids);
		}
		return ids;
	}

	/**
	 * Specifies or un-specifies the given Graphic to be selected. Depending on
	 * the parameter "selectOrUnSelect," this call selects or unselects the
	 * Graphic objects whose IDs are provided in the array "ids."
	 * 
	 * @param ids
	 *            an array of internal Graphic IDs
	 * @param selectOrUnSelect
	 *            true if the Graphic is to become a part of current selection,
	 *            false if the Graphic is not to be considered selected anymore
	 * 
	 */
	void setSelectionIDs(int[] ids, boolean selectOrUnSelect) {
		if (nativeHandle != 0 && ids != null) {
			nativeSetSelectionIDs(nativeHandle, ids, selectOrUnSelect);
		}
	}

	/**
	 * Specifies or un-specifies the given Graphic to be selected.
	 * 
	 * @param ids
	 * @param selectOrUnSelect
	 *            whether to select or unselect the given Graphic's
	 */
	public void setSelectedGraphics(int[] ids, boolean selectOrUnSelect) {
		// Selecting goes through one batched native call. Unselecting goes through one native call
		// per id.
		if (selectOrUnSelect)
			setSelectionIDs(ids, selectOrUnSelect);
		else {
			// Call the un-select method for each Graphic in the list
			if (nativeHandle != 0 && ids != null) {
				for (int id : ids) {
					nativeUnselectGraphic(nativeHandle, id);
				}
			}
		}
	}

	/**
	 * Un-specifies given Graphic as selected.
	 * 
	 * @param uid
	 *            internal id for a Graphic
	 */
	void unselectGraphic(int uid) {
		if (nativeHandle != 0) {
			nativeUnselectGraphic(nativeHandle, uid);
		}
	}

	/**
	 * Returns the selection color (rendering) for this layer.
	 * 
	 * @return the selection color (rendering)
	 */
	public int getSelectionColor() {
		// Native colors are ABGR and are converted here to the int color form. 0 is returned when
		// there is no layer.
		return nativeHandle == 0 ? 0 : GraphicsUtil
				.abgrToColor(nativeGetSelectionColor(nativeHandle));
	}

	/**
	 * Sets the selection color (rendering) for this layer.
	 * 
	 * @param color
	 *            the new selection color
	 */
	public void setSelectionColor(int color) {
		if (nativeHandle != 0) {
			nativeSetSelectionColor(nativeHandle, GraphicsUtil
					.colorToAbgr(color));
		}
	}

	/**
	 * Specifies selection color Width
	 * 
	 * @param width
	 *            actual selection width
	 */
	public void setSelectionColorWidth(int width) {
		if (nativeHandle != 0)
			nativeSetSelectionColorWidth(nativeHandle, width);
	}

	/**
	 * Tests if the specified Graphic is currently considered as selected.
	 * 
	 * @param uid
	 *            internal id for a Graphic
	 * @return true if specified Graphic is selected
	 */
	public boolean isGraphicSelected(int uid) {
		return nativeHandle != 0 ? nativeIsGraphicSelected(nativeHandle, uid) : false;
	}

	/**
	 * Widens the draw order range, if the given value lies outside of it. This
	 * method only updates {@link #minDrawOrder} and {@link #maxDrawOrder}.
	 * 
	 * @param drawOrder			draw order to compare with current range and update it accordingly
	 */
	private void updateDrawOrderRange(int drawOrder) {		
		// Both bounds are checked independently, so a single value can move only one of them.
		if (drawOrder < minDrawOrder)
			minDrawOrder = drawOrder;
		if (drawOrder > maxDrawOrder)
			maxDrawOrder = drawOrder;
	}
	
	/**
	 * Create PopupInfo object using the passed graphic instance, with the
	 * title and scale range of this layer.
	 * @param graphic
	 */
	public PopupInfo createPopupInfo( Graphic graphic )
	{
		PopupInfo popupInfo  = new PopupInfo( graphic );
		popupInfo.setTitle( getTitle() );
		popupInfo.setMaxScale( getMaxScale() );
		popupInfo.setMinScale( getMinScale() );

		return popupInfo;
	}
// Native functions

	native long nativeCreateLayer(int rendringMode, int rotationMode);


	native int nativeAddGraphic(long nativeHandle, String symbol,
			byte[] geometry, String infoTemplate, String attributes,
			int drawOrder);

	native int[] nativeAddGraphics(long nativeHandle, ByteBuffer[] symbols,
			byte[][] geometries, ByteBuffer[] infoTemplates,
			ByteBuffer[] attributes, int[] drawOrders);

	native byte[] nativeGetGeometry(long nativeHandle, int uid);

	native String nativeGetAttributes(long nativeHandle, int uid);

	native String nativeGetSymbol(long nativeHandle, int uid);

	native String nativeGetInfoTemplate(long nativeHandle, int uid);

	native int nativeGetDrawOrder(long nativeHandle, int uid);

	native int nativeGetObjectID(long nativeHandle, int uid,
			String objectIdField);

	native void nativeUpdateGraphicsVisibility(long nativeHandle);

	native int[] nativeGetGraphics(long nativeHandle);

	native int[] nativeGetGraphicOIDs(long nativeHandle, String oidField);

	native int nativeGetNumberOfGraphics(long nativeHandle);

	native void nativeRemoveGraphicById(long nativeHandle, int uid);

	native void nativeRemoveGraphicsById(long nativeHandle, int[] uids);

	native void nativeUpdateGraphic(long nativeHandle, int uid,
			String symbolJson, byte[] geometry, String infoTemplate,
			String attributes, int drawOrder);

	native void nativeUpdateGraphicAttributes(long nativeHandle, int uid,
			String attributes);

	native void nativeUpdateGraphicGeometry(long nativeHandle, int uid,
			byte[] geometry);

	native void nativeUpdateGraphicInfoTemplate(long nativeHandle, int uid,
			String template);

	native void nativeUpdateGraphicSymbol(long nativeHandle, int uid,
			String symbol);

	native void nativeUpdateGraphics(long nativeHandle, int[] uids,
			ByteBuffer[] symbols, byte[][] geometries,
			ByteBuffer[] infoTemplates, ByteBuffer[] attributes, int[] drawOrders);

	native void nativeUpdateGraphicsDrawOrder(long nativeHandle, int[] uids,
			int[] drawOrders);

	native void nativeMoveGraphic(long nativeHandle, int graphicUid,
			double x, double y);

	native void nativeSetGraphicVisible(long nativeHandle, int graphicUid, boolean isVisible);
	
	native boolean nativeSetRenderer(long nativeHandle, String renderer);

	native byte[] nativeGetRenderer(long nativeHandle);

	native int[] nativeGetSelectionIDs(long nativeHandle);

	native boolean nativeSetSelectionIDs(long nativeHandle, int[] uids, boolean bTrue);

	native boolean nativeRemoveAllSelection(long nativeHandle);

	native boolean nativeUnselectGraphic(long nativeHandle, int uid);

	native boolean nativeIsGraphicSelected(long nativeHandle, int uid);

	native void nativeInitialize(long nativeHandle, String spatialReferenceWkt, int spatialReferenceWkid, 
			double xMin, double yMin, double xMax, double yMax);

	native int[] nativeGetGraphicsAt(long nativeHandle, double x, double y, int distance, int maxCount);

	native void nativeSetSelectionColor(long nativeHandle, int selectionColor);

	native void nativeSetSelectionColorWidth(long nativeHandle, int width);

	native int nativeGetSelectionColor(long nativeHandle);
	
	native void nativeRemoveAll(long nativeHandle);	
}
