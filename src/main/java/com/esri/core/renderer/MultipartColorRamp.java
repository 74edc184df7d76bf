package com.esri.core.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A color ramp made of algorithmic ramps laid end to end, from the "colorRamps" array.
 */
public class MultipartColorRamp extends ColorRamp {

	private static final String colorRampsKey = "colorRamps";

	private final List<AlgorithmicColorRamp> colorRamps = new ArrayList<AlgorithmicColorRamp>();

	/**
	 * Reads the parts in array order. A missing array leaves the ramp without parts.
	 */
	public MultipartColorRamp(JsonNode jsonNode) {
		super(jsonNode);
		JsonNode parts = jsonNode.get(colorRampsKey);
		// A "colorRamps" value that is not an array is ignored, like a missing one.
		if (parts != null && parts.isArray()) {
			for (JsonNode part : parts) {
				colorRamps.add(new AlgorithmicColorRamp(part));
			}
		}
	}

	@Override
	protected void toJson(JsonGenerator jsonGen) throws IOException, JsonGenerationException, Exception {
		super.toJson(jsonGen);
		jsonGen.writeArrayFieldStart(colorRampsKey);
		// Written in the order they were read, so a read and write round trip keeps the sequence.
		for (AlgorithmicColorRamp part : colorRamps) {
			// Each part writes only its fields, so it is wrapped in its own braces here.
			jsonGen.writeStartObject();
			part.toJson(jsonGen);
			jsonGen.writeEndObject();
		}
		jsonGen.writeEndArray();
	}

	@Override
	public String toString() {
		return "MultipartColorRamp [colorRamps=" + colorRamps + "," + super.toString() + "]";
	}
}
