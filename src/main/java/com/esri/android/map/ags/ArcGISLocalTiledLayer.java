package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ArcGISLocalTiledLayer<em>can read locally cached tiles such as tpk
 * files.<em>
 *
 * To reference and use a layer:
 * </p>
 * <p>
 *
 * <pre>
 * ArcGISLocalTiledLayer layer = new ArcGISLocalTiledLayer(
 * 		&quot;/mnt/sdcard/tiles/sample.tpk&quot;);
 *
 * if (layer.isInitialized()) {
 *  // do something with the layer
 *  //the layer is good to go in this case
 * }
 * </pre>
 *
 * Or use OnStatusChangedListener to track the status of initialization:
 *
 * <pre>
 * final ArcGISLocalTiledLayer layer = new ArcGISLocalTiledLayer(
 *   		&quot;/mnt/sdcard/tiles/sample.tpk&quot;);
 *
 *   layer.setOnStatusChangedListener(new OnStatusChangedListener() {
 *   	public void onStatusChanged(Object source, STATUS status) {
 *   		if (source == layer &amp;&amp; status == STATUS.INITIALIZED) {
 *
 *   		}
 *   	}
 *   });
 * </pre>
 *
 */
public class ArcGISLocalTiledLayer extends TiledLayer {


	/** The thumbnail's width. */
	final static int thumbnailWidth = 200;

	/** The thumbnail's height. */
	final static int thumbnailHeight = 133;


	/**
	 * Constructor method for ArcGISLocalTiledLayer that accepts the url of
	 * the layer. The layer will be initialized automatically.
	 * 
	 * @param url
	 *            The value to the url path.<br>
	 */
	public ArcGISLocalTiledLayer(String url) {
		// This constructor initializes on the calling thread, unlike the image service layer, so
		// file and native work happen before it returns.
		this(url, true);
	}

	/**
	 * Constructor method for ArcGISLocalTiledLayer that accepts the URL of
	 * the layer. The layer may not be initialized automatically; this is
	 * controlled by the value of the <code>initlayer</code> parameter.
	 * 
	 * @param url
	 *            The value to the url path.<br>
	 */
	public ArcGISLocalTiledLayer(String url, boolean initlayer) {
		super(url, true);
		if (initlayer)
			initLayer();
	}

	/**
	 * @see com.esri.android.map.Layer#create()
	 * */
	@Override
	protected long create() {

		return nativeCreateLayer();
	}

	/**
	 * @see com.esri.android.map.Layer#initLayer()
	 * */
	@Override
	protected void initLayer() {
		if (this.nativeHandle == 0) {
			nativeHandle = create();
		}
		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS
					.fromInt(-1000));
		} else {
			try {
				String urlPath = localPath();
				File test = new File(urlPath);
				// A missing file and a native initialization failure both map to status -1001.
				if (!test.exists() || !nativeInitialize(this.nativeHandle, urlPath)) {
					Log.e("ArcGIS", "url =" + getUrl() + " is invalid path.");
					changeStatus(OnStatusChangedListener.STATUS
							.fromInt(-1001));
					return;
				}
				setDefaultSpatialReference(SpatialReference
						.create(nativeGetSpatialReference(this.nativeHandle)));
				// The extent is read back and set so the stored full extent matches what the
				// native layer reports after initialization.
				this.setFullExtent(getFullExtent());
				this.changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1001));
			}
		}
	}

	/**
	 * The package's path on disk: a file:// URL is reduced to its path, a plain path is used as is.
	 */
	private String localPath() throws MalformedURLException {
		String path = getUrl();
		return path.startsWith("file://") ? new URL(path).getFile() : path;
	}

	/**
	 * @see com.esri.android.map.Layer#reinitializeLayer(UserCredentials)
	 * */
	@Override
	public void reinitializeLayer(final UserCredentials credentials) {
		super.reinitializeLayer(credentials);
	}

	/**
	 * Sets a new url and reinitializes the layer.
	 *
	 * @param url
	 *            The value to the url path.<br>
	 */
	public void reinitializeLayer(String url) {
		this.setUrl(url);
		super.reinitializeLayer(null);
	}

	/**
	 * Returns the list of layer information for the tile package.
	 *
	 * @return The list of layer information for the tile package.
	 */
	public List<ArcGISLayerInfo> getLayers() {
		List<ArcGISLayerInfo> layerInfoList = new ArrayList<ArcGISLayerInfo>();
		JsonParser reader = null;
		try {
			File file = new File(localPath());
			// A directory is treated as an exploded cache; the service description is looked for
			// two directories up, so the path must have at least two parent directories.
			if (file.isDirectory()) {
				File xmlFile = new File(file.getParentFile().getParentFile()
						.getAbsolutePath()
						+ "/servicedescriptions/mapserver/mapserver.json");
				if (xmlFile.exists()) {
					reader = EsriJsonUtils.createParser(new FileInputStream(xmlFile));
					JsonToken token = reader.nextToken();
					parseResources(reader, layerInfoList);

				}
			} else {

				// For a single package file, the layer list comes from the native legend JSON,
				// which is available only after a successful initialization.
				String jsonStr = nativeGetLegendJson(this.nativeHandle);
				if(jsonStr !=null && jsonStr.length()>0){
					reader = EsriJsonUtils.createParser(jsonStr);
					parseLayers(reader, layerInfoList);
				}
			}
		} catch (Exception e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return layerInfoList;
	}

	native boolean nativeGetThumbnail(long handle, Object bitmap);

	native double[] nativeGetLODScales(long handle);

	native String nativeGetLegendJson(long handle);

	native long nativeCreateLayer();

	native boolean nativeInitialize(long handle, String knownLayerID);

	native int nativeGetSpatialReference(long handle);

	/**
	 * Returns the thumbnail image for the package.
	 *
	 * @return The thumbnail image for the package.
	 */
	public Bitmap getThumbnail() {
		try {
			String fileName = localPath();

			File file = new File(fileName);
			if (file.isDirectory()) {
				// For an exploded cache, the thumbnail is read from a fixed path two directories
				// above the given one.
				fileName = file.getParentFile().getParentFile()
						.getAbsolutePath()
						+ "/esriinfo/thumbnail/thumbnail.png";
				File thumbnailFile = new File(fileName);
				if (thumbnailFile.exists()) {
					Bitmap thumbnailBitmap = BitmapFactory.decodeFile(fileName);
					return thumbnailBitmap;
				}
			} else {
				if (this.nativeHandle != 0) {
					// The native call fills a 200 by 133 ARGB bitmap; if it reports failure, the
					// method returns null.
					Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth,
							thumbnailHeight, Bitmap.Config.ARGB_8888);
					if (nativeGetThumbnail(this.nativeHandle, bitmap)) {
						return bitmap;
					}
				}

			}
		} catch (Exception e) {

			// Any failure is logged as a warning and the method returns null.
			Log.w("ArcGIS", e); // we don't have
								// a thumbnail
		}
		return null;
	}

	static private void parseLayers(JsonParser reader,
			List<ArcGISLayerInfo> layerInfoList) throws Exception {
		if (reader == null || !EsriJsonUtils.atStartObject(reader)) {
			return;
		}
		JsonToken nextToken = null;
		while ((nextToken = reader.nextToken()) != JsonToken.END_OBJECT) {
			String curName = reader.getCurrentName();
			reader.nextToken();
			if ("layers".equals(curName)) {
				nextToken = reader.getCurrentToken();
				if (nextToken == JsonToken.START_ARRAY) {
					while ((nextToken = reader.nextToken()) != JsonToken.END_ARRAY) {
						ArcGISLayerInfo aranLayerInfo = ArcGISLayerInfo
								.fromJson(reader);
						// Array elements that are not objects give null and are not added to the
						// list.
						if (aranLayerInfo != null) {
							layerInfoList.add(aranLayerInfo);
						}
					}
				}
			} else {
				// No field found for key. Hence skip the children.
				reader.skipChildren();
			}
		}
	}

	/**
	 * Expects the parser to be on the root START_OBJECT; each entry in the resources array is
	 * passed on to parseContents.
	 */
	static private void parseResources(JsonParser reader,
			List<ArcGISLayerInfo> layerInfoList) throws Exception {
		JsonToken nextToken = reader.getCurrentToken();
		if (nextToken == JsonToken.START_OBJECT) {
			while ((nextToken = reader.nextToken()) != JsonToken.END_OBJECT) {
				String curName = reader.getCurrentName();
				reader.nextToken();
				if ("resources".equals(curName)) {
					nextToken = reader.getCurrentToken();
					if (nextToken == JsonToken.START_ARRAY) {
						while ((nextToken = reader.nextToken()) != JsonToken.END_ARRAY) {
							parseContents(reader, layerInfoList);
						}
					}
				} else {
					// No field found for key. Hence skip the children.
					reader.skipChildren();
				}
			}
		}
	}

	static private void parseContents(JsonParser reader,
			List<ArcGISLayerInfo> layerInfoList) throws Exception {
		JsonToken nextToken = reader.getCurrentToken();
		if (nextToken == JsonToken.START_OBJECT) {
			while ((nextToken = reader.nextToken()) != JsonToken.END_OBJECT) {
				String curName = reader.getCurrentName();
				reader.nextToken();
				// Only a contents object inside a resource is parsed for layers; all other keys
				// are skipped.
				if ("contents".equals(curName)) {
					parseLayers(reader, layerInfoList);
				} else {
					// No field found for key. Hence skip the children.
					reader.skipChildren();
				}
			}
		}
	}

}
