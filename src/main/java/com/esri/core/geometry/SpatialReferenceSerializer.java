package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * What a SpatialReference is serialized as (SpatialReference.writeReplace): its well-known ID, or
 * for one without an ID its text, or for a local one its unit. Read back, it restores the
 * SpatialReference.
 */
public class SpatialReferenceSerializer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 is kept until set, so an unset serializer restores from text or unit.
	 */
	private int wkid = -1;

	private String wkt;

	private Unit unit;

	public SpatialReferenceSerializer() {
	}

	public void setSpatialReferenceByValue(SpatialReference sr) {
		wkid = sr.getID();
		// An ID of zero or less means there is no well-known ID. The text is kept then, and the
		// unit only when there is no text either.
		if (wkid <= 0) {
			wkt = sr.getText();
			if (wkt == null)
				unit = sr.getUnit();
		}
	}

	Object readResolve() throws ObjectStreamException {
		// Read in the same order as written: ID, then text, then a local system with or without
		// its unit.
		if (wkid > 0)
			return SpatialReference.create(wkid);
		if (wkt != null)
			return SpatialReference.create(wkt);
		return unit != null ? SpatialReference.createLocal(unit) : SpatialReference.createLocal();
	}
}
