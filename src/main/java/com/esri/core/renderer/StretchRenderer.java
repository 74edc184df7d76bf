package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * The StretchRenderer class is used for specifying the stretch filter to stretch
 * the shades/colors of a raster image based on the actual pixel values of the
 * image in order to enhance the visual appearance of the image. StretchType
 * provides several different stretch parameterizations.
 * 
 * @see StretchRenderer#setStretchParameters(StretchParameters)
 * @see StretchParameters
 */
public class StretchRenderer implements RasterRenderer {

  private static final long serialVersion = 1L;
  private static final String TYPE = "stretch";
  private StretchParameters stretchParameters;

  public StretchRenderer() {

  }

  /**
   * Sets the stretch parameters for the renderer.
   * 
   * @param stretchParameters
   *          The stretch parameters.
   */
  public void setStretchParameters(StretchParameters stretchParameters) {
    this.stretchParameters = stretchParameters;
  }

  /**
   * Gets the current stretch parameters.
   * 
   * @return The stretch parameters.
   */
  public StretchParameters getStretchParameters() {
    return stretchParameters;
  }

  @Override
  public String toJson() throws Exception {
    // Produces a complete JSON object; the generator overload writes only the fields.
    StringWriter writer = new StringWriter();
    JsonGenerator g = EsriJsonUtils.createGenerator(writer);
    g.writeStartObject();
    toJson(g);
    g.writeEndObject();
    g.close();
    return writer.toString();
  }

  protected void toJson(JsonGenerator g) throws Exception {
    // The type comes first, and the stretch parameter keys follow at the same level rather than
    // under a nested key.
    EsriJsonUtils.writeOptionalString(g, "type", TYPE);
    // Without parameters, only the type is written.
    if (stretchParameters != null)
      stretchParameters.toJson(g);
  }

}
