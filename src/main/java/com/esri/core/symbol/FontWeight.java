package com.esri.core.symbol;

import java.util.Locale;

/**
 * FontWeights are font weights, i.e. bold or normal text, used as options in
 * {@link TextSymbol}.
 * 
 */
public enum FontWeight {
	/**
	 * Bold font weight.
	 */
	BOLD,

	/**
	 * Normal font weight.
	 */
	NORMAL;

	/**
	 * Get a font weight from a string.
	 * 
	 * @param pFontWeight
	 *            string
	 * @return FontWeight
	 */
	public static FontWeight fromString(String pFontWeight) {
		FontWeight fontWeight = null;
		if (pFontWeight != null) {
			for (FontWeight f : FontWeight.values()) {
				// Case-insensitive match; unknown or null input returns null rather than throwing.
				if (pFontWeight.equalsIgnoreCase(f.toString())) {
					fontWeight = f;
					break;
				}
			}
		}
		return fontWeight;
	}

	@Override
	public String toString() {	 
	  // Locale.ENGLISH keeps the output independent of the device locale.
	  return name().toLowerCase(Locale.ENGLISH);
	}

}
