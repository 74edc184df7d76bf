package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Defines a raster data source.
 */
public class RasterDataSource extends DataSource {

	private String workspaceId;
	private String dataSourceName;

	/**
	 * Creates a RasterDataSource.
	 */
	public RasterDataSource() {
		super();
		// The type is fixed here so that toJson always writes the raster type.
		setType(DataSourceType.raster);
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
	 * Sets a valid workspace id.
	 * 
	 * @param workspaceId
	 *            workspace id.
	 */

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	/**
	 * Returns the data source name.
	 * 
	 * @return Returns the data source name.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Set the data source name.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	@Override
	public String toJson() throws IOException {

		StringWriter wr = new StringWriter();
		JsonGenerator writer = EsriJsonUtils.createGenerator(wr);

		writer.writeStartObject();
		writer.writeFieldName("type");
		writer.writeString(getType().toString());
		writer.writeFieldName("workspaceId");
		// Both values are written as plain strings, with no check for null or empty.
		writer.writeString(this.getWorkspaceId());
		writer.writeFieldName("dataSourceName");
		writer.writeString(this.getDataSourceName());
		writer.writeEndObject();
		writer.close();
		return wr.toString();
	}

}
