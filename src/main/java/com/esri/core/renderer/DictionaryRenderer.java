package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

/**
 * Renders symbols based on a dictionary renderer held by a native handle.
 */
public class DictionaryRenderer implements Renderer {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "dictionary";

	/**
	 * A handle of 0 means there is no native object, and every accessor checks handle > 0 before
	 * calling native code. Being transient, the handle is 0 after deserialization.
	 */
	private transient long handle = 0;

	/**
	 * Unboxing a null Long here throws NullPointerException.
	 */
	private DictionaryRenderer(Long handle) {
		this.handle = handle;
	}

	@Override
	public String toJson() throws Exception {
		// This renderer has no JSON form and returns null.
		return null;
	}

	/**
	 * Retrieves the scale factor for each symbol. The scale factor indicates the
	 * relative scale of symbols.
	 * 
	 * @return The scale factor.
	 */
	public double getSymbolScaleFactor() {
		// Without a handle, getters return NaN, or true for label visibility, and setters do
		// nothing.
		return handle > 0 ? nativeGetSymbolScaleFactor(handle) : Double.NaN;
	}

	/**
	 * Checks whether Labels are Visible or not.
	 * 
	 * @return If labels are visible, true; else, false.
	 */
	public boolean isLabelsVisible() {
		return handle > 0 ? nativeGetLabelsVisible(handle) : true;
	}

	/**
	 * Sets whether labels are visible or not.
	 * 
	 * @param labelsVisible
	 *            If labels are visible, true; else, false.
	 */
	public void setLabelsVisible(boolean labelsVisible) {
		if (handle > 0)
			nativeSetLabelsVisible(handle, labelsVisible);
	}

	/**
	 * Retrieves the minimum scale at which labels are visible.
	 * 
	 * @return The minimum scale.
	 */
	public double getMinLabelScale() {
		return handle > 0 ? nativeGetLabelMinScale(handle) : Double.NaN;
	}

	/**
	 * Sets the minimum scale at which labels are visible.
	 * 
	 * @param scale
	 *            The minimum scale at which labels can be visible.
	 */
	public void setMinLabelScale(double scale) {
		if (handle > 0)
			nativeSetLabelMinScale(handle, scale);
	}

	/**
	 * Retrieves the maximum scale at which labels are visible.
	 * 
	 * @return The maximum scale.
	 */
	public double getMaxLabelScale() {
		return handle > 0 ? nativeGetLabelMaxScale(handle) : Double.NaN;
	}

	/**
	 * Sets the maximum scale at which labels are visible.
	 * 
	 * @param scale
	 *            The maximum scale at which labels can be visible.
	 */
	public void setMaxLabelScale(double scale) {
		if (handle > 0)
			nativeSetLabelMaxScale(handle, scale);
	}

	@Override
	public Symbol getSymbol(Feature graphic) {
		// Every call returns a new MultiLayerSymbol, whatever the feature.
		return new MultiLayerSymbol();
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature) graphic);
	}

	private native double nativeGetSymbolScaleFactor(long handle);

	private native boolean nativeGetLabelsVisible(long handle);

	private native void nativeSetLabelsVisible(long handle, boolean visible);

	private native double nativeGetLabelMinScale(long handle);

	private native void nativeSetLabelMinScale(long handle, double minScale);

	private native double nativeGetLabelMaxScale(long handle);

	private native void nativeSetLabelMaxScale(long handle, double maxScale);
}
