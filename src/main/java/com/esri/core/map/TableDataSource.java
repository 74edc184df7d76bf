/*
 * Describes a table within a workspace as a data source and writes it as a flat JSON object
 * holding its type, workspace id, data source name and version.
 */
package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Specifies table data source properties for a layer (table within a
 * workspace).
 */
public class TableDataSource extends DataSource {
	private String workspaceId;
	private String dataSourceName;
	private String version;

	public TableDataSource() {
		super();
		// Fixes the type to table, which toJson emits as the type field.
		setType(DataSourceType.table);
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String id) {
		this.workspaceId = id;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toJson() throws IOException {

		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = EsriJsonUtils.createGenerator(writer);
		// All four fields are written every time in this fixed order, whether or not their values
		// were set.
		jsonGenerator.writeStartObject();

		jsonGenerator.writeFieldName("type");
		jsonGenerator.writeString(getType().toString());

		jsonGenerator.writeFieldName("workspaceId");
		jsonGenerator.writeString(getWorkspaceId());

		jsonGenerator.writeFieldName("dataSourceName");
		jsonGenerator.writeString(getDataSourceName());

		jsonGenerator.writeFieldName("version");
		jsonGenerator.writeString(getVersion());

		jsonGenerator.writeEndObject();
		// Closing flushes buffered output into the writer before its text is returned.
		jsonGenerator.close();

		return writer.toString();
	}

	@Override
	public String toString() {
		return "TableDataSource ["+super.toString()+", id=" + workspaceId
				+ ", dataSourceName=" + dataSourceName + ", version="
				+ version + "]";
	}
	
}
