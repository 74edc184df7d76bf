package com.esri.core.symbol;

import java.util.Locale;

/**
 * Font styles. FontStyles are used on {@link TextSymbol}.
 * 
 */
public enum FontStyle {
	/**
	 * Italic font style.
	 */
	ITALIC,

	/**
	 * Normal font style.
	 */
	NORMAL;

	/**
	 * Get a font style from a string.
	 * 
	 * @param pFontStyle
	 *            string.
	 * @return FontStyle
	 */
	public static FontStyle fromString(String pFontStyle) {
		FontStyle fontStyle = null;
		if (pFontStyle != null) {
			for (FontStyle f : FontStyle.values()) {
				// Case-insensitive match on the lower-case name; unknown or null input returns
				// null.
				if (pFontStyle.equalsIgnoreCase(f.toString())) {
					fontStyle = f;
					break;
				}
			}
		}
		return fontStyle;
	}
	
  @Override
  public String toString() {
    // Locale.ENGLISH keeps the output independent of the device locale.
    return name().toLowerCase(Locale.ENGLISH)  ;
  }

}
