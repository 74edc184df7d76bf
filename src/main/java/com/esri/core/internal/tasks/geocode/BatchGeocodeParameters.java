package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Input of a batch geocode: one map of address fields per address. Each is sent as a record
 * whose OBJECTID is its position, counted from 1, which the results name as ResultID.
 */
public class BatchGeocodeParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	public List<Map<String, String>> addresses;

	public SpatialReference outSpatialReference;

	@Override
	public boolean validate() {
		// generateRequestParams iterates addresses without a null check, so it relies on this
		// check passing first.
		return addresses != null && !addresses.isEmpty();
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
		gen.writeStartObject();
		gen.writeArrayFieldStart("records");
		// Positions count from 1. For example, three addresses are sent with OBJECTID 1, 2 and 3,
		// which the results return as ResultID.
		int id = 1;
		for (Map<String, String> address : addresses) {
			gen.writeStartObject();
			gen.writeObjectFieldStart("attributes");
			gen.writeNumberField("OBJECTID", id++);
			// Written after OBJECTID, so an address map that has its own "OBJECTID" key writes
			// that field a second time.
			for (Map.Entry<String, String> field : address.entrySet())
				gen.writeStringField(field.getKey(), field.getValue());
			gen.writeEndObject();
			gen.writeEndObject();
		}
		gen.writeEndArray();
		gen.writeEndObject();
		gen.close();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("addresses", writer.toString());
		if (outSpatialReference != null)
			params.put("outSR", outSpatialReference.toJson());
		return params;
	}
}
