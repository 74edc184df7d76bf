package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * An ordered list of geographic (datum) transformation steps, each given by its well-known ID or
 * text and its direction. JSON: {"geoTransforms":[{"wkid":1188,"transformForward":true},...]}.
 */
public class CompositeGeographicTransformation {
	/**
	 * One transformation step.
	 */
	public static final class Step {
		final int wkid;

		final String wkt;

		final boolean forward;

		public Step(int wkid, String wkt, boolean forward) {
			this.wkid = wkid;
			this.wkt = wkt;
			this.forward = forward;
		}
	}

	/**
	 * Kept in insertion order, which both toGeoText and toJsonString follow.
	 */
	private final List<Step> steps = new ArrayList<Step>();

	public CompositeGeographicTransformation() {
	}

	public void add(Step step) {
		steps.add(step);
	}

	public List<Step> getTransformations() {
		// A read-only view; steps change only through add.
		return Collections.unmodifiableList(steps);
	}

	/**
	 * The text of the steps for the projection natives: each step's text as the engine gives it,
	 * one a line.
	 */
	public String toGeoText() {
		StringBuilder sb = new StringBuilder();
		for (Step s : steps) {
			// Puts a newline between steps with none at the end. An empty list gives "".
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(GeometryEngineCore.nativeGetGeoTx(s.wkid, s.wkt, s.forward));
		}
		return sb.toString();
	}

	public String toJsonString() {
		StringBuilder sb = new StringBuilder("{\"geoTransforms\":[");
		for (int i = 0; i < steps.size(); i++) {
			Step s = steps.get(i);
			sb.append(i > 0 ? ",{" : "{");
			// A positive wkid takes precedence. Otherwise the text is written, with null as "",
			// escaped by JsonStringEncoder.
			if (s.wkid > 0)
				sb.append("\"wkid\":").append(s.wkid);
			else
				sb.append("\"wkt\":\"").append(JsonStringEncoder.getInstance()
						.quoteAsString(s.wkt == null ? "" : s.wkt)).append('"');
			sb.append(",\"transformForward\":").append(s.forward).append('}');
		}
		return sb.append("]}").toString();
	}

	/**
	 * Reads the JSON object the parser is on (or on whose field name it is, or which starts a
	 * fresh parser); null when there is no object.
	 */
	public static CompositeGeographicTransformation fromJson(JsonParser parser) throws Exception {
		if (!InternalUtils.isObjectStart(parser))
			return null;
		CompositeGeographicTransformation ct = new CompositeGeographicTransformation();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("geoTransforms".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				// Each entry must be an object; the loop ends at END_ARRAY.
				while (parser.nextToken() == JsonToken.START_OBJECT) {
					int wkid = 0;
					String wkt = null;
					// When transformForward is missing the step is forward. A wkid of 0 means none
					// was given.
					boolean forward = true;
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String key = parser.getCurrentName();
						parser.nextToken();
						if ("wkid".equals(key))
							wkid = parser.getIntValue();
						else if ("wkt".equals(key))
							wkt = parser.getText();
						else if ("transformForward".equals(key))
							forward = parser.getBooleanValue();
						else
							parser.skipChildren();
					}
					ct.add(new Step(wkid, wkt, forward));
				}
			} else {
				parser.skipChildren();
			}
		}
		return ct;
	}
}
