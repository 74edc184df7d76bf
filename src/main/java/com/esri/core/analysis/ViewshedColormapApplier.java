package com.esri.core.analysis;

import com.esri.core.renderer.Colormap;
import com.esri.core.renderer.ColormapRenderer;

/**
 * This class translates a colormap renderer into a set of parameters of Viewshed class.
 * Pixel value 1 sets the Visible color, 0 the Non-Visible color and -1 the
 * No-Data color.
 */
public class ViewshedColormapApplier {

	/**
	 * Only pixel values 1, 0 and -1 are used; other values and null entries are ignored. Nothing
	 * happens if the renderer or colormap is null or the viewshed is disposed.
	 */
	public static void apply(Viewshed viewshed, ColormapRenderer colormapRenderer) {
		long viewshedId = viewshed.getId();
		
		// Later entries with the same pixel value overwrite earlier ones, since each match calls
		// the setter again.
		if (colormapRenderer != null && colormapRenderer.getColormap() != null && viewshedId != 0) {
			for (Colormap.UniqueValue uv : colormapRenderer.getColormap().getUniqueValues()) {
				if (uv != null) {
					int value = uv.getPixelValue();
					int color = uv.getColor();
					
					if (value == 1) {
						viewshed.nativeSetVisibleColor(viewshedId, color);
					}
					else if (value == 0) {
						viewshed.nativeSetNonVisibleColor(viewshedId, color);
					}
					else if (value == -1) {
						viewshed.nativeSetNoDataColor(viewshedId, color);
					}
				}
			}
		}
	}
}
