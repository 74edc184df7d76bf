package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Class used to distribute colors among UniqueValue Instances based on input pixel values. 
 */
public class ColormapRenderer implements RasterRenderer {

  private static final String COLORMAP_TYPE = "colormap";
  private Colormap colormap;

  /**
   * Constructor.  Use setColormap() to set the Colormap. 
   */
  public ColormapRenderer() {
    super();
  }

  /**
   * Constructor that takes in a Colormap. 
   */
  public ColormapRenderer(Colormap cm) {
    colormap = cm;
  }


  @Override
  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jw = EsriJsonUtils.createGenerator(writer);
    jw.writeStartObject();
    toJson(jw);
    jw.writeEndObject();
    jw.close();
    return writer.toString();
  }

  protected void toJson(JsonGenerator w) throws Exception {
    // The type is written first, as the constant "colormap".
    EsriJsonUtils.writeOptionalString(w, "type", COLORMAP_TYPE);
    // Without a colormap the JSON holds only the type.
    if (colormap != null) {
      // The colormap writes into this same object, so its arrays sit beside "type".
      colormap.toJson(w);
    }
  }

  /**
   * Get the Colormap to render.
   * @return 
   *    Colormap instance.
   */
  public Colormap getColormap() {
    return colormap;
  }

  /**
   * Set the Colormap to render.
   * @param  colormap 
   *    Colormap instance.
   */
  public void setColormap(Colormap colormap) {
    this.colormap = colormap;
  }

}
