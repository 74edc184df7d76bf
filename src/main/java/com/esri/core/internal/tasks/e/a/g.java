package com.esri.core.internal.tasks.e.a;

import com.esri.core.geometry.Envelope;

/**
 * An extent as WMTSLayer reads it: a() is the envelope. CrsExtent gives it its coordinate system.
 */
public class g {

	Envelope envelope;

	public Envelope a() {
		return envelope;
	}

	protected void b(Envelope envelope) {
		this.envelope = envelope;
	}
}
