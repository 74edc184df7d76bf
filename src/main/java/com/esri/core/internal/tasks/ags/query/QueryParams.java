/*
 * Holds every option of a layer query and turns it into request parameters: generateRequestParams
 * builds an ordered map of only the options that were set, which the query executors send and
 * toJson writes as one JSON object. Callers may hand in either of two OutStatistics or sort order
 * types; these are kept untyped and only told apart when the request is built. joinIds and the
 * static toJson are shared with the related records parameters.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.JsonGenerator;

/**
 * The parameters of a layer's "/query" request. Both public wrappers (tasks.query.QueryParameters
 * and tasks.ags.query.Query) keep their state here; each hands in its own OutStatistics and sort
 * order types, which are kept as given and read back by the same wrapper.
 */
public class QueryParams extends TaskInput {
	private static final long serialVersionUID = 1L;

	/**
	 * Request values that are JSON themselves; toJson writes them raw, not as strings.
	 */
	private static final String[] JSON_VALUES = { "geometry", "inSR", "outSR", "outStatistics" };

	String where;
	String text;
	Geometry geometry;
	SpatialReference inSR;
	SpatialReference outSR;
	/**
	 * Unlike the other fields, these two have non-empty defaults, INTERSECTS and true. spatialRel
	 * is sent only when a geometry is set, and returnGeometry is sent in every request, so it must
	 * be set to false to leave geometries out.
	 */
	SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	boolean returnGeometry = true;
	String[] outFields;
	long[] objectIds;
	boolean returnIdsOnly;
	/**
	 * Zero, the default, means the value is not sent; only values above zero reach the request,
	 * and maxFeatures goes out as resultRecordCount.
	 */
	double maxAllowableOffset;
	int maxFeatures;
	TimeExtent timeExtent;
	/**
	 * The map's iteration order becomes the order of the sort fields sent; a LinkedHashMap keeps
	 * the caller's order.
	 */
	Map<String, ?> orderByFields;
	String[] groupByFieldsForStatistics;
	/**
	 * Either tasks.query.OutStatistics[] or tasks.ags.query.OutStatistics[], as set.
	 */
	Object[] outStatistics;
	boolean returnZ;
	boolean returnM;
	String geodatabaseVersion;
	/**
	 * A layer made on the fly is queried under "/dynamicLayer/query"; nothing here makes one.
	 */
	boolean dynamicLayer;

	public QueryParams() {
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public SpatialReference getInSpatialReference() {
		return inSR;
	}

	public void setInSpatialReference(SpatialReference inSR) {
		this.inSR = inSR;
	}

	public SpatialReference getOutSpatialReference() {
		return outSR;
	}

	public void setOutSpatialReference(SpatialReference outSR) {
		this.outSR = outSR;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public boolean isReturnIdsOnly() {
		return returnIdsOnly;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public int getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(int maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	/**
	 * Returns the map as set, typed by the caller (the wrapper that set it).
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getOrderByFields() {
		return (Map<String, T>) orderByFields;
	}

	/**
	 * Takes field names mapped to either sort order type; each value's name (ASC or DESC) is sent.
	 */
	public void setOrderByFields(Map<String, ?> orderByFields) {
		this.orderByFields = orderByFields;
	}

	public String[] getGroupByFieldsForStatistics() {
		return groupByFieldsForStatistics;
	}

	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		this.groupByFieldsForStatistics = groupByFieldsForStatistics;
	}

	/**
	 * Returns the array as set, typed by the caller (the wrapper that set it).
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOutStatistics() {
		return (T) outStatistics;
	}

	public void setOutStatistics(com.esri.core.tasks.query.OutStatistics[] outStatistics) {
		// The array is stored as given, not copied; each element's type is checked only when the
		// request is built.
		this.outStatistics = outStatistics;
	}

	public void setOutStatistics(com.esri.core.tasks.ags.query.OutStatistics[] outStatistics) {
		this.outStatistics = outStatistics;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public boolean isReturnM() {
		return returnM;
	}

	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}

	public String getGeodatabaseVersion() {
		return geodatabaseVersion;
	}

	public void setGeodatabaseVersion(String geodatabaseVersion) {
		this.geodatabaseVersion = geodatabaseVersion;
	}

	public boolean isDynamicLayer() {
		return dynamicLayer;
	}

	@Override
	public boolean validate() {
		// Any combination is accepted, even no options at all, which sends only returnGeometry.
		return true;
	}

	/**
	 * Builds the "/query" parameters; unset values are left out and the service's defaults apply.
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (where != null) {
			map.put("where", where);
		}
		if (text != null) {
			map.put("text", text);
		}
		if (geometry != null) {
			// The geometry JSON is written with inSR, which may be null, and geometryType follows
			// from the geometry's own type. Because spatialRel is added only here, a relation set
			// without a geometry is never sent.
			map.put("geometry", GeometryEngine.geometryToJson(inSR, geometry));
			map.put("geometryType", EsriJsonUtils.geometryTypeToString(geometry.getType()));
			if (spatialRelationship != null) {
				map.put("spatialRel", spatialRelationship.toString());
			}
		}
		if (inSR != null) {
			map.put("inSR", EsriJsonUtils.spatialReferenceToJson(inSR));
		}
		if (outSR != null) {
			map.put("outSR", EsriJsonUtils.spatialReferenceToJson(outSR));
		}
		// An empty array counts as unset; ids {3, 7, 9} go out as "3,7,9".
		if (objectIds != null && objectIds.length > 0) {
			map.put("objectIds", joinIds(objectIds));
		}
		if (outFields != null && outFields.length > 0) {
			map.put("outFields", EsriJsonUtils.joinStringArray(outFields));
		}
		// Always present, unlike the flags below, which are sent only when true.
		map.put("returnGeometry", Boolean.toString(returnGeometry));
		if (returnIdsOnly) {
			map.put("returnIdsOnly", "true");
		}
		if (maxAllowableOffset > 0) {
			map.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		}
		if (maxFeatures > 0) {
			map.put("resultRecordCount", Integer.toString(maxFeatures));
		}
		if (timeExtent != null) {
			map.put("time", timeExtent.toString());
		}
		if (orderByFields != null && !orderByFields.isEmpty()) {
			// Builds one comma-separated list of field and order pairs from each value's string
			// form; a null value sends the bare field name. Example: {POP -> DESC, NAME -> null}
			// gives "POP DESC,NAME".
			StringBuilder order = new StringBuilder();
			for (Map.Entry<String, ?> entry : orderByFields.entrySet()) {
				order.append(order.length() > 0 ? "," : "").append(entry.getKey());
				if (entry.getValue() != null) {
					order.append(' ').append(entry.getValue());
				}
			}
			map.put("orderByFields", order.toString());
		}
		if (groupByFieldsForStatistics != null && groupByFieldsForStatistics.length > 0) {
			map.put("groupByFieldsForStatistics", EsriJsonUtils.joinStringArray(groupByFieldsForStatistics));
		}
		if (outStatistics != null && outStatistics.length > 0) {
			// The buffer starts as "[", so length() > 1 means an object was already written.
			// Statistics whose toJson is null are skipped, and if all are, "[]" is sent. Every
			// element must be one of the two OutStatistics types, or the cast fails.
			StringBuilder stats = new StringBuilder("[");
			for (Object s : outStatistics) {
				String json = s instanceof com.esri.core.tasks.query.OutStatistics ? ((com.esri.core.tasks.query.OutStatistics) s)
						.toJson() : ((com.esri.core.tasks.ags.query.OutStatistics) s).toJson();
				if (json != null) {
					stats.append(stats.length() > 1 ? "," : "").append(json);
				}
			}
			map.put("outStatistics", stats.append(']').toString());
		}
		if (returnZ) {
			map.put("returnZ", "true");
		}
		if (returnM) {
			map.put("returnM", "true");
		}
		if (geodatabaseVersion != null) {
			map.put("gdbVersion", geodatabaseVersion);
		}
		return map;
	}

	/**
	 * The request parameters as one JSON object, for queries run without a service.
	 */
	public String toJson() {
		// Any failure is printed and turned into null, so callers get null rather than an
		// exception.
		try {
			return toJson(generateRequestParams(), JSON_VALUES);
		} catch (Exception e) {
			// Not expected
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes request parameters as one JSON object: the named ones raw (they are JSON), the rest as
	 * strings.
	 */
	static String toJson(Map<String, String> params, String... jsonValues) throws Exception {
		StringWriter s = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(s);
		gen.writeStartObject();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			gen.writeFieldName(entry.getKey());
			// Values named in jsonValues are already JSON text and go in unquoted; every other
			// value, booleans and numbers included, is written as a JSON string, e.g.
			// {"where":"1=1","returnGeometry":"true","outSR":{...}}.
			if (Arrays.asList(jsonValues).contains(entry.getKey())) {
				gen.writeRawValue(entry.getValue());
			} else {
				gen.writeString(entry.getValue());
			}
		}
		gen.writeEndObject();
		// Closing the generator flushes its buffered output into the StringWriter before it is
		// read.
		gen.close();
		return s.toString();
	}

	/**
	 * Joins with commas and no spaces: {3, 7} gives "3,7".
	 */
	static String joinIds(long[] ids) {
		StringBuilder joined = new StringBuilder();
		for (long id : ids) {
			joined.append(joined.length() > 0 ? "," : "").append(id);
		}
		return joined.toString();
	}

	@Override
	public int hashCode() {
		// Hashes a subset of what equals compares (all but maxAllowableOffset), so equal instances
		// always hash alike.
		return Objects.hash(where, text, geometry, spatialRelationship, inSR, outSR, returnGeometry,
				Arrays.hashCode(outFields), Arrays.hashCode(objectIds), returnIdsOnly, timeExtent);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so a FeatureQueryParams never equals a plain
		// QueryParams holding the same values.
		if (obj == null || getClass() != obj.getClass())
			return false;
		QueryParams other = (QueryParams) obj;
		// Instances that differ only in maxFeatures, sort order, statistics, group-by fields, Z or
		// M flags, geodatabase version or dynamicLayer compare equal.
		return Objects.equals(where, other.where) && Objects.equals(text, other.text)
				&& Objects.equals(geometry, other.geometry) && spatialRelationship == other.spatialRelationship
				&& Objects.equals(inSR, other.inSR) && Objects.equals(outSR, other.outSR)
				&& returnGeometry == other.returnGeometry && Arrays.equals(outFields, other.outFields)
				&& Arrays.equals(objectIds, other.objectIds) && returnIdsOnly == other.returnIdsOnly
				&& maxAllowableOffset == other.maxAllowableOffset && Objects.equals(timeExtent, other.timeExtent);
	}
}
