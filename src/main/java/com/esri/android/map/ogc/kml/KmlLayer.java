package com.esri.android.map.ogc.kml;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.internal.map.KmlLayerInternal;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KmlLayer extends Layer implements TimeAwareLayer
{
  private KmlLayerInternal internal;
	
	class SpatialReferenceForwarder implements KmlLayerInternal.SpatialReferenceCallback
	{
		@Override
		public void updateSpatialReferenceStatus(int SRStatus, Object status)
		{
			KmlLayer.this.updateSpatialReferenceStatus(SRStatus, status);
		}
	}
	
	/**
	 * Defines the interface to be implemented for receiving updates from a
	 * {@link KmlLayer}.
	 */
	public static interface KmlNodeEventListener
	{
		public void onNodeBeginRefresh(KmlNode node);

		public void onNodeEndRefresh(KmlNode node);
	}

	private KmlNodeEventListener nodeEventListener;

    private boolean remote = false;

    /**
     * Creates a new {@link KmlLayer} using the KML or KMZ data set at the
     * provided {@code url} and uses {@code credential} for authentication. The
     * {@code url} may be a remote http(s) address or the path of a local KML or
     * KMZ file.
     * 
     * @param url
     *          the KML or KMZ data set to be loaded in the layer.
     * @param credential
     *          {@link UserCredentials} instance for a password protected KML
     *          service
     */
	public KmlLayer(String url, UserCredentials credential)
	{
		this.credentials = credential;

		setUrl(url);
		initLayer();
	}

	/**
	 * Creates a new {@link KmlLayer} using the KML or KMZ data set at the
	 * provided {@code url}. The {@code url} may be a remote http(s) address or
	 * the path of a local KML or KMZ file.
	 *
	 * @param url
	 *          the KML or KMZ data set to be loaded in the layer.
	 */
	public KmlLayer(String url)
	{
		this(url, null);
	}

	/*
	 * Maximum number of nodes requested from a single hit test
	 */
	private static int maxNodes = 5;

	/**
	 * Finds and returns the list of KML nodes that lie within specified pixel
	 * distance from the provided screen point (px, py).
	 * 
	 * @param px
	 *          x coordinate of the point in the screen
	 * @param py
	 *          y coordinate of the point in the screen
	 * @param pixelTolerance
	 *          search tolerance
	 * @return {@link KmlNode}s found at the provided coordinates within the
	 *         specified pixel distance
	 */
	public KmlNode[] getKmlNodes(double px, double py, int pixelTolerance)
	{
		return getKmlNodes(px, py, pixelTolerance, true);
	}

	/**
	 * Finds and returns the list of KML nodes that lie within specified screen
	 * distance from the provided point (px, py). Optionally highlights the found
	 * KML {@link KmlNode}s.
	 * 
	 * @param px
	 *          x coordinate of the point in the screen.
	 * @param py
	 *          y coordinate of the point in the screen
	 * @param pixelTolerance
	 *          search tolerance in pixels
	 * @param highlight
	 *          if {@code true} the nodes found are highlighted.
	 *          Otherwise, they are not highlighted.
	 * 
	 * @return set of {@link KmlNode}s found at the given coordinates within the
	 *         specified pixel tolerance
	 */
	public KmlNode[] getKmlNodes(double px, double py, int pixelTolerance,
			boolean highlight)
	{
		try
		{
			List<KmlNode> list = new ArrayList<KmlNode>();

			// Any highlight left by a previous hit test is cleared first, so only the nodes found
			// by this call can end up highlighted.
			internal.highlightHits(false);

			// The native search is capped at maxNodes hits; the returned count says how many
			// results can be read back by index.
			int count = internal.hitTest(px, py,
					pixelTolerance, maxNodes);
			if (count > 0)
			{
				KmlNode node;
				for (int i = 0; i < count; i++)
				{
					// Results are read by index from the last search, so this loop must follow the
					// search call with no other search in between. Null entries are skipped, so
					// the array may hold fewer than count nodes.
					node = internal.getHit(i);
					if (node != null)
						list.add(node);
				}

				// Highlighting is turned on only when at least one hit was found and the caller
				// asked for it.
				if (highlight)
					internal.highlightHits(true);
			}

			return list.toArray(new KmlNode[0]);
		} catch (Exception e)
		{
			// Checked failures from the native layer are rethrown unchecked, so callers get no
			// checked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the selection state for the provided {@link KmlNode}.
	 *
	 * @param node
     *          the node whose selection state is to be defined
	 * @param selected
     *          the state of the node's selection, true or false boolean value
	 */
	public void setSelectedNode(KmlNode node, boolean selected)
	{
	  // Calls made before the native layer exists, or with a null node, are silently ignored.
	  if (node != null && internal != null)
	  {
	    internal.setSelected(node, selected);
	  }
	}

	/**
	 * Sets the state of given {@link KmlNode}s to the provided value. To remove
	 * all highlighted KML nodes, use
	 * {@link KmlLayer#clearHighlightedNodes()}.
	 * 
	 * @param nodes
	 *          the array of nodes to be highlighted for the second parameter value
	 * @param selected
	 *          the state of the given node(s), true or false boolean value
	 * 
	 * @see KmlLayer#clearHighlightedNodes()
	 */
	public void setSelectedNodes(KmlNode[] nodes, boolean selected)
	{
		if (nodes != null && nodes.length > 0)
		{
			for (KmlNode node : nodes)
				setSelectedNode(node, selected);
		}
	}

	/**
	 * Releases all resources claimed by this layer and allows layer object to be
	 * garbage collected.
	 */
	@Override
	public void recycle()
	{
		super.recycle();
	}

	/**
	 * Removes all the highlighting from the previously highlighted KML nodes.
	 * This can be used as the opposite of
	 * {@link KmlLayer#setSelectedNodes(KmlNode[], boolean)} method with
	 * selection parameter set to true. To remove highlighting from specific KML
	 * {@link KmlNode}s, use {@link KmlLayer#setSelectedNode(KmlNode, boolean)}
	 * with selection parameter set to {@code false}.
	 * 
	 * @see KmlLayer#setSelectedNodes(KmlNode[], boolean)
	 * @see KmlLayer#setSelectedNode(KmlNode, boolean)
	 */
	public void clearHighlightedNodes()
	{
		if (internal != null)
			internal.clearHighlights();
	}

	/**
	 * Gets all the top level nodes of the data set model.
	 *
	 * @return a list of top level KML nodes.
	 */
	public List<KmlNode> getRootNodes()
	{
		List<KmlNode> list = new ArrayList<KmlNode>();
		
		try
		{
			if (internal == null)
				return list;
			int count = internal.getRootCount();
	
			for (int i = 0; i < count; i++)
				list.add(internal.getRoot(i));
		} catch (Exception e)
		{
			throw new RuntimeException(e);			
		}
		
		return list;
	}

	/**
	 * internal use
	 */
	@Override
	protected long create()
	{
		// The native layer and both forwarders are built once; later calls reuse them and only
		// return the native handle.
		if (internal == null)
		{
			internal = new KmlLayerInternal(new SpatialReferenceForwarder());
			internal.setNodeEventListener(new NodeRefreshForwarder());
		}
		return internal.getHandle();
	}

	class NodeRefreshForwarder implements KmlLayerInternal.KmlNodeEventListener
	{
		@Override
		public void onNodeRefresh(String eventName, KmlNode node)
		{
			KmlLayer.this.dispatchNodeEvent(eventName, node);
		}
	}
	
	private enum Event {
		END_NODE_AUTO_REFRESH("node_auto_refreshed"), BEGIN_NODE_AUTO_REFRESH(
		    "begin_node_auto_refresh");

		private String label;

		private Event(String l) {
			this.label = l;
		}

		@Override
		public String toString() {
			return label;
		}
	};
	
	@Override
	protected void initLayer()
	{
		int flag = 0;
		if (internal == null)
		{
			this.nativeHandle = create();
		}

		String path = getUrl();
		
		if (path != null)
		{
			// Any path starting with "http" in any case counts as remote, including "https".
			// Everything else is treated as a local file path.
			this.remote = path.toLowerCase(Locale.ENGLISH).startsWith("http");

			if (!this.remote)
			{
				File f = new File(path);
				// A local path must name an existing regular file; a directory or a missing file
				// leads to the invalid-path status.
				if (f.exists() && f.isFile())
					flag = 1;
			}
			else
				flag = 1;
		}
		
		if (flag != 0)
		{
			try
			{
				if (internal.load(path, this.credentials) == false)
				{
					Log.e("ArcGIS", "invalid path: " + path);
					changeStatus(OnStatusChangedListener.STATUS.fromInt(-1008));
				}
				else
				{
				  // The native handle is read again after loading, since the load may change it.
				  this.nativeHandle = internal.getHandle();
					setFullExtent(getFullExtent());

					// Remote layers are not marked initialized here; that happens in
					// updateSpatialReferenceStatus once the spatial reference arrives.
					if (!this.remote)
						changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
				}
			} catch (Exception e)
			{
				Log.e("ArcGIS", "url =" + path, e);
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1008));
			}
		}
		else
		{
			Log.e("ArcGIS", "invalid path: " + path);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1008));
		}
	}

	/**
	 * Gets whether the layer is time aware or not.
	 * 
	 * @return {@code true} if temporal information is defined in the data set,
	 *         {@code false} otherwise.
	 */
	@Override
	public boolean isTimeAware() {
	  return internal != null ? internal.isTimeAware() : false;
	}

	/**
	 * Gets the temporal bounds of the layer.
	 * 
	 * @return a {@link TimeExtent} containing the start and end times.
	 */
	@Override
	public TimeExtent getTimeExtent() {
		TimeExtent te = null;

		if (internal != null) {
			try {
				te = internal.getTimeExtent();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return te;
	}

	/**
	 * Gets the time interval of the layer.
	 * 
	 * @return the currently set {@link TimeExtent} of the layer.
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return this.timeInterval;
	}

	/**
	 * Sets the time interval of the layer.
	 * 
	 * @param timeExtent
	 *          defined starting and ending times to be set.
	 */
	@Override
	public void setTimeInterval(TimeExtent timeExtent) {
		// A null extent, or a call made before the native layer exists, leaves the stored interval
		// unchanged.
		if (internal != null && timeExtent != null) {
			this.timeInterval = timeExtent;
			internal.setTimeExtent(this.timeInterval);
		}
	}

	/**
	 * Gets time information of the layer.
	 * 
	 * 
	 * @return the {@link TimeInfo} of the layer.
	 */
	@Override
	public TimeInfo getTimeInfo() {
		TimeInfo info = null;

		if (internal != null) {
			try {
				info = internal.getTimeInfo();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return info;
	}

	private TimeExtent timeInterval;

	/**
	 * Event names are matched case-insensitively against the Event labels. Unknown names, or a
	 * missing listener, are dropped.
	 */
	private void dispatchNodeEvent(String eventName, KmlNode node) {
		if (nodeEventListener != null) {
			if (Event.BEGIN_NODE_AUTO_REFRESH.toString()
					.equalsIgnoreCase(eventName)) {
				nodeEventListener.onNodeBeginRefresh(node);
			} else if (Event.END_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(
					eventName)) {
				nodeEventListener.onNodeEndRefresh(node);
			}
		}
	}

	protected void updateSpatialReferenceStatus(int SRStatus, Object status)
	{
		// For remote data this callback decides the layer status. A non-negative value marks it
		// initialized. A security exception maps to its own code, and any other failure marks
		// initialization failed.
		if (remote)
		{
			if (SRStatus >= 0)
			{
				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
				super.updateSpatialReferenceStatus(SRStatus);
			}
			else if (status instanceof EsriSecurityException)
			{
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) status).getCode()));
			} else
			{
				changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			}
		} 
		else
		{
			super.updateSpatialReferenceStatus(SRStatus);
		}
	}

	/**
	 * Sets the event listener {@code KmlNodeEventListener} to listen to the
	 * {@code onNodeBeginRefresh} and {@code onNodeEndRefresh} events that are
	 * sent when a KML node that is set to periodically refresh starts and 
	 * finishes refreshing. 
	 *
	 * @param l
     *          the interface listening to events concerned with auto-refreshing of
     *          the KML nodes
	 */
	public void setKmlNodeEventListener(KmlNodeEventListener l) {
		// The listener is stored only if the native layer already exists; before that, the call
		// has no effect.
		if (internal != null) {
			nodeEventListener = l;
		}
	}

}
