package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Defines a query table data source.
 */
public class QueryTableDataSource extends DataSource {

	private String workspaceId;
	private String query;
	private String oidFields;
	private Geometry.Type geometryType;
	private SpatialReference spatialReference;

	/**
	 * Creates a new Query table data source.
	 */
	public QueryTableDataSource() {
		super();
		// The type is fixed here so that the "type" field in toJson always names a query table.
		setType(DataSourceType.queryTable);
	}

	/**
	 * Returns a valid workspace id.
	 * 
	 * @return workspace id
	 */
	public String getWorkspaceId() {
		return workspaceId;
	}

	/**
	 * Sets a valid workspace id
	 * 
	 * @param workspaceId
	 *            workspace id
	 */
	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	/**
	 * Returns a SQL query string
	 * 
	 * @return a SQL query string
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets a SQL query string. For example, suppose a workspace has a table
	 * named polygon with fields named REVENUE and POP1999, the following SQL to
	 * a Query Table layer:
	 * 
	 * <pre>
	 * SELECT POLYGON.SHAPE, POLYGON.REVENUE, POLYGON.POP1999 FROM POLYGON
	 * </pre>
	 * 
	 * @param query
	 *            a SQL query string
	 */
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Returns the object id fields.
	 * 
	 * @return Object ids fields
	 */
	public String getOidFields() {
		return oidFields;
	}

	/**
	 * Set Object fields
	 * 
	 * @param oidFields
	 *            object ids fields
	 */
	public void setOidFields(String oidFields) {
		this.oidFields = oidFields;
	}

	/**
	 * Returns The type of geometry
	 * 
	 * @return a Geometry type
	 */
	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter wr = new StringWriter();
		JsonGenerator writer = EsriJsonUtils.createGenerator(wr);
		writer.writeStartObject();
		writer.writeFieldName("type");
		writer.writeString(getType().toString());
		// Every field is written even when it is null.
		writer.writeStringField("workspaceId", getWorkspaceId());
		writer.writeStringField("query", query);
		writer.writeStringField("oidFields", oidFields);
		writer.writeStringField("geometryType",
				EsriJsonUtils.geometryTypeToString(geometryType));
		// The spatial reference goes out as a string holding JSON text, not as a nested object.
		writer.writeStringField("spatialReference",
				EsriJsonUtils.spatialReferenceToJson(spatialReference));
		writer.writeEndObject();
		writer.close();
		return wr.toString();
	}

	@Override
	public String toString() {
		StringBuilder build = new StringBuilder();
		build.append("QueryTableDataSource [");
		build.append(super.toString());
		// The "id" label shows workspaceId.
		build.append(",id=");
		build.append(workspaceId);
		build.append(", query=");
		build.append(query);
		build.append(", oidFields=");
		build.append(oidFields);
		build.append(", geometryType=");
		build.append(geometryType);
		build.append(", spatialRef=");
		build.append(spatialReference);
		build.append("]");

		return build.toString();
	}

}
