package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.popup.PopupLayer;
import com.esri.core.map.Feature;

/**
 * Base class of applications interested in using a tiled layer in their map.
 * 
 * 
 */
public abstract class TiledLayer extends Layer implements PopupLayer{

	/**
	 * Construct a layer.
	 */
	public TiledLayer(boolean init) {
		super(init);
	}

	public TiledLayer(String url,boolean init) {
		super(init);
		this.setUrl(url);
	}

	/**
	 * Get the brightness value for tiles in this layer.
	 * 
	 * @return the brightness value or Float.NaN if uninitialized.
	 */
	public float getBrightness() {
		// A zero handle means no native layer exists yet, so NaN is returned instead of a real
		// value; callers must check with Float.isNaN, not ==.
		if (nativeHandle != 0) {
			return nativeGetBrightness(nativeHandle);
		}
		return Float.NaN;
	}

	/**
	 * Set the brightness value for tiles in this layer.
	 * 
	 * @param brightness
	 *            the brightness value
	 */
	public void setBrightness(float brightness) {
		// Before the native layer exists the value is dropped, not stored, so it must be set again
		// after initialization.
		if (nativeHandle != 0) {
			nativeSetBrightness(nativeHandle, brightness);
		}
	}

	/**
	 * Get the contrast value for tiles in this layer.
	 * 
	 * @return the contrast value or Float.NaN if uninitialized.
	 */
	public float getContrast() {
		if (nativeHandle != 0) {
			return nativeGetContrast(nativeHandle);
		}
		return Float.NaN;
	}

	/**
	 * Set the contrast value for tiles in this layer.
	 * 
	 * @param contrast
	 *            the contrast value
	 */
	public void setContrast(float contrast) {
		if (nativeHandle != 0) {
			nativeSetContrast(nativeHandle, contrast);
		}
	}

	/**
	 * Get the gamma value for tiles in this layer.
	 * 
	 * @return the gamma value or Float.NaN if uninitialized.
	 */
	public float getGamma() {
		if (nativeHandle != 0) {
			return nativeGetGamma(nativeHandle);
		}
		return Float.NaN;
	}

	/**
	 * Set the gamma value for tiles in this layer.
	 * 
	 * @param gamma
	 *            the gamma value
	 */
	public void setGamma(float gamma) {
		if (nativeHandle != 0) {
			nativeSetGamma(nativeHandle, gamma);
		}
	}

	native float nativeGetBrightness(long nativeId);

	native void nativeSetBrightness(long nativeId, float brightness);

	native float nativeGetContrast(long nativeId);

	native void nativeSetContrast(long nativeId, float contrast);

	native float nativeGetGamma(long nativeId);

	native void nativeSetGamma(long nativeId, float gamma);

	/**
	 * Clears the entire layer tile cache.
	 */
	public void clearTiles() {
		if (nativeHandle != 0) {
			clearTiles(nativeHandle);
		}
	}

	native void clearTiles(long nativeHandle);

	public int getCurrentLevel() {
		// Both the layer and the map surface must exist natively; -1 means the level cannot be
		// computed yet.
		if (nativeHandle != 0 && mapSurface!=null) {
			return nativeComputeLOD(nativeHandle, mapSurface.surfaceHandle);
		}
		return -1;
	}

	native int nativeComputeLOD(long nativeHandle, long mapSurfaceHandle);
	
	static float maxRenderDpi = 192;



	@Override
	public void setRenderNativeResolution(boolean renderingNative) {
		super.setRenderNativeResolution(renderingNative);
		// A dpi of 0 means it is unknown, and the render resolution is then left unchanged.
		if (this.getDpi() != 0) {
			float dpi = this.getDpi();
			// Native rendering uses the full device dpi; otherwise it is capped at maxRenderDpi,
			// e.g. 320 becomes 192 while 160 stays 160.
			if (renderingNative)
				this.setRenderPixelsPerInch(dpi);
			else if (dpi >= maxRenderDpi)
				this.setRenderPixelsPerInch(maxRenderDpi);
			else
				this.setRenderPixelsPerInch(dpi);
		}
	}
	
	protected float bufferExpansionFactor = 1;
	/**
	 * Get expansion factor for expanded buffering
	 * @return expanded factor
	 */
	public float getBufferExpansionFactor(){
		return bufferExpansionFactor;
	}
	/**
	 * Set expansion factor for expanded buffering
	 * 
	 * @param factor, factor will be reset as 2.0 if factor > 2.0, otherwise as 1.0 if it is not within 1.0 to 2.0
	 */
	public void setBufferExpansionFactor(float factor){
	
		// Values in [1, 2] are kept; above 2 clamps to 2 and anything else, including NaN and
		// negatives, falls back to 1.
		if(factor>=1 && factor <=2)
			bufferExpansionFactor = factor;
		else
		{
			bufferExpansionFactor = factor>2?2:1; 
			
			Log.w("ArcGIS","buffer factor is not valid, it is reset as "+bufferExpansionFactor);
		}
		
		// Unlike the other setters, this passes the handle through even when it is 0.
		nativeSetBufferExpansionFactor(this.nativeHandle,bufferExpansionFactor);
	}
	
	native void nativeSetBufferExpansionFactor(long hander,float factor);
	
	/**
	 * Query buffering is enabled
	 * @return whether buffering is enabled
	 */
	public boolean isBufferEnabled(){
		return nativeIsBufferEnabled(nativeHandle);
	}
	
	native boolean nativeIsBufferEnabled(long handle);
	/**
	 * Set buffer enable state.
	 * @param enable whether buffering is enabled
	 */
	public void setBufferEnabled(boolean enable){		
		 nativeSetBufferEnabled(nativeHandle,enable);
	}
	native void nativeSetBufferEnabled(long handle,boolean enabled);
	/**
	 * Tiled layers hold images only, so popups never allow edit, delete or geometry changes.
	 */
	@Override
	public boolean isPopupEditable(Feature graphic) {
		return false;
	}
	@Override
	public boolean isPopupDeletable(Feature graphic) {
		return false;
	}
	@Override
	public boolean isPopupAllowGeometryUpdate(Feature graphic) {
		return false;
	}
}
