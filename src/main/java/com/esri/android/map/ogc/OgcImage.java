/*
 * Holds the data for one overlay image: its source URL, geographic envelope and spatial reference,
 * which are fixed at construction. It also holds the pixel size, rotated size and rotated envelope
 * that OgcImageLayer.fetchImage fills in after decoding. Instances serve as keys of the layer's
 * image-to-bitmap map, so equals and hashCode decide which stored bitmap an image finds.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Container for an image to be (optionally) rotated and displayed by the
 * {@link com.esri.android.map.ogc.OgcImageLayer OgcImageLayer}.
 */
class OgcImage
{
  Bitmap bitmap;

  /**
   * Axis-aligned bounds of the envelope after rotation about its centre; it is the unrotated
   * envelope itself when rotation is zero.
   */
  Envelope rotatedEnvelope;

  /**
   * Pixel width of the bitmap actually stored for this image, which is larger than width when the
   * image is rotated.
   */
  int rotatedWidth;

  int rotatedHeight;

  boolean loaded;

  private String url;

  private Envelope envelope;

  private SpatialReference spatialReference;

  /**
   * Rotation in degrees, as passed to Android Matrix rotation; zero means the image is stored
   * unrotated.
   */
  float rotation = 0.0F;

  /**
   * Decoded pixel width, zero until the image has been fetched.
   */
  int width;

  int height;

  public OgcImage(String paramString, Envelope paramEnvelope, SpatialReference paramSpatialReference)
  {
    this.url = paramString;
    this.envelope = paramEnvelope;
    this.spatialReference = paramSpatialReference;
  }

  public String getUrl()
  {
    return this.url;
  }

  public boolean isLoaded()
  {
    return this.loaded;
  }

  public void setLoaded(boolean paramBoolean)
  {
    this.loaded = paramBoolean;
  }

  public void setRotation(float paramFloat)
  {
    this.rotation = paramFloat;
  }

  public Envelope getEnvelope()
  {
    return this.envelope;
  }

  public SpatialReference getSpatialReference()
  {
    return this.spatialReference;
  }

  public int getWidth()
  {
    return this.width;
  }

  public int getHeight()
  {
    return this.height;
  }

  public float getRotation()
  {
    return this.rotation;
  }

  /**
   * Mixes url, rotation bits, spatial reference, width, height and envelope, with 1 standing in
   * for each null reference; changing rotation, width or height after the image is stored as a map
   * key changes this value.
   */
  @Override
public int hashCode() {
    int i;
    if (url == null) {
      i = 1;
    } else {
      i = url.hashCode();
    }
    i += 31;
    int rotationBits = Float.floatToIntBits(rotation);
    return ((((spatialReference == null ? 1 : spatialReference.hashCode()) + 31 * (i * 31 + (rotationBits ^ rotationBits >> 32))) * 31 + width)
        * 31 + height) * 31 + (envelope != null ? envelope.hashCode() : 1);
  }

  /**
   * Compares spatial reference, rotation by bit pattern (so 0.0F and -0.0F differ), url, width and
   * height.
   */
  @Override
public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    OgcImage other = (OgcImage) obj;
    if (spatialReference == null) {
      if (other.spatialReference != null) {
        return false;
      }
    } else if (!spatialReference.equals(other.spatialReference)) {
      return false;
    }
    if (Float.floatToIntBits(rotation) != Float.floatToIntBits(other.rotation)) {
      return false;
    }
    if (url == null) {
      if (other.url != null) {
        return false;
      }
    } else if (!url.equals(other.url)) {
      return false;
    }
    if (width != other.width) {
      return false;
    }
    if (height != other.height) {
      return false;
    }
    return true;
  }

}
