package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Defines a layer from a source other than an ArcRest Layer
 */
public class LayerDataSource extends LayerSource
{
  DataSource dataSource;
  
  /**
   * Constructs an empty layer from source
   */
  public LayerDataSource()
  {
    // The type is fixed at construction, so the JSON "type" is always this layer type's string.
    setType(LayerType.DATALAYER);
  }

  /**
   * Gets underlying data source
   * @return {@link DataSource}
   */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Sets data source
	 * @param dataSource {@link DataSource}
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}


  /**
   * Renders object in JSON fromat
   */
  @Override
  public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
		generator.writeStartObject();
			generator.writeFieldName("type");
			generator.writeString(getType().toString());
			generator.writeFieldName("dataSource");
		  // dataSource must be set before calling. Its JSON is copied in raw, without escaping.
		  generator.writeRawValue(getDataSource().toJson());
		 generator.writeEndObject();
		generator.close();
		return writer.toString();
  }

  @Override
  public String toString()
  {
    // Shows only the data source, not the type.
    return "dataSource=" + dataSource; 
  }
  
}
