/*
 * Draws a set of separately fetched images as one dynamic map layer. addImage sets up the layer
 * from the first image's spatial reference and envelope, then fetches each image with a URL on the
 * pool executor. fetchImage decodes the bytes, pre-rotates the pixels and envelope when needed,
 * and stores the bitmap in imageBitmaps keyed by its OgcImage. getImage clears a layer-sized
 * bitmap taken from the static imageCache, draws every stored bitmap that overlaps the requested
 * envelope, and returns the result as PNG bytes. The fetch threads and the draw call share
 * imageBitmaps, and every instance of this layer shares imageCache.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceFetcher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class OgcImageLayer extends DynamicLayer
{
  /**
   * Shared by every OgcImageLayer: layers of the same width and height draw into the same bitmap,
   * so it is only touched while holding this map's lock.
   */
  static final Map<String, Bitmap> imageCache = new HashMap();

  /**
   * Set only after initialisation succeeds, so a failed first attempt is retried by the next
   * addImage.
   */
  private boolean initialized = false;

  List<OgcImage> images = null;

  /**
   * LinkedHashMap keeps insertion order, and inserts happen when fetches finish, so
   * later-finishing images are drawn on top regardless of addImage order.
   */
  final Map<OgcImage, Bitmap> imageBitmaps = Collections.synchronizedMap(new LinkedHashMap());

  Bitmap currentBitmap = null;

  public OgcImageLayer()
  {
    // No service URL: all content arrives through addImage.
    super(null);
  }

  @Override
  protected void setUrl(String paramString)
  {
  }

  /**
   * Only the first successful call configures spatial reference, full extent and supported
   * references; later images are assumed to share them. Images with a null URL are never fetched
   * or drawn.
   */
  public void addImage(final OgcImage image)
  {
    if (!this.initialized)
    {
      try
      {
        setDefaultSpatialReference(image.getSpatialReference());
        setFullExtent(image.getEnvelope());
        this.supportedSRs = new SpatialReference[] { image.getSpatialReference() };
        initLayer();
        this.initialized = true;
      }
      catch (Exception localException)
      {
        Log.w("ArcGIS","Fails to initialize image layer!");
      }
    }
    if (image.getUrl() != null)
    {
      if (this.images == null)
        this.images = new ArrayList();
      this.images.add(image);
      // The image becomes drawable only when fetchImage finishes and puts its bitmap into
      // imageBitmaps.
      getPoolExecutor().submit(new Runnable()
      {
       @Override
       public void run()
        {
          fetchImage(image);
        }
      });
    }
  }

  /**
   * Any failure in download, decode or rotation is logged and the image is simply left out of
   * imageBitmaps.
   */
  void fetchImage(OgcImage paramOgcImage)
  {
    try
    {
      byte[] arrayOfByte = ServiceFetcher.fetchBytes(paramOgcImage.getUrl(), null);
      Bitmap localObject1 = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
      if (localObject1 != null)
      {
        paramOgcImage.height = localObject1.getHeight();
        paramOgcImage.width = localObject1.getWidth();
        if (paramOgcImage.getRotation() != 0.0F)
        {
          // draw the image rotated into a bitmap large enough to hold it, and rotate its envelope to match
          Matrix localMatrix = new Matrix();
          // Pixels are rotated by the negated angle, while the envelope at 248 is rotated by the
          // positive angle. mapRect then gives the bounding box of the rotated image; for example,
          // a 100x50 image at 90 degrees yields a 50x100 box.
          localMatrix.setRotate(-paramOgcImage.getRotation(), 0.5F * paramOgcImage.getWidth(), 0.5F * paramOgcImage.getHeight());
          RectF localRectF = new RectF(0.0F, 0.0F, paramOgcImage.getWidth(), paramOgcImage.getHeight());
          localMatrix.mapRect(localRectF);
          paramOgcImage.rotatedWidth = Math.round(localRectF.width());
          paramOgcImage.rotatedHeight = Math.round(localRectF.height());
          Bitmap localBitmap = Bitmap.createBitmap(paramOgcImage.rotatedWidth, paramOgcImage.rotatedHeight, Bitmap.Config.ARGB_8888);
          Canvas localCanvas = new Canvas(localBitmap);
          localMatrix.reset();
          // The translation moves the rotated bounding box so its corner sits at the origin;
          // preRotate makes the rotation apply before that shift.
          localMatrix.setTranslate(-localRectF.left, -localRectF.top);
          localMatrix.preRotate(-paramOgcImage.getRotation(), 0.5F * paramOgcImage.getWidth(), 0.5F * paramOgcImage.getHeight());
          localCanvas.drawBitmap(localObject1, localMatrix, null);
          Envelope localEnvelope1 = paramOgcImage.getEnvelope();
          // RectF top holds ymin and bottom holds ymax here; mapRect returns a sorted rectangle,
          // so 250 reads left, top, right, bottom back as xmin, ymin, xmax, ymax. Coordinates pass
          // through float and lose precision.
          RectF localRectF2 = new RectF((float)localEnvelope1.getXMin(), (float)localEnvelope1.getYMin(), (float)localEnvelope1.getXMax(), (float)localEnvelope1.getYMax());
          localMatrix.reset();
          localMatrix.setRotate(paramOgcImage.getRotation(), (float)localEnvelope1.getCenterX(), (float)localEnvelope1.getCenterY());
          localMatrix.mapRect(localRectF2);
          paramOgcImage.rotatedEnvelope = new Envelope(localRectF2.left, localRectF2.top, localRectF2.right, localRectF2.bottom);
          this.imageBitmaps.put(paramOgcImage, localBitmap);
          // The decoded source is released because only the rotated copy is kept.
          localObject1.recycle();
        }
        else
        {
          paramOgcImage.rotatedWidth = paramOgcImage.width;
          paramOgcImage.rotatedHeight = paramOgcImage.height;
          paramOgcImage.rotatedEnvelope = paramOgcImage.getEnvelope();
          this.imageBitmaps.put(paramOgcImage, localObject1);
        }
      }
      else
      {
        throw new Exception("the image data could not be decoded.");
      }
    }
    catch (Exception localException)
    {
    	Log.w("ArcGIS","Fails to fetch the image!",localException);
    }
  }

  /**
   * Returns null, not an empty array, when nothing has loaded; the array is a snapshot of the
   * keys.
   */
  public OgcImage[] getLoadedImages()
  {
    if ((this.imageBitmaps != null) && (this.imageBitmaps.size() > 0))
      return this.imageBitmaps.keySet().toArray(new OgcImage[0]);
    return null;
  }

  /**
   * Drops the stored bitmaps without recycling them; the images list is left unchanged.
   */
  public void clearImages()
  {
    this.imageBitmaps.clear();
  }

  public void removeImage(OgcImage paramOgcImage)
  {
    this.imageBitmaps.remove(paramOgcImage);
  }

  /**
   * Returns null whenever the calling thread is found interrupted; Thread.interrupted also clears
   * the flag. It also returns null if PNG compression fails.
   */
  @Override
  protected byte[] getImage(int width, int height, Envelope env)
    throws Exception
  {
    byte[] arrayOfByte = null;
    if (this.imageBitmaps != null)
    {
      // one shared bitmap per layer size
      String str = "" + getWidth() + getHeight();
      if (Thread.interrupted())
        return null;
      Canvas localCanvas;
       Bitmap localBitmap1;

      // Locking the cache keeps two layers of the same size from both creating a bitmap for one
      // key.
      synchronized (imageCache)
      {
        if (Thread.interrupted())
          return null;
        localBitmap1 = imageCache.get(str);
        if (localBitmap1 == null)
        {
          this.currentBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
          imageCache.put(str, this.currentBitmap);
        }
        else
        {
          this.currentBitmap = localBitmap1;
        }
        localCanvas = new Canvas(this.currentBitmap);
      }
      // The bitmap may be shared with other layers of the same size, so clearing, drawing and
      // compressing all happen under its lock.
      synchronized (this.currentBitmap)
      {
        if (Thread.interrupted())
          return null;
        localCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Iterating a synchronized map needs its lock held, or a concurrent put from fetchImage
        // could break the iteration.
        synchronized (this.imageBitmaps)
        {
          Iterator<Map.Entry<OgcImage, Bitmap>> localIterator = this.imageBitmaps.entrySet().iterator();
          while (localIterator.hasNext())
          {
            Map.Entry<OgcImage, Bitmap> localEntry = localIterator.next();
            OgcImage localImage = localEntry.getKey();
            Bitmap localBitmap2 = localEntry.getValue();
            // Images whose spatial reference differs from the layer's current one are skipped, not
            // reprojected.
            if (localImage.getSpatialReference().getLatestID() != getSpatialReference().getLatestID())
              continue;
            Envelope localEnvelope1 = localImage.rotatedEnvelope;
            // The copy is intersected in place, leaving the image's stored rotatedEnvelope intact.
            Envelope localEnvelope2 = localEnvelope1.copy();
            if (!localEnvelope2.intersect(env))
              continue;
            // Source rectangle uses the stored bitmap's pixel size against the full rotated
            // envelope; the destination at 340 uses the requested width and height against the
            // requested envelope.
            Rect localRect2 = computeSourceRect(localEnvelope2, localEnvelope1, localBitmap2.getWidth(), localBitmap2.getHeight());
            Rect localRect3 = computeSourceRect(localEnvelope2, env, width, height);
            localCanvas.drawBitmap(localBitmap2, localRect2, localRect3, null);
          }
        }
        if (Thread.interrupted())
          return null;
        ByteArrayOutputStream localStream = new ByteArrayOutputStream();
        // For PNG the quality argument has no effect, since PNG is lossless.
        if (this.currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, localStream))
        {
          arrayOfByte = localStream.toByteArray();
          localStream.close();
        }
      }
    }
    return arrayOfByte;
  }

  /**
   * Maps sub-envelope env0 of env1 onto pixel bounds of a width by height image, flipping y
   * because pixel rows grow downward. For env1 = x 0..100, y 0..100, a 200x200 image and env0 = x
   * 25..50, y 50..100, this gives left 50, right 100, top 0, bottom 200 - 100 = 100.
   */
  private Rect computeSourceRect(Envelope env0, Envelope env1, int width, int height)
  {
    int i = (int)Math.round((env0.getXMin() - env1.getXMin()) / env1.getWidth() * width);
    int j = (int)Math.round((env0.getXMax() - env1.getXMin()) / env1.getWidth() * width);
    int k = (int)Math.round((env1.getYMax() - env0.getYMax()) / env1.getHeight() * height);
    int m = height - (int)Math.round((env0.getYMin() - env1.getYMin()) / env1.getHeight() * height);
    return new Rect(i, k, j, m);
  }
}
