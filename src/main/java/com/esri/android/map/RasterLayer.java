package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.analysis.Viewshed;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;
import com.esri.core.internal.map.RasterLayerInternal;
import com.esri.core.io.UserCredentials;
import com.esri.core.raster.FileRasterSource;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;
import com.esri.core.renderer.ColormapRenderer;
import com.esri.core.renderer.RasterRenderer;

public class RasterLayer extends Layer {

	private RasterSource rasterSource;
    private boolean functionSource = false;

	private RasterRenderer renderer;
	
	/**
	 * Constructs a Raster layer from a RasterSource.
	 * 
	 * @param rasterSource 	
	 * 			Raster source for this layer.
	 * 
	 */
	public RasterLayer(RasterSource rasterSource) {
		super(false);
		this.rasterSource = rasterSource;
		initLayer();
	}

	@Override
	protected long create() {
		return RasterLayerInternal.create(this);
	}

	@Override
	protected void initLayer() {
		try {
			if (this.rasterSource instanceof FileRasterSource) {
				// An existing handle is kept and only gets the source attached again, so repeated
				// initialisation does not create a second native layer.
				if (this.nativeHandle == 0)
					this.nativeHandle = this.create();
				final FileRasterSource fileSource = (FileRasterSource) this.rasterSource;
				RasterLayerInternal.setRasterSource(this.nativeHandle, fileSource.getId());
			}
			// if it's this type of RasterSource,
			// then set the flag so you can extract different information for this case.
			else if (this.rasterSource instanceof FunctionRasterSource) {
				functionSource = true;
				
				if (this.nativeHandle == 0)
					this.nativeHandle = AnalysisLayerInternal.create();
				final FunctionRasterSource functionRaster = (FunctionRasterSource) this.rasterSource;
				AnalysisLayerInternal.setRasterSource(this.nativeHandle, functionRaster.getId());
			}
			
			if (nativeHandle != 0) {
				SpatialReference defaultSR = null;
				// A function source gets WGS84 only if the native layer reports it. Otherwise the
				// default spatial reference stays null.
				if (!functionSource)
					defaultSR = SpatialReference.create(RasterLayerInternal.getSpatialReferenceDefinition(nativeHandle));
				if (functionSource &&
						AnalysisLayerInternal.hasSpatialReference(nativeHandle, SpatialReference.WKID_WGS84))
					defaultSR = SpatialReference.create(SpatialReference.WKID_WGS84);
				setDefaultSpatialReference(defaultSR);
				setFullExtent(getFullExtent());
				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			} else {
				Log.e("ArcGIS", "Could not access the raster source.");
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1009));
			}
		} catch (Exception e) {
			final String msg = "Could not access the raster source.";
			Log.e("ArcGIS", msg, e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1009));
		}
	}
	
	@Override
    public void reinitializeLayer(UserCredentials userCredentials) {
		super.reinitializeLayer(userCredentials);
    }

	/**
	 * Gets the brightness of the raster. Returns NaN for a
	 * FunctionRasterSource.
	 */
	public float getBrightness() {
		//if it's this type of RasterSource, this method isn't supported yet...
		float brightness = 0.0f;
		
		// 0.0 is never returned for a function source. NaN marks the value as unsupported.
		if (functionSource) {
			Log.w("ArcGIS", "Method getBrightness() is not yet supported for FunctionRasterSource.");
			brightness = Float.NaN;
		}
		else
			brightness = RasterLayerInternal.getBrightness(nativeHandle);
		
		return brightness;
	}

	/**
	 * Sets the brightness
	 * 
	 * @param val
	 *            the brightness value
	 */
	public void setBrightness(float val) {
		//if it's this type of RasterSource, this method isn't supported yet...
		if (functionSource)
			Log.w("ArcGIS", "Method setBrightness(float) is not yet supported for FunctionRasterSource.");
		else
			RasterLayerInternal.setBrightness(nativeHandle, val);
	}

	/**
	 * Gets the contrast of the raster. Returns NaN for a
	 * FunctionRasterSource.
	 */
	public float getContrast() {
		//if it's this type of RasterSource, this method isn't supported yet...
		float contrast = 0.0f;
		
		if (functionSource) {
			Log.w("ArcGIS", "Method getContrast() is not yet supported for FunctionRasterSource.");
			contrast = Float.NaN;
		}
		else
			contrast = RasterLayerInternal.getContrast(nativeHandle);
		
		return contrast;
	}

	/**
	 * Sets the contrast .
	 * 
	 * @param val
	 *            The contrast value
	 */
	public void setContrast(float val) {
		//if it's this type of RasterSource, this method isn't supported yet...
		if (functionSource)
			Log.w("ArcGIS", "Method setContrast(float) is not yet supported for FunctionRasterSource.");
		else
			RasterLayerInternal.setContrast(nativeHandle, val);
	}

	/**
	 * Gets the gamma of the raster. Returns NaN for a
	 * FunctionRasterSource.
	 */
	public float getGamma() {
		//if it's this type of RasterSource, this method isn't supported yet...
		float gamma = 0.0f;
		
		if (functionSource) {
			Log.w("ArcGIS", "Method getGamma() is not yet supported for FunctionRasterSource.");
			gamma = Float.NaN;
		}
		else
			gamma = RasterLayerInternal.getGamma(nativeHandle);
		
		return gamma;
	}

	/**
	 * Sets the gamma .
	 * 
	 * @param val
	 * 			  The gamma value
	 */
	public void setGamma(float val) {
		//if it's this type of RasterSource, this method isn't supported yet...
		if (functionSource)
			Log.w("ArcGIS", "Method setGamma(float) is not yet supported for FunctionRasterSource.");
		else
			RasterLayerInternal.setGamma(nativeHandle, val);
	}

	/**
	 * Sets the renderer for this layer.
	 */
	public void setRenderer(RasterRenderer rasterRenderer) {
		//if it's this type of RasterSource, this method isn't supported yet,
		//but for viewshed analysis, this case is enough.
		if (functionSource) {
			// For a function source, only a ColormapRenderer is accepted, and it is applied to the
			// last function in the chain, cast to Viewshed. A different last function fails the
			// cast. Other renderers are logged and leave the current renderer unchanged.
			if (rasterRenderer instanceof ColormapRenderer) {
				final Viewshed viewshedFunction = (Viewshed) (((FunctionRasterSource) this.rasterSource).getFunctions()).getLast();
				com.esri.core.analysis.ViewshedColormapApplier.apply(viewshedFunction, (ColormapRenderer) rasterRenderer);
				this.renderer = rasterRenderer;
			}
			else {
				Log.w("ArcGIS", "Method setRenderer(RasterRenderer) is not yet supported for FunctionRasterSource.");
			}
		} else {
			RasterLayerInternal.setRenderer(nativeHandle, rasterRenderer);
			this.renderer = rasterRenderer;
		}
	}

	/**
	 * Gets the renderer for this layer.
	 */
	public RasterRenderer getRenderer() {
		return this.renderer;
	}

	@Override
	public Envelope getFullExtent() {
		return super.getFullExtent();
	}
	
	/**
	 * @exclude
	 * 
	 * Gets the raster source this layer was created from.
	 */
	public RasterSource getRasterSource() {
		return rasterSource;
	}
}
