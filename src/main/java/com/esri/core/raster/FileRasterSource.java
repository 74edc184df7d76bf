/*
 * Wraps a raster dataset opened in native code from a local file and referenced by a long handle.
 * The constructor checks the path, then opens the file. Every accessor first checks that the
 * handle is nonzero and otherwise returns null, -1 or false, or does nothing. dispose closes the
 * raster and zeroes the handle, which makes later calls no-ops; finalize calls dispose as a
 * backstop. The handle is transient, so a deserialized copy comes back closed.
 */
package com.esri.core.raster;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.PixelType;
import com.esri.core.map.ResamplingProcessType;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A FileRasterSource is a local file system image source.
 */
public class FileRasterSource extends RasterSource {

  /**
   * 0 means no native raster is open.
   */
  private transient long handle;

  private static final long serialVersionUID = 1L;

  public FileRasterSource(String rasterPath) throws IllegalArgumentException,
      FileNotFoundException,
      RuntimeException {

    // Keeps the handle at 0 if a check below throws, so a later dispose through finalize has
    // nothing to close.
    this.handle = 0;

    if (StringUtil.isBlank(rasterPath))
      throw new IllegalArgumentException(
          "File path cannot be null or empty string.");

    File f = new File(rasterPath);
    if (!f.exists()) {
      throw new FileNotFoundException(
          "Could not find file located at: "
              + rasterPath);
    }

    try {
      // The flag passed is whether LocalGDBUtil finds a valid header in the file; any failure is
      // rethrown wrapped in RuntimeException.
      this.handle = nativeCreate(rasterPath, LocalGDBUtil.hasValidHeader(f));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getPath() {
    String path = null;
    if (this.handle != 0) {
      path = nativeGetPath(this.handle);
    }
    return path;
  }

  public String getName() {
    String nam = null;
    if (this.handle != 0) {
      nam = nativeGetName(this.handle);
    }
    return nam;
  }

  public int getBandCount() {
    // -1 marks a closed raster; getHeight and getWidth use the same sentinel.
    int bcnt = -1;
    if (this.handle != 0) {
      bcnt = nativeGetBandCount(this.handle);
    }
    return bcnt;
  }

  public String[] getBandNames() {
    String[] bandNames = null;
    if (this.handle != 0) {
      bandNames = nativeGetBandNames(this.handle);
    }
    return bandNames;
  }

  public String getFormat() {
    String fmt = null;
    if (this.handle != 0) {
      fmt = nativeGetFormat(this.handle);
    }
    return fmt;
  }

  public String getCompression() {
    String compr = null;
    if (this.handle != 0) {
      compr = nativeGetCompressionType(this.handle);
    }
    return compr;
  }

  public PixelType getPixelType() {
    PixelType pt = null;
    if (this.handle != 0) {
      // The native integer code is turned into the enum by PixelType.fromValue.
      pt = PixelType.fromValue(nativeGetPixelType(this.handle));
    }
    return pt;
  }

  public void buildPyramid(int nLevel,
      boolean skipFirstLevel,
      ResamplingProcessType resamplingType,
      String compression) {

    if (this.handle != 0) {
      // resamplingType is dereferenced here, so a null value throws only while the raster is open.
      nativeBuildPyramid(this.handle, nLevel, skipFirstLevel,
          resamplingType.toInt(), compression);
    }

  }

  public boolean computeStatistics(int nSkipFactorX, int nSkipFactorY,
      double[] excludedValues) {

    boolean bRet = false;
    if (this.handle != 0) {
      bRet = nativeComputeStatistics(this.handle,
          nSkipFactorX,
          nSkipFactorY,
          excludedValues);
    }
    return bRet;
  }

  public boolean deleteStatistics() {

    boolean bRet = false;
    if (this.handle != 0) {
      bRet = nativeDeleteStatistics(this.handle);
    }
    return bRet;
  }

  public Envelope getExtent() {

    if (this.handle != 0) {
      double[] ext = nativeGetExtent(this.handle);
      // Only a four-element array becomes an Envelope, with its values passed in the order
      // returned; any other result gives null.
      if (ext != null && ext.length == 4)
        return new Envelope(ext[0],
            ext[1], ext[2], ext[3]);
    }
    return null;
  }

  public int getHeight() {
    int hei = -1;
    if (this.handle != 0) {
      hei = nativeGetHeight(this.handle);
    }
    return hei;
  }

  public int getWidth() {
    int wid = -1;
    if (this.handle != 0) {
      wid = nativeGetWidth(this.handle);
    }
    return wid;
  }

  @Override
  public long getId() {
    // The native handle doubles as the id, so it is 0 once disposed; BlendRenderer writes no
    // elevationSource for an id of 0.
    return this.handle;
  }

  @Override
  public void dispose() {
    if (this.handle != 0) {
      nativeClose(this.handle);
      // Zeroing the handle makes repeated dispose calls, including the one from finalize,
      // harmless.
      this.handle = 0;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }

  public void project(SpatialReference wkSR) {
    // Passes both the numeric id and the text of the spatial reference; nothing happens for a null
    // reference.
    if (this.handle != 0 && wkSR != null) {
      nativeProjectSR(this.handle, wkSR.getID(), wkSR.getText());
    }
  }

  native long nativeCreate(String filePath, boolean isFGDB);

  native void nativeClose(long rasterPtr);

  native void nativeProjectSR(long rasterPtr, int wkid, String wkText);

  native double[] nativeGetExtent(long rasterPtr);

  native int nativeGetHeight(long rasterPtr);

  native String nativeGetName(long rasterPtr);

  native String nativeGetPath(long rasterPtr);

  native int nativeGetPixelType(long rasterPtr);

  native int nativeGetWidth(long rasterPtr);

  native int nativeGetBandCount(long rasterPtr);

  native String nativeGetFormat(long rasterPtr);

  native String nativeGetCompressionType(long rasterPtr);

  native String[] nativeGetBandNames(long rasterPtr);

  native void nativeBuildPyramid(long rasterPtr, int nLevel, boolean skipFirstLevel,
      int resamplingType, String compression);

  native boolean nativeComputeStatistics(long rasterPtr, int nSkipFactorX,
      int nSkipFactorY, double[] excludedValues);

  native boolean nativeDeleteStatistics(long rasterPtr);

}
