package com.esri.core.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <p>
 * The SPictureMarkerSymbol is used to render Point geometries and Multipoint geometries. The geometries are
 * represented on the map by the image specified by SPictureMarkerSymbol.url.
 * </p>
 * 
 * <p>
 * By default, the size of the symbol is determined from the size of the specified image. Optionally the height
 * and width properties can be set to change the rendered size of the image.
 * </p>
 * 
 */
public class PictureMarkerSymbol extends MarkerSymbol {
  /**
   * Type of symbol representation.
   */
  public static final String TYPE = "esriPMS";

	private static final long serialVersionUID = 1L;

	String url;

	/**
	 * halfWidth and halfHeight hold half the rendered size. Zero means "not yet known", and in
	 * that case updateSize derives the value from the drawable.
	 */
	float halfWidth = 0;
	float halfHeight = 0;

	/**
	 * Transient, so a deserialized symbol has a null drawable until fetchDrawable loads it again.
	 */
	transient Drawable drawable;

	/**
	 * Constructs an empty PictureMarkerSymbol.
	 */
	public PictureMarkerSymbol() {
		super();
		url = null;
		drawable = null;
	}

	/**
	 * Constructs PictureMarkerSymbol from Drawable object.
	 * 
	 * @param context
	 *          is a context.
	 * @param drawable
	 *          is a drawable.
	 */
	public PictureMarkerSymbol(Context context, Drawable drawable) {
		super();
		url = null;
		this.drawable = drawable;
		updateSize(context);
	}

	/**
	 * Constructs PictureMarkerSymbol from Drawable object, assuming the image has a density of 160 dpi. We
	 * recommend to use {@link #PictureMarkerSymbol(Context, Drawable)} as the Drawable object may have a
	 * different density than the resolution of the device. SPictureMarkerSymbol.getWidth()and
	 * PictureMarkerSymbol.getHeight()do not return desired values in that case.
	 */
	public PictureMarkerSymbol(Drawable drawable) {
		super();
		url = null;
		this.drawable = drawable;
		updateSize(null);
	}

	/**
	 * Constructs a deep copy of PictureMarkerSymbol.
	 * 
	 */
	public PictureMarkerSymbol(PictureMarkerSymbol other) {
		super(other);

		url = other.getUrl();
		// The copy shares the source's drawable object and takes its halfWidth and halfHeight.
		halfWidth = other.halfWidth;
		halfHeight = other.halfHeight;
		drawable = other.getDrawable();
		updateSize(null);
	}

	/**
	 * Constructs PictureMarkerSymbol from an image. The image is retrieved from the specified url. In most
	 * cases it is preferable to use the {@link #fetchDrawable(CallbackListener)} instead.
	 * 
	 * @deprecated use {@link #setUrl(String)} and {@link #fetchDrawable(CallbackListener)} instead.
	 * @throws IOException
	 *           if an error occurs retrieving the image.
	 */
	@Deprecated
	public PictureMarkerSymbol(String _url) throws IOException {
		super();

		this.url = _url;
		loadDrawable(url);
	}

	/**
	 * Constructs a PictureMarkerSymbol from json representation defined by SPictureMarkerSymbol.
	 * 
	 * @throws Exception
	 *           if an error occurs reading the json or decoding the embedded image data.
	 * 
	 */
	public PictureMarkerSymbol(JsonNode content) throws Exception {
		super(content);

		// Halves are derived from the size the base constructor read from JSON. updateSize is not
		// called here, so a decoded drawable keeps whatever bounds it was created with.
		halfWidth = width / 2;
		halfHeight = height / 2;

		url = EsriJsonUtils.getString(content, "url");
		byte[] b64data = EsriJsonUtils.getBytes(content, "imageData");
		if (b64data != null) {
			// imageData holds Base64 text, which is decoded to raw image bytes before building the
			// drawable.
			byte[] data = Base64.decode(b64data, Base64.DEFAULT);
			// createFromStream takes a source name. Without a url, a name made unique by nanoTime
			// is used.
			String sourcePath = url == null ? "PMS" + System.nanoTime() : url;
			InputStream input = new ByteArrayInputStream(data);
			drawable = Drawable.createFromStream(input, sourcePath);
			input.close();
		}
	}

	/**
	 * Sets URL of the image.
	 * 
	 * @param url
	 *          is an image path or resource path.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns URL of the image.
	 * 
	 * @return URL of the image.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Fetches a drawable object by making a call to the URL and returns the {@link #drawable}.
	 * 
	 * @return a drawable object.
	 * @throws IOException
	 *           if an error occurs fetching the drawable
	 * 
	 * @see #fetchDrawable(CallbackListener)
	 */
	public Drawable fetchDrawable() throws IOException {
		if (url == null) {
			throw new IllegalStateException("URL must be set before calling PictureMarkerSymbol.fetchDrawable()");
		}
		loadDrawable(url);
		return drawable;
	}

	/**
	 * Asynchronously fetches a drawable object by making a call to the URL.
	 * 
	 * @param callback
	 *          A callback specifying what to do with the fetched drawable.
	 * @return a future callable.
	 * 
	 * @see #fetchDrawable()
	 */
	public Future<Drawable> fetchDrawable(final CallbackListener<Drawable> callback) {
    // Runs on the I/O pool. onCallback is invoked only on success; on failure only onError runs.
    return ThreadPools.ioPool.submit(new Callable<Drawable>() {

      @Override
      public Drawable call() throws Exception {
        Drawable res = null;
        try {
          // An interrupted task gives up before starting the blocking fetch.
          if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
          res = fetchDrawable();
        } catch (Exception e) {
          if (callback != null)
            callback.onError(e);
          throw e;
        }
        if (callback != null)
          callback.onCallback(res);

        return res;
      }
      
    });
	}

	/**
	 * Returns resolution of the device in dots per inch as a scale factor relative to the default 160 dpi.
	 * 
	 * @param context
	 *          The application context.
	 * @return The resolution of the device in dots per inch as a scale factor relative to the default 160
	 *         dpi.
	 */
	protected static float getDensityDPI(Context context) {
		// Without a context the factor stays 1.0, meaning the image is treated as 160 dpi.
		float densityDPI = 1.0f;
		if (context != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			densityDPI = metrics.density;
		}
		return densityDPI;
	}

	/**
	 * Sizes the symbol from the drawable in density-independent units. A 96x48 px image at density
	 * 2.0 gives halves 24 and 12, so width 48 and height 24. The int cast truncates: 45 px at
	 * density 2.0 gives 11.25, which becomes 11.
	 */
	private void updateSize(Context context) {
		float densityDPI = getDensityDPI(context);
		if (drawable != null) {
			if (this.halfWidth == 0) {
				halfWidth = (int) (drawable.getIntrinsicWidth() / (2 * densityDPI));
			}
			if (this.halfHeight == 0) {
				halfHeight = (int) (drawable.getIntrinsicHeight() / (2 * densityDPI));
			}
			// If one dimension came out zero, it takes the other's value, so the symbol stays
			// square instead of collapsing.
			halfWidth = halfWidth > 0.0f ? halfWidth : halfHeight;
			halfHeight = halfHeight > 0.0f ? halfHeight : halfWidth;

			if (width == 0) {
				setWidth(2 * halfWidth);
			}
			if (height == 0) {
				setHeight(2 * halfHeight);
			}

			// Bounds are applied only when the drawable has none, so bounds set by the caller are
			// kept.
			if (drawable.getBounds().equals((new Rect(0, 0, 0, 0)))) {
				drawable.setBounds(0, 0, (int) width, (int) height);
			}
		}
	}

	/**
	 * Loads the drawable from the URL.
	 */
	private void loadDrawable(String url) throws IOException {
		InputStream imageInputStream = null;
		try {
			// A null url loads nothing and leaves the current drawable unchanged.
			if (url != null) {
				imageInputStream = ServiceFetcher.fetchStream2(url, (Map) null, (RequestContext) null);
				drawable = Drawable.createFromStream(imageInputStream, url);
				updateSize(null);
			}
		} catch (Exception e) {
			// Every failure, including a decode failure, reaches the caller as an IOException. The
			// stream is still closed in finally.
			throw new IOException(e);
		} finally {
			if (imageInputStream != null)
				imageInputStream.close();
		}
	}

	/**
	 * Returns a drawable object for this picture marker symbol from a local cache (if it exists). To ensure
	 * that a drawable is available from local cache, a client must call
	 * {@link #fetchDrawable(CallbackListener)} or {@link #fetchDrawable()}.
	 * 
	 * @return The cached drawable object or null if not available.
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	/**
	 * Equality and hashing use the half sizes and url but not the drawable. Symbols with the same
	 * url compare equal whatever image is loaded.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Float.floatToIntBits(halfHeight);
		result = prime * result + Float.floatToIntBits(halfWidth);
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
		if (Float.floatToIntBits(halfHeight) != Float.floatToIntBits(other.halfHeight))
			return false;
		if (Float.floatToIntBits(halfWidth) != Float.floatToIntBits(other.halfWidth))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator json = EsriJsonUtils.createGenerator(writer);

		json.writeStartObject();
    EsriJsonUtils.writeOptionalString(json, "type", TYPE);
		super.writeProperties(json);

		if (url != null) {
			EsriJsonUtils.writeOptionalString(json, "url", url);
		}
		// Drawables that are not bitmaps are first rasterized at the symbol's width and height.
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				writeImageData(json, (BitmapDrawable) drawable);
			} else {
				BitmapDrawable bitmapDrawable = createBitmapDrawable();
				writeImageData(json, bitmapDrawable);
			}
		}

		json.writeEndObject();
		json.close();
		String jsonString = writer.toString();
		return jsonString;
	}

	private final BitmapDrawable createBitmapDrawable() {
		BitmapDrawable bitmapDrawable = null;
		if (drawable != null) {
			// Sizes are truncated to int. Bitmap.createBitmap throws if either one is zero or
			// less.
			Bitmap bitmap = Bitmap.createBitmap((int) getWidth(), (int) getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.draw(canvas);
			bitmapDrawable = new BitmapDrawable(bitmap);
		}
		return bitmapDrawable;
	}

	/**
	 * Writes imageData and contentType only when a bitmap is present. Otherwise nothing is
	 * written.
	 */
	static void writeImageData(JsonGenerator json, BitmapDrawable bitmapDrawable) throws IOException, Exception {
		if (bitmapDrawable != null) {
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the encoder ignores the quality value of 70.
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
				outputStream.flush();
				
				EsriJsonUtils.writeBinary(json, "imageData", outputStream.toByteArray());
				EsriJsonUtils.writeOptionalString(json, "contentType", "image/png");
				outputStream.close();
			}
		}
	}

	@Override
	public Symbol copy() throws Exception {
		return new PictureMarkerSymbol(this);
	}
}
