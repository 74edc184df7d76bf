package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.internal.tasks.ags.ImageExportParams;
import com.esri.core.internal.tasks.ags.ServiceValueTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;

/**
 * An ArcGIS ImageServer layer that references an image service resource in the
 * ArcGIS Server Rest API. The layer draws images exported from the image
 * service.
 */
public class ArcGISImageServiceLayer extends DynamicLayer implements TimeAwareLayer {

	/** The image service info. */
	private ImageServiceInfo serviceInfo;

	/** The layer definition override. */
	private String layerDefinitionOverride;

	/** The definition expression. */
	private String definitionExpression;

	/** The time interval for filtering the results based on time */
	private TimeExtent timeInterval;

	/**
	 * ImageServiceParameters containing services-specific settings like mosaic
	 * rule.
	 */
	private final ImageServiceParameters serviceParameters;

	/**
	 * Creates an object of a new image service layer from the specified URL and
	 * ImageServiceParams. The layer/service will initialize automatically.<br>
	 * Best Practice: Even though the service is automatically initialized, it
	 * might be a good practice to listen to the status changes on the layer,
	 * and do further work on the layer based on the status.
	 *
	 * @param url
	 *            The URL of this ArcGIS image service.
	 * @param serviceParams
	 *            The image service parameters.
	 */
	public ArcGISImageServiceLayer(final String url,
			ImageServiceParameters serviceParams) {
		this(url, serviceParams, null, true);
	}

	/**
	 * Creates an object of a new image service layer from the specified URL and
	 * UserCredentials. The layer/service will initialize automatically.<br>
	 * Best Practice: Even though the service is automatically initialized, it
	 * might be a good practice to listen to the status changes on the layer,
	 * and do further work on the layer based on the status.
	 *
	 * @param url
	 *            The URL of this ArcGIS image service.
	 * @param serviceParams
	 *            The image service parameters.
	 * @param credentials
	 *            The user credentials.
	 */
	public ArcGISImageServiceLayer(final String url,
			ImageServiceParameters serviceParams, UserCredentials credentials) {
		this(url, serviceParams, credentials, true);
	}

	/**
	 * Creates an object of a new image service layer from the specified URL and
	 * UserCredentials. The layer/service will initialize automatically if
	 * <code>initLayerNow</code> is true.<br>
	 * Best Practice: Even though the service is automatically initialized, it
	 * might be a good practice to listen to the status changes on the layer,
	 * and do further work on the layer based on the status.
	 *
	 * @param url
	 *            The URL of this ArcGIS image service.
	 * @param serviceParams
	 *            The image service parameters.
	 * @param credentials
	 *            The user credentials.
	 * @param initLayerNow
	 *            The flag indicate whether the layer need to be initialized.
	 */
	public ArcGISImageServiceLayer(final String url,
			ImageServiceParameters serviceParams, UserCredentials credentials,
			boolean initLayerNow) {
		super(url);
		// keep a copy of the parameters
		this.serviceParameters = new ImageServiceParameters(serviceParams);

		this.credentials = credentials;

		// init layer if flag is set
		try {
			if (initLayerNow) {
				// Initialization runs on the service executor, so the constructor returns before
				// the service info is loaded and callers should watch status changes rather than
				// assume the layer is ready.
				getServiceExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});

			}
		} catch (RejectedExecutionException e) {
			// the executor no longer accepts tasks, so just do nothing
		}
	}

	/**
	 * @see com.esri.android.map.Layer#initLayer()
	 * */
	@Override
	protected void initLayer() {

		// The native handle is created only once, so a repeated initLayer call reuses the existing
		// handle.
		if (this.nativeHandle == 0) {
			this.nativeHandle = create();
		}

		// A zero handle means native creation failed; the layer reports status code -1000 and
		// skips the service request.
		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS
					.fromInt(-1000));
			Log.e("ArcGIS", "initialize fail : "
					+ OnStatusChangedListener.STATUS
							.fromInt(-1000));

		} else {
			try {
				ServiceValueTask serviceValueTask = new ServiceValueTask(
						getUrl(), credentials);
				// A null service info is turned into an exception so that it reaches the catch
				// block below and sets status -1002 like any other load failure.
				this.serviceInfo = (ImageServiceInfo) loadServiceInfo(serviceValueTask);

				if (this.serviceInfo == null)
					throw new Exception(
							"layer initialization failed due to invalid URL or credential");

				// A name set by the caller takes precedence; the service name is used only when
				// the name is null or empty.
				if (getName() == null || getName().length() < 1) {
					setName(serviceInfo.getName());
				}
				MapGeometry fullExtent = serviceInfo.getFullExtent();
				SpatialReference ref = null;
				Envelope envel = null;

				// Without a full extent both the spatial reference and the envelope stay null and
				// are passed on as null.
				if (fullExtent != null) {
					ref = fullExtent.getSpatialReference();
					envel = (Envelope) fullExtent.getGeometry();
				}
				initializeMinMaxScale(this.serviceInfo.getMinScale(),
						this.serviceInfo.getMaxScale());
				this.setFullExtent(envel);
				this.setDefaultSpatialReference(ref);
				// A caller-supplied initial extent is treated as WGS84 (wkid 4326) and projected
				// into the service's spatial reference, so it must be set in longitude and
				// latitude before initialization.
				if (getInitialExtent() == null) {
					setInitialExtent(serviceInfo.getInitialExtent());
				} else {
					setInitialExtent((Envelope) GeometryEngine.project(
							getInitialExtent(), SpatialReference.create(4326),
							getDefaultSpatialReference()));
				}

				// The superclass initialization runs last, after the extents, scales and spatial
				// reference are set, because it depends on them.
				super.initLayer();

			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);

				// Security failures keep their own status code so listeners can tell bad
				// credentials from other errors, which all map to -1002.
				if (e instanceof EsriSecurityException) {
					changeStatus(OnStatusChangedListener.STATUS
							.fromInt(((EsriSecurityException) e).getCode()));
				} else
					changeStatus(OnStatusChangedListener.STATUS
							.fromInt(-1002));

			}
		}

		return;
	}

	/**
	 * Exports an image of the given size and extent from the image service.
	 * */
	@Override
	protected byte[] getImage(int width, int height, Envelope bbox)
			throws Exception {

		ImageExportParams params = new ImageExportParams();
		ExportImageTask ExportImageTask = new ExportImageTask(params, getUrl(),
				credentials);
		// Wrap-around, center meridian and dateline settings are passed through so exports that
		// cross the dateline use the map's current state.
		params.setWrapAroundEnabled(this.isWrapAroundEnabled());
		params.setCenterMeridian(this.getCenterMeridan());
		params.setCrossDateline(this.isCrossDateline());
		params.setExtent(bbox);
		// The bbox and output image share the layer's spatial reference, so the service returns
		// pixels in the map's projection.
		params.setBboxSR(getSpatialReference());
		params.setWidth(width);
		params.setHeight(height);
		params.setImageServiceParameters(serviceParameters);
		params.setImageSR(getSpatialReference());
		// The service info may still be null if getImage runs before initialization finishes.
		params.setMosaicInfo(serviceInfo);
		params.setWhere(this.definitionExpression);
		// The time filter is sent only when the service reports time info; an interval set on a
		// service without time info is ignored.
		if (isTimeAware() && timeInterval != null) {
			params.setTime(timeInterval);
		}

		byte[] imageBytes = ExportImageTask.exportImage();
		return imageBytes;
	}

	/**
	 * Sets the band IDs to use for the mapService. The acceptable values are
	 * dependent on the data type. For example, if data is a multiband image, it
	 * will have multiple band Ids in it.
	 *
	 * @param bandIds
	 *            The band Ids to use for image Service.
	 */
	public void setBandIds(int[] bandIds) {
		serviceParameters.setBandIds(bandIds);
	}

	/**
	 * Returns band IDs used for the mapService.
	 *
	 * @return The band IDs used for mapService.
	 */
	public int[] getBandIds() {
		return serviceParameters.getBandIds();
	}

	/**
	 * Sets the compression quality for the JPG image format.
	 *
	 * @param compressionQuality
	 *            The compression quality for the JPG image format..
	 */
	public void setCompressionQuality(int compressionQuality) {
		serviceParameters.setCompressionQuality(compressionQuality);
	}

	/**
	 * Returns the compression quality for the JPG image format.
	 *
	 * @return The compression quality.
	 */
	public int getCompressionQuality() {
		return serviceParameters.getCompressionQuality();
	}

	/**
	 * Sets the image format for the image service.
	 *
	 * @param format
	 *            The image format.
	 */
	public void setImageFormat(ImageServiceParameters.IMAGE_FORMAT format) {
		serviceParameters.setFormat(format);
	}

	/**
	 * Returns the image format.
	 *
	 * @return The image format.
	 */
	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return serviceParameters.getFormat();
	}

	/**
	 * Sets the interpolation option.
	 *
	 * @param interpolation
	 *            The interpolation option.
	 */
	public void setInterpolation(ImageServiceParameters.RSP interpolation) {
		serviceParameters.setInterpolation(interpolation);
	}

	/**
	 * Returns the interpolation option.
	 *
	 * @return The interpolation option.
	 */
	public ImageServiceParameters.RSP getInterpolation() {
		return serviceParameters.getInterpolation();
	}

	/**
	 * Sets the mosaic rule. A mosaic of many overlapping images can be created
	 * and displayed using a mosaic rule.
	 *
	 * @param rule
	 *            The mosaic rule to use.
	 */
	public void setMosaicRule(MosaicRule rule) {
		serviceParameters.setMosaicRule(rule);
	}

	/**
	 * Returns the mosaic rule used by the layer.
	 *
	 * @return The Mosaic rule.
	 */
	public MosaicRule getMosaicRule() {
		return serviceParameters.getMosaicRule();
	}

	/**
	 * Sets a default or saved rendering rule.
	 *
	 * @param renderingRule
	 *            The rendering rule to use.
	 */
	public void setRenderingRule(RasterFunction renderingRule) {
		serviceParameters.setRenderingRule(renderingRule);
	}

	/**
	 * Returns the rendering rule used by the layer.
	 *
	 * @return The rendering rule.
	 */
	public RasterFunction getRenderingRule() {
		return serviceParameters.getRenderingRule();
	}

	/**
	 * Return the pixel size of the service on the x axis.
	 *
	 * @return The pixel size on the x axis.
	 */
	public double getPixelSizeX() {
		// All service-info getters return 0 or null until initialization has loaded the service
		// info.
		return serviceInfo != null ? this.serviceInfo.getPixelSizeX() : 0;
	}

	/**
	 * Return the pixel size of the service on the y axis.
	 *
	 * @return The pixel size on the Y axis.
	 */
	public double getPixelSizeY() {
		return serviceInfo != null ? this.serviceInfo.getPixelSizeY() : 0;
	}

	/**
	 * Returns the pixel type used for the layer.
	 *
	 * @return The pixel type.
	 */
	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return serviceInfo != null ? serviceInfo.getPixelType() : null;
	}

	/**
	 * Returns the number of bands in the imageServiceLayer.
	 *
	 * @return number of bands in the arcGISImageServerService
	 */
	public int getBandCount() {
		return serviceInfo != null ? serviceInfo.getBandCount() : 0;
	}

	/**
	 * Return the copyright text for the data used in the imageServiceLayer
	 *
	 * @return The copyright text for the data.
	 */
	public String getCopyrightText() {
		return serviceInfo != null ? serviceInfo.getCopyrightText() : null;
	}

	/**
	 * Returns the parameters used to query an image service.
	 *
	 * @return The service parameters used.
	 */
	public ImageServiceParameters getOptions() {
		// This returns the layer's own parameter object, not a copy, so changes to it affect later
		// exports.
		return serviceParameters;
	}

	/**
	 * Sets the layer definition JSON for the layer; its definition expression
	 * is used when exporting images.
	 *
	 * @param expr
	 *            The layer definition JSON.
	 */
	public void setLayerDefinitionOverride(String expr) {
		// The previous expression is cleared first, so passing null, or JSON without a definition
		// expression, removes the where filter.
		this.definitionExpression = null;
		this.layerDefinitionOverride = expr;
		if (layerDefinitionOverride != null) {
			JsonParser p = null;
			try {
				try {
					p = EsriJsonUtils.createParser(this.layerDefinitionOverride);
					LayerServiceInfo layerServiceInfo = LayerServiceInfo
							.fromJson(p);
					this.definitionExpression = layerServiceInfo != null ? layerServiceInfo
							.getDefinitionExpression() : null;
				} catch (Exception e) {
					// Parse failures surface as an unchecked exception; the override string has
					// already been stored, but the expression stays null.
					throw new RuntimeException(e);
				}
			} finally {
				// The parser is closed whether parsing succeeds or fails; a failed close is
				// ignored.
				if (p != null) {
					try {
						p.close();
					} catch (IOException e) {

					}
				}
			}
		}
	}

	/**
	 * Return the layer definition for the layer.
	 *
	 * @return The layer definition
	 */
	public String getLayerDefinitionOverride() {
		return this.layerDefinitionOverride;
	}

	/**
	 * @see com.esri.core.map.TimeAwareLayer#isTimeAware()
	 * */
	@Override
	public boolean isTimeAware() {
		return this.serviceInfo != null
				&& this.serviceInfo.getTimeInfo() != null ? true : false;
	};

	/**
	 * Get the full-time extent for the layer.
	 *
	 * @return The full-time extent of the layer.
	 * */
	@Override
	public TimeExtent getTimeExtent() {
		return isTimeAware() ? this.serviceInfo.getTimeInfo().getTimeExtent() : null;
	};
	
	/**
	 * Get the time interval used to filter features.
	 *
	 * @return The time interval used to filter the features.
	 * */
	@Override
	public TimeExtent getTimeInterval() {
		return this.timeInterval;
	};

	/**
	 * Set the time interval used to filter features.
	 *
	 * @param timeInterval
	 *            The time interval used to filter features.
	 * */
	@Override
	public void setTimeInterval(TimeExtent timeInterval) {
		this.timeInterval = timeInterval;
		// Changing the interval refreshes the layer so the next export uses the new time filter.
		this.refresh();
	};

	/**
	 * @return the time info for the layer.
	 *         <p>
	 * @see com.esri.core.map.TimeAwareLayer#getTimeInfo()
	 */
	@Override
	public TimeInfo getTimeInfo() {
		return serviceInfo != null ? this.serviceInfo.getTimeInfo() : null;

	}
}
