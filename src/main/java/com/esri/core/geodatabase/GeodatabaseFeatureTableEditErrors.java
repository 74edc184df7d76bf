/*
 * Holds edit errors for a feature table in two lists, one for feature edits and one for attachment
 * edits, each starting empty.
 */
package com.esri.core.geodatabase;

import java.util.ArrayList;
import java.util.List;

public class GeodatabaseFeatureTableEditErrors {
		private List<GeodatabaseEditError> featureEditResults;
		private List<GeodatabaseEditError> attachmentEditResults;
		
		public GeodatabaseFeatureTableEditErrors() {
			featureEditResults = new ArrayList<GeodatabaseEditError>();
			attachmentEditResults = new ArrayList<GeodatabaseEditError>();
		}
		
		/**
		 * Returns the list itself rather than a copy, so errors added later through
		 * addFeatureError show up in it.
		 */
		public List<GeodatabaseEditError> getFeatureEditResults() {
			return featureEditResults;
		}
		
		public List<GeodatabaseEditError> getAttachmentEditResults() {
			return attachmentEditResults;
		}
		
		public void addAttachmentError(GeodatabaseEditError error) {
			attachmentEditResults.add(error);
		}

		public void addFeatureError(GeodatabaseEditError error) {
			featureEditResults.add(error);
		}
	}
