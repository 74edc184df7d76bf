/*
 * GroupLayer keeps a tree of child layers in two places: a synchronized Java list and a native
 * group reached through nativeHandle. Add, insert and remove calls change the native group first
 * and then the Java list, and they also attach or detach each child's callbackHandler, mapSurface
 * and parent. Lookups by name or ID, duplicate checks and removal by name all recurse through
 * nested groups. Most public calls return an empty array, false or -1, or do nothing, while
 * nativeHandle is 0. Recycling releases the children before the group itself.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class GroupLayer extends Layer {

	/**
	 * The synchronized list only guards single calls, so iteration and check-then-act sequences
	 * lock the list itself, as getLayers and addLayer do.
	 */
	final List<Layer> layers = Collections.synchronizedList(new ArrayList<Layer>()); // keep layer reference
	/**
	 * -1 means no callback exists yet; initLayer sets it, or
	 * getAddGraphicsLayerRequestCallbackHandle creates it on demand.
	 */
	private long graphicsLayerRequestHandle = -1;

	/**
	 * Creates a GroupLayer object. If initLayer is true, the layer is
	 * initialized asynchronously.
	 * 
	 * @param initLayer
	 *            if set to true, initLayer is called asynchronously
	 */
	public GroupLayer(boolean initLayer) {
		super();
		if (initLayer) {
			try {
				// initLayer runs later on the service executor; if the executor rejects the task,
				// the stack trace is printed and the handle stays -1 until it is requested.
				this.getServiceExecutor().submit(new Runnable() {
					@Override
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Constructs a GroupLayer object, calls initLayer
	 * in an async call to initialize layer
	 */
	public GroupLayer() {
		this(true);
	}

	/*
	 * @see com.esri.android.map.Layer#create()
	 */
	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	/*
	 * @see com.esri.android.map.Layer#initLayer()
	 */
	@Override
	protected void initLayer() {
		// Initialization here only creates the native callback that graphicsLayerAddRequest is
		// reached through.
		graphicsLayerRequestHandle = this.nativeCreateAddGraphicLayerRequestCallback();
	}

	/*
	 * @see com.esri.android.map.Layer#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		// Readiness is judged by the first child alone, so an empty group reports false.
		return this.layers.size() > 0 ? this.getLayer(0).isInitialized()
				: false;
	}

	public Layer[] getLayers() {
		synchronized (this.layers) {
			// Copying under the list's lock gives callers a snapshot that later adds and removals
			// do not change.
			return this.layers.toArray(new Layer[] {});
		}
	}

	public Layer[] getLayers(String layername) {
		if (nativeHandle == 0 || layername == null || layername.length() <= 0)
			return new Layer[] {};

		ArrayList<Layer> list = new ArrayList<Layer>();
		collectLayersByName(list, layername);
		return list.toArray(new Layer[] {});
	}

	/**
	 * Depth-first with a case-sensitive match; a matching group is still searched, so group "a"
	 * holding layer "a" yields both, parent first.
	 */
	private void collectLayersByName(List<Layer> list, String name) {
		for (Layer layer : layers) {
			if (layer.getName() != null && layer.getName().equals(name)) {
				list.add(layer);
			}
			if (layer instanceof GroupLayer) {
				((GroupLayer) layer).collectLayersByName(list, name);
			}
		}
	}

	/**
	 * Returns the first depth-first match on getID, or null once every branch has been searched.
	 */
	public Layer getLayerByID(long id) {
		Layer ret = null;
		for (Layer l: layers) {
			if (l.getID() == id) {
				return l;
			} else if (l instanceof GroupLayer) {
				ret = ((GroupLayer) l).getLayerByID(id);
				if (ret != null)
					return ret;
			}
		}
		return ret;
	}
	
	public Layer getLayer(int index) {
		synchronized (this.layers) {
			// An index at or past the list size yields null instead of throwing.
			return index < this.layers.size() ? this.layers.get(index) : null;
		}
	}
	
	public int addLayer(Layer layer) {
		if (nativeHandle == 0 || layer == null) {
			return -1;
		}

		int n = -1;
		synchronized (this.layers) {
			// Duplicates are found by nativeHandle anywhere in the tree, including nested groups,
			// and they throw instead of returning -1.
			if (containsLayer(this, layer))
				throw new IllegalArgumentException(
						"The layer oject is null, "
								+ "or index is out of range, or the layer has been existed.");

			n = nativeAddLayer(nativeHandle, layer.getID());
			this.layers.add(layer);
			bindToMap(layer);
		}
		return n;
	}

	/**
	 * Map links are copied only when this group is already on a map and the child has none; parent
	 * is set in every case.
	 */
	private void bindToMap(Layer layer) {
		// only when this group is bound to a map
		if (this.callbackHandler != null && this.mapSurface != null) {
			// orphan only
			if (layer.callbackHandler == null && layer.mapSurface == null) {
				layer.callbackHandler = this.callbackHandler;
				layer.mapSurface = this.mapSurface;
				
				// walk the Tree if the layer has children
				if (layer instanceof GroupLayer) {
					GroupLayer childGroupLayer = (GroupLayer) layer;
					// Children of a nested group are bound too, so a subtree added after the map
					// exists still gets its links.
					if (childGroupLayer.getLayers() != null && childGroupLayer.getLayers().length > 0) {
						Layer[] children = childGroupLayer.getLayers();
						for (Layer child : children) {
							bindToMap(child);
						}
					}
				}
				
				// cap the render resolution of tiled and dynamic layers
				if (layer instanceof TiledLayer)
					applyRenderResolution(layer, TiledLayer.maxRenderDpi);
				else if (layer instanceof DynamicLayer)
					applyRenderResolution(layer, DynamicLayer.maxPixelsPerInch);
			}
		}
		// set the parent of the layer as GroupLayer
		layer.parent = this;
	}
	
	/**
	 * With a map at 320 ppi and a cap of 240, the layer renders at 240; at 160 ppi it renders at
	 * 160. A native-resolution layer always takes the map value.
	 */
	private void applyRenderResolution(Layer layer, float maxRenderDpi) {
		float mapDpi = this.mapSurface.getPixelsPerInch();
		if (layer.isRenderNativeResolution()) {
			layer.setRenderPixelsPerInch(mapDpi);
		} else {
			if (mapDpi >= maxRenderDpi)
				layer.setRenderPixelsPerInch(maxRenderDpi);
			else
				layer.setRenderPixelsPerInch(mapDpi);
		}
	}

	public boolean addLayer(Layer layer, int index) {
		if (nativeHandle == 0 || layer == null)
			return false;

		synchronized (this.layers) {
			if (containsLayer(this, layer))
				throw new IllegalArgumentException(
						"The layer oject is null,"
								+ "or index is out of range, or the layer has been existed.");

			// The Java list changes only if the native insert succeeds. With 3 children, index 5
			// appends at position 3.
			if (nativeInsertLayer(nativeHandle, layer.nativeHandle, index)) {
				if (index <= layers.size())
					layers.add(index, layer);
				else
					layers.add(layer);
			} else {
				return false;
			}
			bindToMap(layer);
			return true;
		}
	}

	private boolean containsLayer(GroupLayer groupLayer, Layer layer) {
		boolean ret = false;
		for (int i = 0; i < groupLayer.count(); i++) {
			Layer childLayer = groupLayer.getLayer(i);
			if (childLayer.nativeHandle == layer.nativeHandle) {
				ret = true;
				break;
			} else if (childLayer instanceof GroupLayer) {
				if (containsLayer((GroupLayer) childLayer, layer)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Each layer is checked on its own, so a null or duplicate entry throws after the earlier
	 * entries have already been added.
	 */
	public void addLayers(Layer[] layersarray) {
		if (this.nativeHandle == 0 || layersarray == null
				|| layersarray.length <= 0)
			return;

		synchronized (this.layers) {
			for (Layer layer : layersarray) {
				if (layer != null
						&& (nativeHandle != 0
								&& !containsLayer(this, layer))) {
					nativeAddLayer(nativeHandle, layer.getID());
					layers.add(layer);
					bindToMap(layer);
				} else {
					throw new IllegalArgumentException(
							"The layer oject is null,"
									+ "or index is out of range, or the layer has been existed.");
				}
			}
		}
	}

	public void removeAll() {
		// The native side is cleared, then the Java list, breaking each layer's links.
		if (nativeHandle != 0) {
			nativeClear(nativeHandle);
			synchronized (this.layers) {
				for (Layer layer : this.layers) {
					layer.callbackHandler = null;
					layer.mapSurface = null; // Break the link
					layer.parent = null;
				}
				this.layers.clear();
			}
		}
	}

	/**
	 * The first case-insensitive name match in this group alone is handed to the native side,
	 * which decides the answer.
	 */
	public boolean hasLayer(String name) {
		if (nativeHandle == 0 || name == null) {
			return false;
		}

		synchronized (this.layers) {
			for (Layer layer : layers) {
				if (layer.getName() != null
						&& layer.getName().equalsIgnoreCase(name)) {
					return nativeQueryLayerByName(nativeHandle, layer.nativeHandle, name);
				}
			}
			return false;
		}
	}

	/**
	 * The bounds are checked before the lock is taken.
	 */
	public boolean hasLayer(int index) {
		if (nativeHandle == 0 || this.layers.size() <= 0
				|| index >= this.layers.size())
			return false;

		synchronized (this.layers) {
			Layer layer = this.layers.get(index);
			if (layer != null)
				return nativeQueryLayerByIndex(nativeHandle,
						layer.nativeHandle, index);
			return false;
		}
	}

	public void removeLayer(int index) {
		if (this.nativeHandle == 0 || this.layers.size() <= 0
				|| index >= this.layers.size())
			return;

		synchronized (this.layers) {
			Layer layer = this.layers.get(index);
			if (layer != null) {
				// The native group is updated before the Java list so both remove the same
				// position.
				nativeRemoveLayer(nativeHandle, index);
				layers.remove(index);
				layer.callbackHandler = null;
				layer.mapSurface = null; // Break the link
				layer.parent = null;
			}
		}
	}

	public void removeLayers(String layerName) {
		if (this.nativeHandle == 0 || this.layers.size() <= 0 || layerName == null || layerName.length() <= 0)
			return;

		synchronized (this.layers) {
			removeLayersNamed(this, layerName);
		}
	}
	
	/**
	 * Recurse children of the GroupLayer, remove all children with the specified name
	 * @param groupLayer
	 * @param name
	 */
	private void removeLayersNamed(GroupLayer groupLayer, String name) {
		// Removing through the iterator keeps the loop valid. The group check comes after removal,
		// so a removed group's children are still searched by name.
		Iterator<Layer> itr = groupLayer.layers.iterator();
		while (itr.hasNext()) {
			Layer layer = itr.next();
			if (layer.getName() != null && layer.getName().equalsIgnoreCase(name)) {
				// the layer is removed natively at its index in the group that holds it
				int index = groupLayer.layers.indexOf(layer);
				if (index >= 0) {
					// delete the Layer
					groupLayer.nativeRemoveLayer(groupLayer.nativeHandle, index);
					itr.remove();
					// break the link
					layer.callbackHandler = null;
					layer.mapSurface = null;
					layer.parent = null;
				}
			}
			if (layer instanceof GroupLayer) {
				removeLayersNamed((GroupLayer) layer, name);
			}
		}
	}

	public int count() {
		// The count comes from the native group, not the Java list.
		return this.nativeHandle != 0 ? nativeLayerCount(nativeHandle) : 0;
	}

	@Override
	public Envelope getFullExtent() {
		if (nativeHandle == 0)
			return null;

		// Exactly four values are passed in order to the Envelope constructor; any other result
		// gives null.
		double[] full = nativeGetGroupLayerFullExtent(nativeHandle);
		if (full != null && full.length == 4) {
			return new Envelope(full[0], full[1], full[2], full[3]);
		}
		return null;
	}

	@Override
	protected void setDefaultSpatialReference(SpatialReference sr) {
		super.setDefaultSpatialReference(sr);
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		// only check the default spatial reference of first layer within
		return super.getDefaultSpatialReference() != null ? super
				.getDefaultSpatialReference()
				: layers.size() > 0 && layers.get(0).isInitialized() ? layers
						.get(0).getDefaultSpatialReference() : null;
	}

	@Override
	public void recycle() {
		// Children are released before the group's own native resources.
		recycleChildren();
		super.recycle();
	}

	private void recycleChildren() {
		try {
			synchronized (layers) {
				for (Layer layer : layers) {
					layer.recycle();
				}
			}
		} finally {
			// The list is cleared in finally, even when a child's recycle throws.
			this.layers.clear();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		recycleChildren();
		super.finalize();
	}

	@Override
	public void setOpacity(float op) {
		if (this.nativeHandle != 0) {
			nativeSetOpacity(this.nativeHandle, op);
			// The Java-side opacity is stored only when a native layer exists to take it.
			super.opacity = op;
		}
	}

	public long getAddGraphicsLayerRequestCallbackHandle() {
		if (graphicsLayerRequestHandle == -1) {
			graphicsLayerRequestHandle = nativeCreateAddGraphicLayerRequestCallback();
		}
		return graphicsLayerRequestHandle;
	}

	/**
	 * Each child's opacity is multiplied, so 0.8 scaled by 0.5 becomes 0.4. Nested groups are set
	 * and then recursed into.
	 */
	private void scaleOpacity(GroupLayer group, float opacity) {
		for (int i = 0; i < group.count(); i++) {
			Layer child = group.getLayer(i);
			child.setOpacity(child.getOpacity() * opacity);
			if (child instanceof GroupLayer) {
				scaleOpacity((GroupLayer) child, opacity);
			}
		}
	}

	/**
	 * An index at or past the list size appends; otherwise the layer is inserted. Exceptions from
	 * addLayer propagate to the caller.
	 */
	protected void graphicsLayerAddRequest(String name, int index) throws Exception{
		GraphicsLayer graLayer = new GraphicsLayer();
		graLayer.setName(name);
		if(index >=layers.size()){
			addLayer(graLayer);
		}else{
			addLayer(graLayer, index);
		}
	}
	// JNI methods
	native long nativeCreateLayer();

	native int nativeLayerCount(long handle);

	native long nativeGetLayerByName(long handle, String name);

	native long nativeGetLayerByIndex(long handle, int index);

	/**
	 * The int returned here becomes the result of addLayer.
	 */
	native int nativeAddLayer(long handle, long layerHandle);

	/**
	 * A false result leaves the Java list unchanged in addLayer(Layer, int).
	 */
	native boolean nativeInsertLayer(long handle, long layerHandle, int index);

	native boolean nativeCheckSpatialReference(long handle,
			int spatialReferenceID, String spatialReference);

	native boolean nativeQueryLayerByName(long handle, long layerHandle, String name);

	native boolean nativeQueryLayerByIndex(long handle, long layerHandle, int index);

	/**
	 * Removal is by position, so the index must match the Java list before it changes.
	 */
	native void nativeRemoveLayer(long handle, int index);

	native double[] nativeGetGroupLayerFullExtent(long handle);

	native void nativeClear(long handle);

	native long nativeCreateAddGraphicLayerRequestCallback();
}
