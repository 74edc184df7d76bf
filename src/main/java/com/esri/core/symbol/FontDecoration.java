package com.esri.core.symbol;

import java.util.Locale;

/**
 * Font decorations are textual line decorations that are used as options in
 * {@link TextSymbol}.
 * 
 */
public enum FontDecoration {
	/**
	 * Draws a line through the text.
	 */
	LINE_THROUGH("line-through"),
	/**
	 * Underlines the text.
	 */
	UNDERLINE,
	/**
	 * Do not decorate the text. Use regular text.
	 */
	NONE;
 
	/**
	 * Null means toString falls back to the lower-case constant name.
	 */
	private String value = null;
	
	private FontDecoration() {
	    
	}
	
	private FontDecoration(String s) {
	  value = s;
	}
	
	/**
	 * Get a font decoration from a string.
	 * 
	 * @param pFontDecoration
	 *            string
	 * @return FontDecoration
	 */
	public static FontDecoration fromString(String pFontDecoration) {
		FontDecoration fontDecoration = null;
		if (pFontDecoration != null) {
			for (FontDecoration f : FontDecoration.values()) {
				// Matches against toString, so "line-through" matches and "line_through" does not;
				// an unknown or null string returns null.
				if (pFontDecoration.equalsIgnoreCase(f.toString())) {
					fontDecoration = f;
					break;
				}
			}
		}
		return fontDecoration;
	}
  
  @Override
  public String toString() {
    // Locale.ENGLISH keeps lower-casing stable under locales such as Turkish.
    return value == null ? name().toLowerCase(Locale.ENGLISH) : value;
  }
 
}
