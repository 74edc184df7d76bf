package com.esri.core.renderer;

/**
 * Interface for rendering rasters.
 */
public interface RasterRenderer {

  /**
   * Generates json.
   * 
   * @return JSON instance.
   * @throws Exception
   */
  String toJson() throws Exception;
}
