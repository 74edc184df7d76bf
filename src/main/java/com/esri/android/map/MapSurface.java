package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The first child of a MapView: holds its ordered layers (index 0 at the bottom) and the map state
 * (spatial reference, center, resolution, rotation, limits), does the navigation and the
 * screen/map conversions, reports layers as loaded to the MapView, and asks tiled and dynamic
 * layers for the tiles and images that cover the view. It draws a plain background only.
 */
class MapSurface extends View {

	/** Told when the surface changes size. */
	interface SizeChangedListener {
		void onMapSurfaceSizeChanged();
	}

	/**
	 * Shared by all surfaces, so each gets a distinct id starting at 1.
	 */
	private static final AtomicLong surfaceCount = new AtomicLong();
	/** How often layers still loading are looked at, and for how long after the last add (ms). */
	private static final long CHECK_INTERVAL = 50, CHECK_PERIOD = 60000;
	/** Looks at the layers of all surfaces that are still loading, off the main thread. */
	private static final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "MapSurface layer watcher");
					// A daemon thread, so the shared watcher never keeps the process alive.
					thread.setDaemon(true);
					return thread;
				}
			});
	/** Meters per degree on the equator, for the scale of geographic maps without tiles. */
	private static final double METERS_PER_DEGREE = 2 * Math.PI * 6378137 / 360;
	/**
	 * About 39.37 inches per meter.
	 */
	private static final double INCHES_PER_METER = 1 / 0.0254, DEFAULT_DPI = 96;

	// map surface init state: 0 = never set, -1 = failed, 1 = loaded
	final AtomicInteger initState = new AtomicInteger(0);
	/**
	 * Iterating still needs the list's own lock, which getLayers takes.
	 */
	final List<Layer> layers = Collections.synchronizedList(new ArrayList<Layer>());
	final long surfaceId = surfaceCount.incrementAndGet();
	/** The surface's handle for the engine calls; callers read it under these three names. */
	final long nativeHandle = surfaceId, surfaceHandle = surfaceId, mapSurfaceHandle = surfaceId;
	final AtomicBoolean recycled = new AtomicBoolean(false);
	WeakReference<WebMapLayersTask> webMapTaskRef;
	SizeChangedListener sizeChangedListener;
	boolean wrapAroundEnabled = false;
	final ThreadPools threadPools = new ThreadPools();

	private final Handler statusHandler;
	/**
	 * On the main looper: layer checks, content requests and animation ends all run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MapAnimationListener animationListener;

	private SpatialReference spatialReference;
	/**
	 * NaN until the first view is set; point conversions return null meanwhile.
	 */
	private double centerX = Double.NaN, centerY = Double.NaN, resolution = Double.NaN;
	private double rotation = 0;
	private double minResolution = Double.NaN, maxResolution = Double.NaN;
	private double minScale = Double.NaN, maxScale = Double.NaN;
	private Envelope maxExtent;
	/** A view asked for before the map loaded or had a size, applied as soon as it can be. */
	private Envelope pendingExtent;
	private Point pendingCenter;
	private double pendingResolution = Double.NaN;

	/** Layers already reported to the MapView, with whether they fit the map. */
	private final Map<Layer, Boolean> reported = new ConcurrentHashMap<Layer, Boolean>();
	/** Per layer, the tiles (level/col/row) or the image extent already asked for. */
	private final Map<Layer, Set<String>> requested = new HashMap<Layer, Set<String>>();
	/**
	 * Volatile because addLayer writes it and the watcher thread reads it.
	 */
	private volatile long checkUntil;
	private volatile ScheduledFuture<?> watch;

	private volatile boolean drawPending = false, interacting = false, paused = false;
	private int backgroundColor = Color.WHITE;
	private Bitmap magnifierFrame;
	private float magnifierX, magnifierY;
	private boolean magnifierShown = false;

	private final Runnable layerCheck = new Runnable() {
		@Override
		public void run() {
			checkLayers();
		}
	};

	private final Runnable layerWatch = new Runnable() {
		@Override
		public void run() {
			watchLayers();
		}
	};

	private final Runnable contentRequest = new Runnable() {
		@Override
		public void run() {
			requestContent();
		}
	};

	private final Runnable animationEnd = new Runnable() {
		@Override
		public void run() {
			if (animationListener != null)
				animationListener.onAnimationFinished();
		}
	};

	MapSurface(Context context, Handler statusHandler) {
		super(context);
		this.statusHandler = statusHandler;
	}

	void setAnimationListener(MapAnimationListener listener) {
		this.animationListener = listener;
	}

	// ---------------------------------------------------------------- layers

	int addLayer(Layer layer, int position) {
		if (layer == null || recycled.get())
			return -1;
		int index;
		synchronized (layers) {
			// A negative or too large position appends at the top.
			index = position < 0 || position > layers.size() ? layers.size() : position;
			layers.add(index, layer);
		}
		// Group children are bound too, so they report to the same surface and handler.
		bind(layer, this, statusHandler);
		// Removing first keeps at most one pending check, however many layers are added.
		handler.removeCallbacks(layerCheck);
		handler.post(layerCheck);
		// Shares the lock with watchLayers, so a cancel there can't race with the restart here.
		synchronized (layerWatch) {
			// Each add extends watching to 60 s after it.
			checkUntil = System.currentTimeMillis() + CHECK_PERIOD;
			// A watch that cancelled itself counts as done, so a new one is started.
			if (watch == null || watch.isDone())
				watch = watcher.scheduleWithFixedDelay(layerWatch, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
		}
		return index;
	}

	/** Binds a layer and the layers it groups to a surface and its status handler, or unbinds them. */
	private static void bind(Layer layer, MapSurface surface, Handler callbackHandler) {
		layer.mapSurface = surface;
		layer.callbackHandler = callbackHandler;
		if (layer instanceof GroupLayer) {
			for (Layer child : ((GroupLayer) layer).getLayers())
				bind(child, surface, callbackHandler);
		}
	}

	void removeLayer(int index) {
		Layer layer;
		synchronized (layers) {
			if (index < 0 || index >= layers.size())
				return;
			layer = layers.remove(index);
		}
		forget(layer);
	}

	void removeAllLayers() {
		for (Layer layer : getLayers())
			forget(layer);
		layers.clear();
	}

	private void forget(Layer layer) {
		// Unbinding with nulls clears the surface and handler on the layer and its children.
		bind(layer, null, null);
		// Dropping the report lets the layer be reported again if it is added back.
		reported.remove(layer);
		synchronized (requested) {
			requested.remove(layer);
		}
		postInvalidate();
	}

	Layer[] getLayers() {
		synchronized (layers) {
			// A snapshot taken under the list's lock, so callers iterate without holding it.
			return layers.toArray(new Layer[layers.size()]);
		}
	}

	/**
	 * Has the layers looked at on the main thread once one not yet reported has become
	 * initialized; stops when all are reported, the surface is recycled or the time is up.
	 */
	private void watchLayers() {
		synchronized (layerWatch) {
			boolean pending = false;
			for (Layer layer : getLayers()) {
				if (!reported.containsKey(layer)) {
					pending = true;
					// One check per tick is enough, because checkLayers handles every initialized
					// layer.
					if (layer.isInitialized()) {
						handler.removeCallbacks(layerCheck);
						handler.post(layerCheck);
						break;
					}
				}
			}
			ScheduledFuture<?> current = watch;
			// Stops once all are reported, on recycling, or after the period even with layers
			// pending. cancel(false) lets a running tick finish.
			if ((!pending || recycled.get() || System.currentTimeMillis() > checkUntil) && current != null)
				current.cancel(false);
		}
	}

	/**
	 * Reports every layer that became initialized: the bottom one loads the map first, the others
	 * are loaded if their spatial reference fits the map.
	 */
	private void checkLayers() {
		if (recycled.get())
			return;
		Layer[] all = getLayers();
		for (int i = 0; i < all.length; i++) {
			Layer layer = all[i];
			// Layers above the bottom wait until it has loaded the map. They stay unreported and
			// get another look on a later check.
			if (reported.containsKey(layer) || !layer.isInitialized() || (i > 0 && !isLoaded()))
				continue;
			// The bottom layer loads the map before its own fit test, so it is compared with the
			// spatial reference it just gave.
			if (i == 0 && !isLoaded())
				loadMap(layer);
			boolean fits = fits(layer);
			reported.put(layer, fits);
			// 1 marks a layer that fits the map, 0 one that doesn't.
			layer.updateSpatialReferenceStatus(fits ? 1 : 0);
		}
		requestContent();
	}

	private boolean fits(Layer layer) {
		// Tiles can't be reprojected: a tiled layer must be in the map's spatial reference.
		SpatialReference sr = layer.getDefaultSpatialReference();
		return !(layer instanceof TiledLayer) || sr == null || spatialReference == null
				|| sr.equals(spatialReference);
	}

	/** Takes the map's spatial reference, limits and first view from its bottom layer. */
	private void loadMap(Layer base) {
		// A spatial reference or max extent set earlier, e.g. by initSpatialExtent, is kept.
		if (spatialReference == null)
			spatialReference = base.getDefaultSpatialReference();
		Envelope full = base.getFullExtent();
		if (maxExtent == null && full != null && !full.isEmpty())
			maxExtent = full;
		double[] res = resolutions(base);
		if (res != null) {
			// Limits set earlier are kept. The last resolution becomes the minimum and the first
			// the maximum.
			if (Double.isNaN(minResolution))
				minResolution = res[res.length - 1];
			if (Double.isNaN(maxResolution))
				maxResolution = res[0];
		}
		// A view asked for before loading wins over the layer's initial extent. Without an initial
		// extent, the full extent is used.
		if (pendingExtent == null) {
			Envelope initial = base.getInitialExtent();
			pendingExtent = initial != null && !initial.isEmpty() ? initial : full;
		}
		// Set before applyPendingView, which does nothing until isLoaded is true.
		initState.set(1);
		applyPendingView();

		Message msg = statusHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("status", STATUS.INITIALIZED.getValue());
		msg.setData(bundle);
		// The parent MapView goes with the message, telling the handler whose map initialized.
		msg.obj = getParent();
		statusHandler.sendMessage(msg);
	}

	private void applyPendingView() {
		// Without a loaded map and a size, the pending view waits for loadMap or onSizeChanged.
		if (!isLoaded() || getWidth() <= 0 || getHeight() <= 0)
			return;
		// Copied first because setView clears the pending fields. Applied in this order, a later
		// center or resolution overrides that part of the extent.
		Envelope extent = pendingExtent;
		Point center = pendingCenter;
		double res = pendingResolution;
		if (extent != null)
			setExtent(extent, 0, false);
		if (center != null)
			centerAt(center, false);
		if (!Double.isNaN(res))
			setResolution(res, false);
	}

	private static double[] resolutions(Layer layer) {
		if (layer instanceof TiledServiceLayer) {
			TiledServiceLayer.TileInfo info = ((TiledServiceLayer) layer).getTileInfo();
			if (info != null && info.getResolutions() != null && info.getResolutions().length > 0)
				return info.getResolutions();
		}
		return null;
	}

	private TiledServiceLayer.TileInfo baseTileInfo() {
		Layer[] all = getLayers();
		return all.length > 0 && resolutions(all[0]) != null ? ((TiledServiceLayer) all[0]).getTileInfo() : null;
	}

	/** The index of the level whose value in the table is nearest to the value, by ratio. */
	private static int nearest(double[] table, double value) {
		int best = 0;
		for (int i = 1; i < table.length; i++) {
			// Compared by log ratio, so doubling and halving count the same. For 10 and 40, the
			// nearest to 20 is 10, because the first wins a tie.
			if (Math.abs(Math.log(table[i] / value)) < Math.abs(Math.log(table[best] / value)))
				best = i;
		}
		return best;
	}

	// ---------------------------------------------------------------- layer content

	private void scheduleContentRequest() {
		handler.removeCallbacks(contentRequest);
		handler.post(contentRequest);
	}

	/** Asks the loaded, visible tiled and dynamic layers for what covers the current view. */
	private void requestContent() {
		// Nothing is asked for while paused or during a gesture; resume and setFlag(false) ask
		// again.
		if (!isLoaded() || paused || interacting || getWidth() <= 0 || getHeight() <= 0
				|| Double.isNaN(resolution) || Double.isNaN(centerX))
			return;
		Envelope view = visibleEnvelope();
		for (Layer layer : getLayers()) {
			// Only layers reported as fitting the map get content.
			if (!Boolean.TRUE.equals(reported.get(layer)) || !layer.isVisible())
				continue;
			if (layer instanceof TiledServiceLayer)
				requestTiles((TiledServiceLayer) layer, view);
			else if (layer instanceof DynamicLayer)
				requestImage((DynamicLayer) layer, view);
		}
	}

	private void requestTiles(TiledServiceLayer layer, Envelope view) {
		TiledServiceLayer.TileInfo info = layer.getTileInfo();
		double[] res = resolutions(layer);
		if (res == null || info.getOrigin() == null)
			return;
		int level = nearest(res, resolution);
		// Tile size in map units: 256 px at 0.5 units per px gives 128.
		double tileWidth = info.getTileWidth() * res[level], tileHeight = info.getTileHeight() * res[level];
		double xmin = view.getXMin(), ymin = view.getYMin(), xmax = view.getXMax(), ymax = view.getYMax();
		Envelope full = layer.getFullExtent();
		// Clipped to the layer's full extent, so no tiles are asked for outside it. An empty clip
		// makes the loops run zero times.
		if (full != null && !full.isEmpty()) {
			xmin = Math.max(xmin, full.getXMin());
			ymin = Math.max(ymin, full.getYMin());
			xmax = Math.min(xmax, full.getXMax());
			ymax = Math.min(ymax, full.getYMax());
		}
		double ox = info.getOrigin().getX(), oy = info.getOrigin().getY();
		// Columns count right from the origin and rows down from it, with negatives clamped to 0.
		// With origin x -100, tile width 128 and xmin 30, this gives column 1.
		int col0 = Math.max(0, (int) Math.floor((xmin - ox) / tileWidth));
		int col1 = (int) Math.floor((xmax - ox) / tileWidth);
		int row0 = Math.max(0, (int) Math.floor((oy - ymax) / tileHeight));
		int row1 = (int) Math.floor((oy - ymin) / tileHeight);
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				// Each "level/col/row" is asked for once, until pause(true) or removing the layer
				// clears the set.
				if (requestedSet(layer).add(level + "/" + col + "/" + row))
					layer.requestTile(level, col, row);
			}
		}
	}

	private void requestImage(DynamicLayer layer, Envelope view) {
		// An image is asked for only when the envelope's bounds change.
		String key = view.getXMin() + "," + view.getYMin() + "," + view.getXMax() + "," + view.getYMax();
		Set<String> last = requestedSet(layer);
		if (last.contains(key))
			return;
		// Only the latest extent is kept, so returning to an earlier view asks again.
		last.clear();
		last.add(key);
		// Rounded up: 1000.2 units at 2 units per px gives 501 px.
		int width = (int) Math.ceil(view.getWidth() / resolution);
		int height = (int) Math.ceil(view.getHeight() / resolution);
		layer.requestImage(width, height, view.getXMin(), view.getYMin(), view.getXMax(), view.getYMax());
	}

	private Set<String> requestedSet(Layer layer) {
		synchronized (requested) {
			Set<String> set = requested.get(layer);
			if (set == null) {
				set = new HashSet<String>();
				requested.put(layer, set);
			}
			return set;
		}
	}

	// ---------------------------------------------------------------- navigation

	/**
	 * Moves the view to a new state, kept within the resolution limits and the max extent.
	 * 
	 * @return whether the view changed
	 */
	private boolean setView(double x, double y, double res, double angle, boolean animated) {
		if (!isLoaded() || Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(res) || res <= 0)
			return false;
		res = clampResolution(res);
		if (maxExtent != null && !maxExtent.isEmpty()) {
			// Only the center is kept inside the max extent, not the whole view.
			x = Math.min(Math.max(x, maxExtent.getXMin()), maxExtent.getXMax());
			y = Math.min(Math.max(y, maxExtent.getYMin()), maxExtent.getYMax());
		}
		// Any applied view drops the pending ones, so they can't override it later.
		pendingExtent = null;
		pendingCenter = null;
		pendingResolution = Double.NaN;
		// Exact comparison after clamping, so a pan held at a limit returns false.
		if (x == centerX && y == centerY && res == resolution && angle == rotation)
			return false;
		if (animated && animationListener != null)
			animationListener.onAnimating(true);
		centerX = x;
		centerY = y;
		resolution = res;
		rotation = angle;
		drawPending = true;
		postInvalidate();
		// Posted after every change, animated or not.
		handler.post(animationEnd);
		scheduleContentRequest();
		return true;
	}

	private double clampResolution(double res) {
		double min = minResolution, max = maxResolution;
		// A larger scale means a finer resolution, so maxScale raises the floor and minScale
		// lowers the ceiling. If they cross, the ceiling wins because it is applied last.
		if (!Double.isNaN(maxScale))
			min = Double.isNaN(min) ? toResolution(maxScale) : Math.max(min, toResolution(maxScale));
		if (!Double.isNaN(minScale))
			max = Double.isNaN(max) ? toResolution(minScale) : Math.min(max, toResolution(minScale));
		if (!Double.isNaN(min))
			res = Math.max(res, min);
		if (!Double.isNaN(max))
			res = Math.min(res, max);
		return res;
	}

	/** Zooms to a resolution and rotation keeping the map point under the screen point in place. */
	private boolean zoomAbout(double res, double angle, float x, float y, boolean animated) {
		Point pivot = screenToMapPoint(x, y);
		if (pivot == null || Double.isNaN(res))
			return false;
		res = clampResolution(res);
		// The screen point's offset from the view center in map units at the new resolution, with
		// screen y flipped upward.
		double vx = (x - getWidth() / 2.0) * res, vy = (getHeight() / 2.0 - y) * res;
		double a = Math.toRadians(angle), cos = Math.cos(a), sin = Math.sin(a);
		// Rotating that offset by the new angle and subtracting it from the pivot gives the center
		// that keeps the pivot under the screen point.
		return setView(pivot.getX() - (vx * cos + vy * sin), pivot.getY() - (-vx * sin + vy * cos), res,
				angle, animated);
	}

	/** Moves the map content by screen pixels: right and down for positive offsets. */
	boolean panBy(float dx, float dy, boolean animated) {
		double a = Math.toRadians(rotation), cos = Math.cos(a), sin = Math.sin(a);
		// Dragging 10 px right at 2 units per px, without rotation, moves the center 20 units
		// left.
		double vx = -dx * resolution, vy = dy * resolution;
		return setView(centerX + vx * cos + vy * sin, centerY - vx * sin + vy * cos, resolution, rotation,
				animated);
	}

	/** Zooms by a factor about a screen point: 2 zooms in, 0.5 out. */
	boolean zoom(double factor, float x, float y, boolean animated) {
		// A factor of zero or less does nothing.
		return factor > 0 && zoomAbout(resolution / factor, rotation, x, y, animated);
	}

	boolean scaleAt(float factor, float x, float y, boolean animated) {
		return zoom(factor, x, y, animated);
	}

	boolean rotateAt(double angle, float x, float y, boolean animated) {
		return zoomAbout(resolution, angle, x, y, animated);
	}

	boolean rotateTo(double angle, boolean animated) {
		return setView(centerX, centerY, resolution, angle, animated);
	}

	boolean setResolution(double res, boolean animated) {
		// Before loading, or without a width, the resolution is kept for applyPendingView.
		if (!isLoaded() || getWidth() <= 0) {
			pendingResolution = res;
			return false;
		}
		return setView(centerX, centerY, res, rotation, animated);
	}

	boolean setScale(double scale, boolean animated) {
		return setResolution(toResolution(scale), animated);
	}

	boolean zoomToScale(double scale, Point center) {
		return center != null && !center.isEmpty()
				&& setView(center.getX(), center.getY(), toResolution(scale), rotation, true);
	}

	boolean centerAt(Point center, boolean animated) {
		if (center == null || center.isEmpty())
			return false;
		if (!isLoaded() || getWidth() <= 0) {
			pendingCenter = center;
			return false;
		}
		return setView(center.getX(), center.getY(), resolution, rotation, animated);
	}

	boolean centerAtResolution(Point center, double res, boolean animated) {
		return center != null && !center.isEmpty() && setView(center.getX(), center.getY(), res, rotation, animated);
	}

	/**
	 * Shows the envelope of a geometry, with a margin in pixels. Before the map loads or has a size,
	 * the envelope becomes its first view.
	 */
	boolean setExtent(Geometry geometry, int padding, boolean animated) {
		if (geometry == null)
			return false;
		Envelope env = new Envelope();
		geometry.queryEnvelope(env);
		if (env.isEmpty())
			return false;
		if (!isLoaded() || getWidth() <= 0 || getHeight() <= 0) {
			pendingExtent = env;
			// A new extent drops a pending resolution, so the extent's fit isn't overridden.
			pendingResolution = Double.NaN;
			return false;
		}
		// Padding that leaves no room is ignored.
		boolean room = getWidth() - 2 * padding > 0 && getHeight() - 2 * padding > 0;
		int width = room ? getWidth() - 2 * padding : getWidth();
		int height = room ? getHeight() - 2 * padding : getHeight();
		// The larger ratio makes the whole envelope fit: 2000x500 units in 1000x1000 px gives 2
		// units per px.
		double res = Math.max(env.getWidth() / width, env.getHeight() / height);
		Point center = env.getCenter();
		// A zero-size envelope only recenters at the current resolution.
		return setView(center.getX(), center.getY(), res > 0 ? res : resolution, rotation, animated);
	}

	/** Fixes the spatial reference and the max extent before any layer loads. */
	boolean initSpatialExtent(SpatialReference sr, Envelope extent) {
		spatialReference = sr;
		maxExtent = extent;
		return true;
	}

	/** Zooms to a level of the bottom tiled layer. */
	void applyDisplayLevel(int level) {
		TiledServiceLayer.TileInfo info = baseTileInfo();
		// Levels past the end of the table are ignored.
		if (info != null && level < info.getResolutions().length)
			setResolution(info.getResolutions()[level], false);
	}

	// ---------------------------------------------------------------- state

	boolean isLoaded() {
		return initState.get() == 1 && !recycled.get();
	}

	boolean isDrawPending() {
		return drawPending;
	}

	SpatialReference getSpatialReference() {
		return spatialReference;
	}

	Point getCenter() {
		return isLoaded() && !Double.isNaN(centerX) ? new Point(centerX, centerY) : null;
	}

	double getResolution() {
		return resolution;
	}

	double getRotationAngle() {
		return rotation;
	}

	double getScale() {
		return toScale(resolution);
	}

	/**
	 * Scale and resolution are in the ratio of the bottom tiled layer's nearest level; without tiles
	 * the scale is that of a 96 dpi screen.
	 */
	private double toScale(double res) {
		TiledServiceLayer.TileInfo info = baseTileInfo();
		if (info != null && info.getScales() != null && info.getScales().length == info.getResolutions().length) {
			int level = nearest(info.getResolutions(), res);
			// Scales linearly within the nearest level: resolution 0.75 at a level with resolution
			// 1.0 and scale 4000 gives 3000.
			return res * info.getScales()[level] / info.getResolutions()[level];
		}
		// Without tile scales, 1 meter per px gives a scale of about 3780.
		return res * metersPerUnit() * DEFAULT_DPI * INCHES_PER_METER;
	}

	private double toResolution(double scale) {
		TiledServiceLayer.TileInfo info = baseTileInfo();
		if (info != null && info.getScales() != null && info.getScales().length == info.getResolutions().length) {
			int level = nearest(info.getScales(), scale);
			return scale * info.getResolutions()[level] / info.getScales()[level];
		}
		return scale / (metersPerUnit() * DEFAULT_DPI * INCHES_PER_METER);
	}

	private double metersPerUnit() {
		// Geographic units count as degrees at the equator, all others as meters.
		return spatialReference != null
				&& spatialReference.getCoordinateSystemType() == SpatialReference.Type.GEOGRAPHIC ? METERS_PER_DEGREE
				: 1;
	}

	double getMinResolution() {
		return minResolution;
	}

	void setMinResolution(double res) {
		minResolution = res;
	}

	double getMaxResolution() {
		return maxResolution;
	}

	void setMaxResolution(double res) {
		maxResolution = res;
	}

	double getMinScale() {
		return minScale;
	}

	void setMinScale(double scale) {
		minScale = scale;
	}

	double getMaxScale() {
		return maxScale;
	}

	void setMaxScale(double scale) {
		maxScale = scale;
	}

	Envelope getMaxExtent() {
		return maxExtent;
	}

	void setMaxExtent(Envelope extent) {
		maxExtent = extent;
	}

	Polygon getExtent() {
		return getVisibleExtent();
	}

	/** The view's four corners in map coordinates, or null before the map loads. */
	Polygon getVisibleExtent() {
		if (!isLoaded() || getWidth() <= 0 || getHeight() <= 0 || Double.isNaN(resolution))
			return null;
		Polygon polygon = new Polygon();
		// With rotation the corners aren't axis-aligned, so the extent is a polygon.
		Point[] corners = corners();
		polygon.startPath(corners[0].getX(), corners[0].getY());
		for (int i = 1; i < corners.length; i++)
			polygon.lineTo(corners[i].getX(), corners[i].getY());
		return polygon;
	}

	/** The map points at the view's corners, clockwise from the top left. */
	private Point[] corners() {
		return new Point[] { screenToMapPoint(0, 0), screenToMapPoint(getWidth(), 0),
				screenToMapPoint(getWidth(), getHeight()), screenToMapPoint(0, getHeight()) };
	}

	private Envelope visibleEnvelope() {
		Envelope envelope = new Envelope();
		// Only called after requestContent's checks, which keep getVisibleExtent from returning
		// null.
		getVisibleExtent().queryEnvelope(envelope);
		return envelope;
	}

	Point screenToMapPoint(float x, float y) {
		if (!isLoaded() || Double.isNaN(resolution) || Double.isNaN(centerX))
			return null;
		double vx = (x - getWidth() / 2.0) * resolution, vy = (getHeight() / 2.0 - y) * resolution;
		double a = Math.toRadians(rotation), cos = Math.cos(a), sin = Math.sin(a);
		// The inverse of toScreenPoint: the screen center maps to the map center.
		return new Point(centerX + vx * cos + vy * sin, centerY - vx * sin + vy * cos);
	}

	Point toMapPoint(Point screenPoint) {
		return screenToMapPoint((float) screenPoint.getX(), (float) screenPoint.getY());
	}

	Point toScreenPoint(Point mapPoint) {
		if (!isLoaded() || Double.isNaN(resolution) || Double.isNaN(centerX) || mapPoint.isEmpty())
			return null;
		double dx = mapPoint.getX() - centerX, dy = mapPoint.getY() - centerY;
		double a = Math.toRadians(rotation), cos = Math.cos(a), sin = Math.sin(a);
		double vx = dx * cos - dy * sin, vy = dx * sin + dy * cos;
		// Without rotation, a point 100 units east at 2 units per px lands 50 px right of center.
		return new Point(getWidth() / 2.0 + vx / resolution, getHeight() / 2.0 - vy / resolution);
	}

	float getDisplayDpi() {
		return getResources().getDisplayMetrics().densityDpi;
	}

	float getScreenDpi() {
		return getDisplayDpi();
	}

	float getPixelsPerInch() {
		return getDisplayDpi();
	}

	boolean isWrapAroundEnabled() {
		return wrapAroundEnabled;
	}

	void setWrapAround(boolean enable) {
		wrapAroundEnabled = enable;
	}

	// ---------------------------------------------------------------- gestures and lifecycle

	/** Shows the magnifier at a touch point. */
	void pan(float x, float y) {
		magnifierX = x;
		magnifierY = y;
		magnifierShown = true;
		postInvalidate();
	}

	void resetState(boolean showMagnifier) {
		magnifierShown = showMagnifier;
		postInvalidate();
	}

	/** Set while a gesture is in progress; layer content is asked for once it ends. */
	void setFlag(boolean interacting) {
		this.interacting = interacting;
		if (!interacting)
			scheduleContentRequest();
	}

	void setMagnifierImages(Bitmap mask, Bitmap frame) {
		magnifierFrame = frame;
	}

	/** Stops asking layers for content; with clearRequests, all of it is asked for again on resume. */
	void pause(boolean clearRequests) {
		paused = true;
		if (clearRequests) {
			synchronized (requested) {
				// Emptying the sets makes every tile and image count as new on resume.
				requested.clear();
			}
		}
	}

	void resume() {
		paused = false;
		scheduleContentRequest();
	}

	void setMapBackground(int bkColor, int gridLineColor, float gridPointSize, float gridLineSize) {
		backgroundColor = bkColor;
		postInvalidate();
	}

	Bitmap getMapBitmap(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifts the drawing so that (x, y) lands at the bitmap's origin.
		canvas.translate(-x, -y);
		draw(canvas);
		return bitmap;
	}

	Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width, int height, int color) {
		return SymbolHelper.getLegendImage(symbol, geometry, width, height, color);
	}

	Bitmap[] createSymbolImages(Symbol[] symbols, Geometry[] geometries, int width, int height, int color) {
		return SymbolHelper.getLegendImages(symbols, geometries, width, height, color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clears the flag that setView sets.
		drawPending = false;
		canvas.drawColor(backgroundColor);
		// The frame's bottom centre is at the touch point.
		if (magnifierShown && magnifierFrame != null)
			canvas.drawBitmap(magnifierFrame, magnifierX - magnifierFrame.getWidth() / 2f,
					magnifierY - magnifierFrame.getHeight(), null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first size may apply a view asked for earlier.
		applyPendingView();
		if (sizeChangedListener != null)
			sizeChangedListener.onMapSurfaceSizeChanged();
		scheduleContentRequest();
	}

	/** Releases the surface: it stops loading and drawing layers and reports itself recycled. */
	@Override
	public void finalize() {
		// compareAndSet makes the release run once, even if called again.
		if (recycled.compareAndSet(false, true))
			handler.removeCallbacksAndMessages(null);
	}
}
