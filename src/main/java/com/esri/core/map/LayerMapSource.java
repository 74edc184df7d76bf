package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Source that references layer in ArcRest map.
 */
public class LayerMapSource extends LayerSource
{
  /**
   * Defaults to "", so "version" is written as a string. It becomes JSON null only if set to null
   * explicitly.
   */
  private String versionName = "";
  private int layerId;
  
	/**
	 * @param layerId layer id
	 */
	public LayerMapSource(int layerId) {
		// LayerType.toString returns the wire value, so this source's JSON "type" is "mapLayer".
		setType(LayerType.MAPLAYER);
		this.layerId = layerId;
	}



	/**
	 * Gets layer id
	 * @return layer id
	 */
	public int getLayerId() {
		return layerId;
	}

	/**
	 * Sets layer id
	 * @param layerId layer id
	 */
	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	/**
	 * Gets version name. Useful if layer is in versioned server.
	 * @return version name
	 */
  public String getVersionName()
  {
    return versionName;
  }

  /**
   * Sets version name. Set when layer is in versioned server.
   * @param versionName
   */
  public void setVersionName(String versionName)
  {
    this.versionName = versionName;
  }

  @Override
  public String toJson() throws IOException
  {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
		generator.writeStartObject();
			generator.writeStringField("type", getType().toString());
			// "mapLayerId" is the key LayerSource.fromJson reads back into the layer id.
			generator.writeNumberField("mapLayerId", layerId);
			generator.writeStringField("version", versionName);
		generator.writeEndObject();
		generator.close();
		return writer.toString();
  }

  @Override
  public String toString()
  {
    return "LayerMapSource [" + super.toString() + ",layerId=" + layerId + ", versionName=" + versionName + "]";
  }
  
	
	
  
}
