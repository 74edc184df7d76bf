/*
 * Holds the options of a related records query and builds the request parameters that
 * RelationshipQueryExecutor sends; toJson reuses QueryParams.toJson on the same map. validate asks
 * for source ids and a relationship id, while generateRequestParams sends whatever is set.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a layer's "/queryRelatedRecords" request.
 */
public class RelatedQueryParams extends TaskInput {
	private static final long serialVersionUID = 1L;

	long[] objectIds;
	/**
	 * -1 marks no relationship chosen; validate rejects it, but generateRequestParams still sends
	 * it as "-1".
	 */
	int relationshipId = -1;
	String[] outFields;
	/**
	 * True by default and always sent, as in QueryParams.
	 */
	boolean returnGeometry = true;
	String definitionExpression;
	/**
	 * Sent only when above zero.
	 */
	double maxAllowableOffset;
	SpatialReference outSR;
	boolean returnZ;
	boolean returnM;
	String geodatabaseVersion;

	public RelatedQueryParams() {
	}

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public SpatialReference getOutSpatialReference() {
		return outSR;
	}

	public void setOutSpatialReference(SpatialReference outSR) {
		this.outSR = outSR;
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

	/**
	 * Valid with at least one source object id and a relationship id.
	 */
	@Override
	public boolean validate() {
		// Ids {5} with relationship 0 pass; an empty id array or relationship -1 fails.
		return objectIds != null && objectIds.length > 0 && relationshipId >= 0;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (objectIds != null) {
			// Checked only for null, so an empty array still adds an objectIds entry holding no
			// ids.
			map.put("objectIds", QueryParams.joinIds(objectIds));
		}
		// Sent even while it is still the default -1; only validate rejects that case.
		map.put("relationshipId", Integer.toString(relationshipId));
		if (outFields != null && outFields.length > 0) {
			map.put("outFields", EsriJsonUtils.joinStringArray(outFields));
		}
		if (definitionExpression != null) {
			map.put("definitionExpression", definitionExpression);
		}
		// Always sent; the options after it appear only when set, and in this order.
		map.put("returnGeometry", Boolean.toString(returnGeometry));
		if (maxAllowableOffset > 0) {
			map.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		}
		if (outSR != null) {
			map.put("outSR", EsriJsonUtils.spatialReferenceToJson(outSR));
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
	 * The request parameters as one JSON object; the out spatial reference is written as JSON.
	 */
	public String toJson() {
		try {
			// Only outSR is embedded as JSON; objectIds, relationshipId and the rest become JSON
			// strings, e.g. "relationshipId":"2".
			return QueryParams.toJson(generateRequestParams(), "outSR");
		} catch (Exception e) {
			// Not expected
			e.printStackTrace();
			return null;
		}
	}
}
