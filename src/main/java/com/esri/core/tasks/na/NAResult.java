/*
 * Holds the messages and barrier feature sets that solve results share; code in this package fills
 * the fields. Equality and the hash compare all four fields by value, with nulls allowed.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.FeatureSet;

import java.util.ArrayList;
import java.util.List;

/**
 * What every network analysis solve returns besides its own results: the messages and the
 * barriers, when asked for.
 */
public class NAResult {

	/**
	 * Starts empty rather than null. getMessages returns this same list, so a caller's changes
	 * show here.
	 */
	protected List<NAMessage> messages = new ArrayList<NAMessage>();

	protected FeatureSet pointBarriers;

	protected FeatureSet polylineBarriers;

	protected FeatureSet polygonBarriers;

	NAResult() {
	}

	public List<NAMessage> getMessages() {
		return messages;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((messages == null) ? 0 : messages.hashCode());
		result = prime * result + ((pointBarriers == null) ? 0 : pointBarriers.hashCode());
		result = prime * result + ((polylineBarriers == null) ? 0 : polylineBarriers.hashCode());
		result = prime * result + ((polygonBarriers == null) ? 0 : polygonBarriers.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		NAResult other = (NAResult) obj;
		return equal(messages, other.messages) && equal(pointBarriers, other.pointBarriers)
				&& equal(polylineBarriers, other.polylineBarriers) && equal(polygonBarriers, other.polygonBarriers);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		// Only the messages are printed; the barriers are left out.
		return "NAResult [messages=" + messages + "]";
	}
}
