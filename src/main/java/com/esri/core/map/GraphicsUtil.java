package com.esri.core.map;

import android.graphics.Color;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.TextSymbol;

public class GraphicsUtil {
	/**
	 * Exposes the package-private spatial reference to code outside this package. A null graphic
	 * gives null.
	 */
	public final static SpatialReference getSpatialReference(Graphic g) {
		return g == null ? null : g.spatialReference;
	}

	/**
	 * Update the specified text of {@link TextSymbol} elements, in the
	 * specified {@link FeatureSet}, to values found in the corresponding
	 * {@link Graphic}'s text attribute, if available.
	 * 
	 * If the specified {@link TextSymbol}'s text value is null or blank, this
	 * method will search the corresponding {@link Graphic}'s text attribute
	 * for a non-null value.
	 * 
	 * @param fset
	 *            the feature set
	 */
	public final static void updateTextSymbolsText(FeatureSet fset) {
		// Fills an empty TextSymbol text from the first attribute whose name is "text" in any
		// letter case. Later matches are ignored even when the first one is null.
		if (fset != null) {
			final Graphic[] glist = fset.getGraphics();
			if (glist != null) {
				for (Graphic g : glist) {
					if (g != null) {
						if (g.getSymbol() != null) {
							if (g.getSymbol() instanceof TextSymbol) {
								final TextSymbol ts = (TextSymbol) g
										.getSymbol();
								if (ts.getText() == null
										|| ts.getText().trim().length() < 1) {
									final String[] anames = g
											.getAttributeNames();
									if (anames != null) {
										for (String name : anames) {
											if (name != null) {
												if (name.equalsIgnoreCase(
														"text")) {
													final Object attVal = g
															.getAttributeValue(
																	name);
													if (attVal != null) {
														ts.setText(attVal
																.toString());
														// getSymbol returns a copy, so the edited symbol has
														// to be stored back or the change is lost.
														g.setSymbol(ts);
													}
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Converts sval to the Java type of the field named fieldName. A null or blank sval, or a name
	 * not in flist, gives null. Geometry, raster, blob and unknown types also give null. Bad
	 * numbers for integer or double fields throw NumberFormatException.
	 */
	public static final Object convertStringFieldValue(String sval,
			String fieldName, Field[] flist) {
		Object result = sval;
		if (sval != null && (!sval.trim().equals("")) && fieldName != null
				&& flist != null) {
			for (Field f : flist) {
				if (f.getName().equals(fieldName)) {
					switch (f.getFieldType()) {
					case Field.esriFieldTypeInteger:
					case Field.esriFieldTypeSmallInteger:
						// Input that is not decimal is retried as hexadecimal, so "1A" becomes 26.
						// If both parses fail, the second exception propagates.
						try {
							// check if it's a decimal integer
							result = Integer.valueOf(sval);
						} catch (NumberFormatException ne) {
							// may be a hex number
							result = new Integer(Integer.parseInt(sval, 16));
						}
						break;
					case Field.esriFieldTypeSingle:
					case Field.esriFieldTypeDouble:
						result = Double.valueOf(sval);
						break;
					case Field.esriFieldTypeOID:
					case Field.esriFieldTypeDate:
						try {
							result = Long.valueOf(sval);
						} catch (NumberFormatException e) {
							// keep the string value
						}
						break;
					case Field.esriFieldTypeString:
					case Field.esriFieldTypeGUID:
					case Field.esriFieldTypeGlobalID:
						break;
					case Field.esriFieldTypeGeometry:
					case Field.esriFieldTypeRaster:
					case Field.esriFieldTypeBlob:
					default:
						result = null;
						break;
					}
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Reorders Android ARGB into ABGR. For example 0x80FF0000 (alpha 0x80, red 0xFF) becomes
	 * 0x800000FF.
	 */
	public static final int colorToAbgr(int c) {
		int colValue = (Color.alpha(c) << 24) | (Color.blue(c) << 16)
				| (Color.green(c) << 8) | Color.red(c);
		return colValue;
	}

	public static final int abgrToColor(int colIn) {
		// Inverse of colorToAbgr. Masking with 0xff drops the sign bits that >> carries down from
		// a set alpha bit.
		return Color.argb((colIn >> 24) & 0xff, colIn & 0xff,
				(colIn >> 8) & 0xff, (colIn >> 16) & 0xff);
	}
}
