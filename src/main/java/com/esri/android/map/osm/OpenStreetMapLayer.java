package com.esri.android.map.osm;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceFetcher;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Represents Open Street Map for a view.
 * 
 */
public class OpenStreetMapLayer extends TiledServiceLayer
{
	
	public static final double XMIN = -20037508.34278, YMIN = -20037508.34278,
		      XMAX = 20037508.34278, YMAX = 20037508.34278;

	/**
	 * Resolutions in map units per pixel, one per zoom level starting at level 0. Each entry is
	 * half the one before it, for example 156543.03 then 78271.52.
	 */
	private static final double resolutions[] =
		  
		  {156543.0339279998000 , 78271.516963999900 ,
		    39135.758482000100 , 19567.879240999900 ,
		    9783.939620499960 , 4891.969810249980 ,
		    2445.984905124990 , 1222.992452562490 ,
		    611.49622628138 , 305.748113140558 ,
		    152.874056570411 , 76.4370282850732 ,
		    38.2185141425366 , 19.1092570712683 ,
		    9.55462853563415 , 4.77731426794937 ,
		    2.38865713397468 , 1.19432856685505 ,		    
		    0.597164283559817, 0.298582141647617,		    
		    0.149291070823808, 0.074645535411904,
		    0.037322767705952, 0.018661383985268};
	/**
	 * Map scales at 96 DPI, in step with the resolutions array; each level also halves the scale.
	 */
	private static final double scales[] =
		  {5.91657527591555E8, 2.95828763795777E8,
		    1.47914381897889E8, 73957190.948944,
		    36978595.474472, 1.8489297737236E7,
		    9244648.868618, 4622324.434309,
		    2311162.217155, 1155581.108577,
		    577790.554289, 288895.277144,
		    144447.638572, 72223.819286,
		    36111.909643, 18055.954822,
		    9027.977411, 4513.988705,
		    2256.994353, 1128.497176,
		    564.248588, 282.124294,
		    141.062147, 70.531074};
	
	private final static int tileWidth = 256;
	private final static int tileHeight = 256;

	
	private int minZoomLevel;
    private int maxZoomLevel;
    
    private static String defaultTileServerURLs[] = {"http://a.tile.openstreetmap.org", "http://b.tile.openstreetmap.org", "http://c.tile.openstreetmap.org"};	 
    private static String defaultAttribution = "<a href=\"http://www.openstreetmap.org/\">Map tiles from OpenStreetMap</a>";   
    private String tileServerURLs[];
    private String attributionText;
    private int serverIndex = 0;
    
    private void configureLayer(String tileServerURLs[], int minZoomLevel, int maxZoomLevel, String attributionText, boolean initLayer) 
    {
    	if (tileServerURLs == null || tileServerURLs.length < 0)
    		throw new IllegalArgumentException("Tile server URLs cannot be null or empty");
    	// maxZoomLevel may be at most resolutions.length (24); initLayer copies levels 0 to
    	// maxZoomLevel from the tables, capped at their length.
    	if (minZoomLevel < 0 || minZoomLevel > maxZoomLevel || maxZoomLevel > resolutions.length)   	
    		throw new IllegalArgumentException("minimum or maximum zoom levels are not set correctly");
    	// The URL array is copied so later changes to the caller's array do not affect the layer.
    	this.tileServerURLs = new String[tileServerURLs.length];
    	System.arraycopy(tileServerURLs, 0, this.tileServerURLs, 0, tileServerURLs.length);
    	this.minZoomLevel = minZoomLevel;
    	this.maxZoomLevel = maxZoomLevel;
    	this.attributionText = attributionText;
    	this.serverIndex = 0;
    	
    	if (initLayer) {
    		try {
    			// Initialization runs on the service executor instead of the constructor thread. A
    			// rejected submission is only logged, and the layer stays uninitialized.
    			getServiceExecutor().submit(new Runnable() {
    				@Override
    				public void run()  {
    		    	  OpenStreetMapLayer.this.initLayer();
    				}
    			});
    		} catch (RejectedExecutionException re) {
    			Log.e("ArcGIS", "initialization of the layer failed." , re);		
    		}
    	}    	
    }
    
    /**
     * Creates an OpenStreetMap layer with default values and initializes this layer.  OpenStreetMap layer can be used as a base map and rendered in
     * Mercator projection (wkid: 102100). Tiles are requested via Round Robin among the tile servers. 
     * Default tile server URLs are 
     * 		http://a.tile.openstreetmap.org/
	 * 		http://b.tile.openstreetmap.org/
	 * 		http://c.tile.openstreetmap.org/ 
	 * Zoom levels can range from 0 to max of 18, inclusive.
     **/
    public OpenStreetMapLayer() 
    {
    	this(true);
    }

    public OpenStreetMapLayer(boolean initLayer) {
    	this(defaultTileServerURLs, 0, 18, defaultAttribution, initLayer);
    }
    
    /**
     * Creates customized OpenStreetMap layer and initializes this layer.  The custom OpenStreetMap can be used as a base map and rendered 
     * in Mercator projection (wkid: 102100). Tiles are requested via Round Robin among the given tile servers.
     * 
     **/
    public OpenStreetMapLayer(String tileServerURLs[], int minZoomLevel, int maxZoomLevel, String attributionText, boolean initLayer) 
    {    	
    	super(initLayer);
    	configureLayer(tileServerURLs, minZoomLevel, maxZoomLevel, attributionText, initLayer);
    }   

    /**
     * Gets the current list of tile server URLs that hosts OpenStreetMap tiles.
     * 
     * @return the current servers
     */
  	public String[] getTileServerURLs() {
  		return tileServerURLs;
  	}

    /**
     * Gets the currently set minimum level of details (zoom levels) supported based on the tile server URLs provided.
     * 
     * @return minimum zoom level
     */
	public int getMinZoomLevel() {
		return minZoomLevel;
	}
    /**
     * Gets the currently set maximum level of details (zoom levels) supported based on the tile server URLs provided.
     * 
     * @return maximum zoom level
     */
	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Gets the OpenStreetMap layer's attribution text.
	 * 
	 * @return the attribution text

	 */
	public String getAttributionText() {
		return attributionText;
	}
	
	
	/**
	 * Replaces the {KEY} placeholder in the tile server URLs with the given API key.
	 * 
	 * @param apiKey the API key
	 */
	public void setKey(String apiKey) {
		if (apiKey != null && this.tileServerURLs != null) {
			ArrayList<String> urls = new ArrayList<String>(this.tileServerURLs.length); 			
			for (String s: this.tileServerURLs) {
				// replaceAll reads apiKey as a regex replacement string, so a '$' or '\' in the
				// key is treated specially.
				urls.add(s.replaceAll("\\{KEY\\}", apiKey));
			}
			this.tileServerURLs = urls.toArray(new String[0]);
		}
	}
	
	@Override
	protected void initLayer()
	{
		if (this.getID() == 0)
			this.nativeHandle = create();
			
		if (this.getID() == 0) 
		{
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
			Log.e("ArcGIS", "name =" + getName());
		} 
		else 
		{
			try
			{
			    // Levels 0 to maxZoomLevel are copied, capped at the table length, so with the
			    // default 18 the tile info holds levels 0 to 18.
			    int levelCount = Math.min(maxZoomLevel + 1, resolutions.length);
			    double[] outputResolution = new double[levelCount];
      		    double[] outputScale = new double[levelCount];
      	        System.arraycopy(resolutions, 0, outputResolution, 0, levelCount);
      		    System.arraycopy(scales, 0, outputScale, 0, levelCount);
				setDefaultSpatialReference(SpatialReference.create(102100));
				setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));				
				// The tile origin is the top-left corner of the Web Mercator extent, with 256x256
				// tiles at 96 DPI.
				TiledServiceLayer.TileInfo tileInfo = new TiledServiceLayer.TileInfo(new Point(XMIN, YMAX), outputScale , outputResolution, outputScale.length, 96, tileWidth, tileHeight);
				setTileInfo(tileInfo);
			    super.initLayer();
			}
			catch (Exception e)
			{
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1007));
				Log.e("ArcGIS", "OSM map name =" + getName(), e);
			}			
		}
	}
	
	@Override
	protected byte[] getTile(int level, int col, int row)throws Exception 
	{		
		if (level >= this.minZoomLevel && level <= this.maxZoomLevel) {			
			// Requests rotate round-robin across the servers, and the index wraps to 0 at the end.
			// The shared index is not synchronized.
			final String tUrl = this.tileServerURLs[serverIndex++];
			serverIndex = serverIndex < tileServerURLs.length ? serverIndex : 0;
			// The URL follows the level/col/row.png tile pattern, for example base + "/3/4/2.png".
			byte[] b = ServiceFetcher.fetchBytes(tUrl + "/" + level + "/" + col + "/" + row + ".png", (Map) null);			
			return b;
		}
		else
		{
		// Levels outside the configured range get an empty tile, and no request is made.
		return new byte[0];
		}
	}	
}
