/*
 * Holds an image shown in a popup: the source address, an optional link address and whether the
 * image is scaled. It reports its media type as IMAGE. Equality and hash code cover all three
 * fields and treat null addresses as equal to each other.
 */
package com.esri.core.map.popup;

public class PopupImageMediaValue extends PopupMediaValue {

	String sourceURL;
	String linkURL;
	/**
	 * Defaults to true, so an image is scaled unless a caller turns scaling off.
	 */
	boolean scaleImage = true;

	public String getSourceURL() {
		return sourceURL;
	}

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	@Override
	public VALUE_TYPE getType() {
		return PopupMediaValue.VALUE_TYPE.IMAGE;
	}

	/**
	 * Whether the image resource is scaled for a better fit.
	 */
	public boolean isScaleImage() {
		return scaleImage;
	}

	/**
	 * Setting false keeps the image as is.
	 */
	public void setScaleImage(boolean scaleImage) {
		this.scaleImage = scaleImage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((linkURL == null) ? 0 : linkURL.hashCode());
		// Uses 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
		result = prime * result + (scaleImage ? 1231 : 1237);
		result = prime * result + ((sourceURL == null) ? 0 : sourceURL.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupImageMediaValue other = (PopupImageMediaValue) obj;
		if (linkURL == null) {
			if (other.linkURL != null)
				return false;
		} else if (!linkURL.equals(other.linkURL))
			return false;
		if (scaleImage != other.scaleImage)
			return false;
		if (sourceURL == null) {
			if (other.sourceURL != null)
				return false;
		} else if (!sourceURL.equals(other.sourceURL))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The scale flag is left out, so two values that differ only in scaleImage print the same
		// text.
		return "PopupImageMediaValue [Source URL=" + sourceURL + ", Link URL=" + linkURL + "]";
	}
}
