/*
 * Turns symbol JSON into concrete symbol objects and produces legend bitmaps for symbols. Parsing
 * has two entry points: createSymbol reads from a streaming parser and swallows errors, while
 * parseSymbol takes an already-built tree and lets errors propagate; the two recognise slightly
 * different sets of type strings. For rendering, each symbol gets a sample geometry: a point, a
 * diagonal line or a rectangle covering the image. The symbol is then serialised to JSON and the
 * geometry to an Esri shape, and both go to a native routine together with a new ARGB_8888 bitmap.
 * The static block registers an instance with SymbolParser when this class is first initialised.
 */
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.SymbolParser;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class SymbolHelper implements SymbolFactory
{
  /**
   * Width and height used for a marker's sample geometry when a requested size is zero or
   * negative.
   */
  static final int DEFAULT_SIZE = 48;
  
  static 
  {
	  // Runs once, on class initialisation, and makes this helper available to SymbolParser from
	  // then on.
	  SymbolParser.registerSymbolFactory(new SymbolHelper());
  }
  
  public static Symbol createSymbol(JsonParser jsonParser)
  {
    try
    {
      // If the parser is not at the start of an object, the exception thrown here is caught below
      // and null is returned.
      if (!EsriJsonUtils.atStartObject(jsonParser)) {
        throw new EsriServiceException("This symbol cannot be parsed.");
      }
      JsonNode localJsonNode = EsriJsonUtils.readTree(jsonParser);
      JsonNode localTypeNode = localJsonNode.get("type");
      if (localTypeNode != null)
      {
        String str = localTypeNode.getTextValue();
        if (str != null)
        {
          // Dispatch is on the exact type string: esriPMS, esriSFS, esriSLS, esriSMS, esriTS and
          // esriCS, plus any type that starts with the multi-layer prefix. A missing, non-text or
          // unmatched type falls through to null.
          if ("esriPMS".equals(str)) {
            return new PictureMarkerSymbol(localJsonNode);
          }
          if ("esriSFS".equals(str)) {
            return new SimpleFillSymbol(localJsonNode);
          }
          if ("esriSLS".equals(str)) {
            return new SimpleLineSymbol(localJsonNode);
          }
          if ("esriSMS".equals(str)) {
            return new SimpleMarkerSymbol(localJsonNode);
          }
          if ("esriTS".equals(str)) {
            return new TextSymbol(localJsonNode);
          }
          if ("esriCS".equals(str)) {
            return new CompositeSymbol(localJsonNode);
          }
          if (str.startsWith(MultiLayerSymbol.TYPE_PREFIX)) {
            return new MultiLayerSymbol(localJsonNode);
          }
        }
      }
    }
    catch (Exception localException)
    {
      // Any failure while reading or constructing is printed and turned into a null result, so
      // callers cannot tell bad JSON from an unknown type.
      localException.printStackTrace();
    }
	return null;
  }
  
  @Override
  public Symbol getSymbol(JsonParser paramJsonParser)
  {
    return createSymbol(paramJsonParser);
  }

  public static Bitmap getLegendImage(Symbol paramSymbol, int paramInt1, int paramInt2)
  {
    // A null symbol or a width or height below 1 gives null rather than an exception.
    if ((paramSymbol == null) || (paramInt1 < 1) || (paramInt2 < 1)) {
      return null;
    }
    // Text symbols are copied because createGeometry overwrites their text with "abc". Other
    // symbols are passed on as the caller's own instance.
    paramSymbol = copyOf(paramSymbol);
    return getLegendImage(paramSymbol, createGeometry(paramSymbol, paramInt1, paramInt2), paramInt1, paramInt2, 0);
  }
  
  private static Symbol copyOf(Symbol paramSymbol)
  {
    if (!(paramSymbol instanceof TextSymbol)) {
      return paramSymbol;
    }
    return new TextSymbol((TextSymbol)paramSymbol);
  }
  
  public static Bitmap getLegendImage(Symbol paramSymbol, Geometry paramGeometry, int paramInt1, int paramInt2, int paramInt3)
  {
    Bitmap localBitmap = null;
    if ((paramInt1 >= 1) && (paramInt2 >= 1) && (paramGeometry != null) && (paramSymbol != null))
    {
      localBitmap = Bitmap.createBitmap(paramInt1, paramInt2, Bitmap.Config.ARGB_8888);
      try
      {
        // The colour argument is rebuilt with red and blue swapped before it reaches native code.
        // For example, 0xFF112233 becomes 0xFF332211.
        nativeCreateSymbolImage(paramSymbol.toJson(), Color.argb(Color.alpha(paramInt3),
            Color.blue(paramInt3), Color.green(paramInt3),
            Color.red(paramInt3)), localBitmap,
            GeometryEngine.geometryToEsriShape(paramGeometry));
      }
      catch (Exception localException)
      {
        // Any exception from serialising the symbol, converting the geometry or the native call is
        // logged and rethrown as IllegalArgumentException.
        Log.e("ArcGIS", "Can not create the swatch for the symbol.",
            localException);
        throw new IllegalArgumentException(localException);
      }
    }
    return localBitmap;
  }
  
  private static Geometry.Type geometryTypeOf(Symbol paramSymbol)
  {
    // TextSymbol extends MarkerSymbol, so it is caught by this first check and maps to POINT.
    if ((paramSymbol instanceof MarkerSymbol)) {
      return Geometry.Type.POINT;
    }
    if ((paramSymbol instanceof LineSymbol)) {
      return Geometry.Type.LINE;
    }
    if ((paramSymbol instanceof FillSymbol)) {
      return Geometry.Type.POLYGON;
    }
    return Geometry.Type.UNKNOWN;
  }
  
  private static Geometry createGeometry(Symbol paramSymbol, int paramInt1, int paramInt2)
  {
    Object localObject1;
    // geometryTypeOf returns only POINT, LINE, POLYGON or UNKNOWN, so POINT and UNKNOWN both land
    // in the default branch.
    switch (geometryTypeOf(paramSymbol))
    {
    case ENVELOPE: 
    case MULTIPOINT: 
    case POLYGON: 
      localObject1 = new Polygon();
      Polygon localPolygon = (Polygon)localObject1;
      // Closed rectangle covering the whole image. For a 40x20 request the corners are (0,0),
      // (0,20), (40,20) and (40,0).
      localPolygon.startPath(0.0D, 0.0D);
      localPolygon.lineTo(0.0D, paramInt2);
      localPolygon.lineTo(paramInt1, paramInt2);
      localPolygon.lineTo(paramInt1, 0.0D);
      localPolygon.lineTo(0.0D, 0.0D);
      break;
    case LINE: 
    case POLYLINE: 
      localObject1 = new Polyline();
      Polyline localPolyline = (Polyline)localObject1;
      // A single diagonal from (0,0) to the opposite corner (w,h).
      localPolyline.startPath(0.0D, 0.0D);
      localPolyline.lineTo(paramInt1, paramInt2);
      break;
    default:
      if ((paramSymbol instanceof MarkerSymbol))
      {
        // Only markers get the 48 fallback. The single-symbol public entry point already rejects
        // sizes below 1, so this fallback only applies to calls that arrive through
        // createGeometries.
        if (paramInt2 <= 0) {
          paramInt2 = DEFAULT_SIZE;
        }
        if (paramInt1 <= 0) {
          paramInt1 = DEFAULT_SIZE;
        }
      }
      if ((paramSymbol instanceof TextSymbol))
      {
        ((TextSymbol)paramSymbol).setText("abc");
        localObject1 = new Point(0.0D, 0.0D);
      }
      else
      {
        // Integer division centres the point and rounds down: a 25x15 image gives (12,7).
        localObject1 = new Point(paramInt1 / 2, paramInt2 / 2);
      }
      break;
    }
    return (Geometry)localObject1;
  }
  
  public static Bitmap[] getLegendImages(Symbol[] paramArrayOfSymbol, int paramInt1, int paramInt2)
  {
    return getLegendImages(paramArrayOfSymbol, null, paramInt1, paramInt2, 0);
  }
  
  public static Bitmap[] getLegendImages(Symbol[] paramArrayOfSymbol, Geometry[] paramArrayOfGeometry, int paramInt1, int paramInt2, int paramInt3)
  {
    // A null symbol array yields an empty array, not null.
    Bitmap[] localObject1 = new Bitmap[0];
    if (paramArrayOfSymbol != null)
    {
      localObject1 = new Bitmap[paramArrayOfSymbol.length];
      String[] arrayOfString = new String[paramArrayOfSymbol.length];
      Object[] localObject2 = new Object[paramArrayOfSymbol.length];
      if (paramArrayOfGeometry == null) {
        // Both the array and each text symbol are copied, so writing the sample text never touches
        // the caller's array or symbols. When the caller supplies geometries, this step is skipped
        // because no text is changed.
        paramArrayOfSymbol = paramArrayOfSymbol.clone();
        for (int j = 0; j < paramArrayOfSymbol.length; j++) {
          paramArrayOfSymbol[j] = copyOf(paramArrayOfSymbol[j]);
        }
        paramArrayOfGeometry = createGeometries(paramArrayOfSymbol, paramInt1, paramInt2);
      }
      try
      {
        // The arrays stay index-aligned: symbol i, shape i and bitmap i belong together. A null
        // symbol, a geometry array shorter than the symbol array, or a size below 1 throws here
        // and ends up as IllegalArgumentException.
        for (int i = 0; i < paramArrayOfSymbol.length; i++)
        {
          arrayOfString[i] = paramArrayOfSymbol[i].toJson();
          localObject2[i] = GeometryEngine.geometryToEsriShape(paramArrayOfGeometry[i]);
          localObject1[i] = Bitmap.createBitmap(paramInt1, paramInt2, Bitmap.Config.ARGB_8888);
        }
        // One native call handles every image and receives the count, the JSON strings, the
        // shapes, the size and the colour with red and blue swapped.
        nativeCreateSymbolImages(arrayOfString.length, arrayOfString, localObject2, paramInt1, paramInt2, Color.argb(Color.alpha(paramInt3),
            Color.blue(paramInt3), Color.green(paramInt3), Color.red(paramInt3)), localObject1);
      }
      catch (Exception localException)
      {
        Log.e("ArcGIS", "Can not create the swatch for the symbol.",
            localException);
        throw new IllegalArgumentException(localException);
      }
    }
    return localObject1;
  }
  
  static Geometry[] createGeometries(Symbol[] paramArrayOfSymbol, int paramInt1, int paramInt2)
  {
    // One geometry per symbol, in the same order, each sized to the same width and height.
    Geometry[] arrayOfGeometry = new Geometry[paramArrayOfSymbol.length];
    for (int i = 0; i < paramArrayOfSymbol.length; i++) {
      arrayOfGeometry[i] = createGeometry(paramArrayOfSymbol[i], paramInt1, paramInt2);
    }
    return arrayOfGeometry;
  }
  
  /**
   * Unlike createSymbol, this accepts esriPFS but not esriCS. It returns null for a null node or
   * an unmatched type, and lets constructor exceptions propagate to the caller.
   */
  public static final Symbol parseSymbol(JsonNode paramJsonNode)
    throws Exception
  {
    Object localObject1 = null;
    JsonNode localJsonNode = paramJsonNode != null ? paramJsonNode.get("type") : null;
    String str;
    if (localJsonNode != null)
    {
      str = localJsonNode.getTextValue();
      if ("esriTS".equals(str))
      {
        localObject1 = new TextSymbol(paramJsonNode);
      }
      else if ("esriSMS".equals(str))
      {
        localObject1 = new SimpleMarkerSymbol(paramJsonNode);
      }
      else if ("esriSLS".equals(str))
      {
        localObject1 = new SimpleLineSymbol(paramJsonNode);
      }
      else if ("esriSFS".equals(str))
      {
        localObject1 = new SimpleFillSymbol(paramJsonNode);
      }
      else if ("esriPMS".equals(str))
      {
        localObject1 = new PictureMarkerSymbol(paramJsonNode);
      }
      else if ("esriPFS".equals(str))
      {
        localObject1 = new PictureFillSymbol(paramJsonNode);
      }
      else if ((str != null) && (str.startsWith(MultiLayerSymbol.TYPE_PREFIX)))
      {
        localObject1 = new MultiLayerSymbol(paramJsonNode);
      }
    }
    return (Symbol)localObject1;
  }
  
  /**
   * Implemented in native code. It receives the symbol JSON, a colour, the target bitmap and the
   * geometry as an Esri shape byte array.
   */
  static native void nativeCreateSymbolImage(String paramString, int paramInt, Bitmap paramBitmap, byte[] paramArrayOfByte);
  
  static native void nativeCreateSymbolImages(int paramInt1, String[] paramArrayOfString, Object[] paramArrayOfObject, int paramInt2, int paramInt3, int paramInt4, Bitmap[] paramArrayOfBitmap);
}
