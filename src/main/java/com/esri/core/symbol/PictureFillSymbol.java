package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.URLUtil;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Symbol used to render a polygon with an image or a picture.
 * 
 */
public final class PictureFillSymbol extends FillSymbol {

	private static final long serialVersionUID = 1L;
	
	private static final String HEIGHT_FIELD = "height";

	private static final String WIDTH_FIELD = "width";
	
	private static final String XOFFSET_FIELD = "xoffset";
	
	private static final String YOFFSET_FIELD = "yoffset";

	private static final String URL_FIELD = "url";
  
  private static final String CONTENT_TYPE_FIELD = "contentType";

  private static final String IMAGE_DATA_FIELD = "imageData";
  
  private float width;
  private float height;
  private float offsetX;
  private float offsetY;
  private String url;
  private String contentType;
  private Drawable drawable;

	/**
   * Type string.
   */
	public static final String TYPE = "esriPFS";

	/**
   * The copy constructor for PictureFillSymbol.
   * 
   * @param copy
   *            A PictureFillSymbol to be copied.
   * @throws Exception 
   */
	public PictureFillSymbol(PictureFillSymbol copy) throws Exception {
		// The drawable is shared, not duplicated.
		this.color = copy.color;
		this.width = copy.width;
		this.height = copy.height;
		this.offsetX = copy.offsetX;
		this.offsetY = copy.offsetY;
		this.url = copy.url;
		this.contentType = copy.contentType;
		this.drawable = copy.getDrawable();
		if(copy.outline != null){
			this.outline = (LineSymbol) copy.getOutline().copy();
		}else{
			this.outline = null;
		}
	}

	/**
   * Construct a picture fill symbol.
   * 
   * @param d
   *          The image drawable
   */
	public PictureFillSymbol(final Drawable d) {
	  drawable = d;
	  // The fill color defaults to opaque white here, rather than FillSymbol's transparent
	  // default.
	  color = Color.argb(255, 255, 255, 255);
	}

  /**
   * Construct a picture fill symbol.
   * 
   * @param d
   *          The image drawable
   * @param outline
   *          LineSymbol
   */
	public PictureFillSymbol(final Drawable d, SimpleLineSymbol outline) {
	  this(d);
	  this.outline = outline;
	}

  /**
   * Construct a picture fill symbol.
   * 
   * @param item
   *          JsonObject representation
   * @throws Exception 
   */
	public PictureFillSymbol(JsonNode item) throws Exception {
	  super(item);

    // Values are truncated to whole numbers, so a width of 10.7 becomes 10.
    this.setWidth((int) EsriJsonUtils.getFloat(item, WIDTH_FIELD, 0));
    this.setHeight((int) EsriJsonUtils.getFloat(item, HEIGHT_FIELD, 0));
    this.setOffsetX((int) EsriJsonUtils.getFloat(item, XOFFSET_FIELD, 0));
    this.setOffsetY((int) EsriJsonUtils.getFloat(item, YOFFSET_FIELD, 0));

    this.url = EsriJsonUtils.getString(item, URL_FIELD);
    
    // Keep the url only if it is a valid url.
    this.url = URLUtil.isValidUrl(this.url) ? this.url : null;
    
    this.drawable = null;
    
    try {
      // First try imageData
      byte[] returnData = EsriJsonUtils.getBytes(item, IMAGE_DATA_FIELD);
      if (returnData != null) {
        byte[] decoded = Base64.decode(returnData, Base64.DEFAULT);
        
        // Without a URL, a unique name such as "PFS" plus nanoTime is used as the drawable source
        // name.
        String url_ = url == null? "PFS" + System.nanoTime():url;
       
        ByteArrayInputStream imageData = new ByteArrayInputStream(decoded);
        drawable = Drawable.createFromStream(imageData, url_);
        imageData.close();
      }
      
      // Try image url
      if (this.url != null && drawable == null) {
        try {
          this.loadDrawableFromUrl(this.url);
        } catch (MalformedURLException e) {
          // Ignore if a drawable is already present.
          // Otherwise just propagate the exception.
          if (drawable == null) {
            throw e;
          }
        } 
      }
      
      // Read content type
      contentType = EsriJsonUtils.getString(item, CONTENT_TYPE_FIELD);
    } catch(Exception e){
    	e.printStackTrace();
    }
	}

	/**
   * Gets the width of this image. The width is in screen points.
   * 
   * @return The width of this picture symbol.
   */
	public float getWidth() {
		return width;
	}

  /**
   * Sets the width of this image. The width is in screen points.
   * 
   * @param vwidth
   */
	void setWidth(float vwidth) {
		this.width = vwidth;
	}

	/**
   * Gets the height of this picture symbol. The height is in screen points.
   * 
   * @return The height of this picture symbol.
   */
	public float getHeight() {
		return height;
	}

	/**
   * Sets the height of this picture symbol. The height is in screen points.
   * 
   * @param vheight
   */
	void setHeight(float vheight) {
		this.height = vheight;
	}

	/**
   * Sets the size of this picture symbol. The width and height are in screen
   * points.
   * 
   * @param vwidth
   *          The width to set for this picture symbol.
   * @param vheight
   *          The height to set for this picture symbol.
   * @return this
   */
	public PictureFillSymbol setSize(int vwidth, int vheight) {
		this.setWidth(vwidth);
		this.setHeight(vheight);
		return this;
	}

	/**
   * @return The offset of this picture along the x-axis.
   */
	public float getOffsetX() {
		return offsetX;
	}

	/**
   * Sets the offset of this image along the x-axis. The offset is in screen
   * points.
   * 
   * @param vx
   *          The offset to set for this picture.
   */
	public PictureFillSymbol setOffsetX(float vx) {
		this.offsetX = vx;
		return this;
	}

	/**
   * @return The offset of this picture along the y-axis.
   */
	public float getOffsetY() {
		return offsetY;
	}

	/**
   * Sets the offset of this image along the y-axis. The offset is in screen
   * points.
   * 
   * @param vy
   *          The offset to set for this picture.
   */
	public PictureFillSymbol setOffsetY(float vy) {
		this.offsetY = vy;
		return this;
	}

	public Drawable getDrawable() {
		return this.drawable;
	}

	/**
   * Symbol override for serialization support
   * 
   * @return JSON string representation for REST Api.
   */

	@Override
	public String toJson() throws Exception {
	  StringWriter writer = new StringWriter();
	  JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
	  
		generator.writeStartObject();
		generator.writeStringField("type", TYPE);

		// Image data
		if (url != null && url.length() != 0) {
      generator.writeStringField(CONTENT_TYPE_FIELD, this.contentType);
		  generator.writeStringField(URL_FIELD, url);
		} else if (drawable != null) {
		  if (drawable instanceof BitmapDrawable) {
	      writeBitmap(generator, (BitmapDrawable) drawable);
		  } else {
		    // Drawables that are not bitmaps are rasterized at the symbol's width and height.
		    writeBitmap(generator, toBitmapDrawable());
		  }
		}

		EsriJsonUtils.writeFloat(generator, "width", width);

		EsriJsonUtils.writeFloat(generator, "height", height);

		EsriJsonUtils.writeFloat(generator, "xoffset", offsetX);

		EsriJsonUtils.writeFloat(generator, "yoffset", offsetY);
		super.writeProperties(generator);
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

  private final BitmapDrawable toBitmapDrawable() {
    BitmapDrawable jsymbol = null;
    if (drawable != null) {
      // Without a size, the drawable's intrinsic size is used, and never less than one pixel.
      int w = getWidth() > 0 ? (int) getWidth() : drawable.getIntrinsicWidth();
      int h = getHeight() > 0 ? (int) getHeight() : drawable.getIntrinsicHeight();
      Bitmap bm = Bitmap.createBitmap(Math.max(w, 1)//
          , Math.max(h, 1), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bm);
      drawable.draw(canvas);
      jsymbol = new BitmapDrawable(bm);
    }
    return jsymbol;
  }

  static void writeBitmap(JsonGenerator generator, BitmapDrawable symbol)//
      throws IOException, Exception {
    if (symbol != null) {
      Bitmap bm = symbol.getBitmap();
      if (bm != null) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 70 is ignored.
        bm.compress(Bitmap.CompressFormat.PNG, 70, stream);
        stream.flush();
        EsriJsonUtils.writeBinary(generator, IMAGE_DATA_FIELD, stream.toByteArray());
        EsriJsonUtils.writeOptionalString(generator, CONTENT_TYPE_FIELD, "image/png");
        stream.close();
      }
    }
  }

	private void loadDrawableFromUrl(String theUrl) throws MalformedURLException, IOException {
		if(theUrl != null) {
			URL imageUrl = new URL(theUrl);
			// The opened stream is never closed here.
			drawable = Drawable.createFromStream(imageUrl.openStream(), imageUrl.getFile());
		}
	}

	/**
   * Symbol override to force subclasses to implement
   * 
   * @return copy of the symbol object
   * @throws Exception 
   */
	@Override
	public Symbol copy() throws Exception {
		return new PictureFillSymbol(this);
	}

}
