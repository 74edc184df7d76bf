package com.esri.core.ogc.wmts;

import com.esri.core.ogc.OwsDescription;

/**
 * A class describing a WMTS style.
 * 
 */
public class WMTSStyle extends OwsDescription {

    private String identifier;
    private boolean defaultStyle;

    /**
     * Identifier stays null until an Identifier element is parsed; a style without one is stored
     * under a null key.
     */
    WMTSStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public WMTSStyle() {
        this(true);
        identifier = "default";
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns whether this style is a default style.
     * 
     * @return the value of the attribute isDefault of the Style element
     */
    public boolean isDefault() {
        return defaultStyle;
    }

    @Override
    public void endElement(String localName) {
        final String curTag = getCurrentTagName();
        if ("Identifier".equals(curTag)) {
            // Unlike the base class, no depth check is made, so any Identifier inside the style
            // sets it; empty text is ignored.
            setTitle(mData.toString());
        }
        super.endElement(localName);
    }

    private void setTitle(String title) {
        if (title != null && title.length() > 0) {
            this.identifier = title;
        }
    }
}
