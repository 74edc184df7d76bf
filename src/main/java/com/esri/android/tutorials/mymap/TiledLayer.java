/*
 * Serves map tiles to the ArcGIS runtime from three different WMTS sources, switching by zoom
 * level and by the chosen layer kind. When the layer is initialized, buildTileInfo installs a
 * fixed 21-level geographic tiling scheme; the runtime then asks getTile for each tile. getMapUrl
 * turns the mapType plus level, column and row into a request URL, and getTile downloads that
 * URL's bytes. Construction starts initialization on the service executor unless asyncStart is
 * false, and refresh schedules a reload and tile clear on that same executor.
 */
package com.esri.android.tutorials.mymap;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>分级切片图层：</p>
 * <p>18级以上：www.nhmap.gov.cn 宁波图源</p>
 * <p>15-17级：srv.zjditu.cn 浙江图源</p>
 * <p>14级及以下：天地图 t0.tianditu</p>
 */
public class TiledLayer extends TiledServiceLayer {

    /**
     * Picks which URL family getMapUrl builds; every constant is split across the same three level
     * tiers (above 17, 15 to 17, 14 and below).
     */
    public enum TianDiTuTiledMapServiceType {
        /**
         * 天地图-矢量图层
         */
        VEC_C,
        /**
         * 天地图-影像图层
         */
        IMG_C,
        /**
         * 天地图-矢量注记图层
         */
        CVA_C,
        /**
         * 天地图-影像注记图层
         */
        CIA_C
    }
   
    /**
     * Stays null when the no-argument constructor is used; getMapUrl then matches no branch and
     * returns null.
     */
    private TianDiTuTiledMapServiceType mapType;
	/**
	 * Set only by buildTileInfo inside initLayer and handed out by getTileInfo, so it reads null
	 * until initialization has run.
	 */
	private TileInfo tiandituTileInfo;

    public TiledLayer() {
        this( null, null, true );
    }

    public TiledLayer( TianDiTuTiledMapServiceType mapType ) {
        this( mapType, null, true );
    }

    public TiledLayer( TianDiTuTiledMapServiceType mapType, UserCredentials userCredentials ) {
        this( mapType, userCredentials, true );
    }

    /**
     * When asyncStart is false nothing here starts initialization, so getTileInfo returns null
     * until initLayer is called some other way.
     */
    public TiledLayer( TianDiTuTiledMapServiceType mapType, UserCredentials userCredentials, boolean asyncStart ) {
        super( "" );
        this.mapType = mapType;
        setCredentials( userCredentials );

        if ( asyncStart ) {
            try {
                // The task keeps a reference to this layer and runs initLayer on the executor, so
                // the constructor returns before the tile scheme exists; a rejected submit leaves
                // the layer uninitialized.
                getServiceExecutor().submit( new Runnable() {

                    final TiledLayer layer = TiledLayer.this;

                    @Override
                    public final void run() {
                        layer.initLayer();
                    }
                } );
            } catch ( RejectedExecutionException e ) {
                // executor rejected the task; the layer stays uninitialized
            }

        }
    }

    public TianDiTuTiledMapServiceType getMapType() {
        return this.mapType;
    }

    @Override
    protected void initLayer() {
    	 // The tiling scheme, both extents and the spatial reference are all set before
    	 // super.initLayer() runs.
    	 buildTileInfo( );
      setFullExtent(new Envelope(-180.0,-90.0,180.0,90.0));
            setDefaultSpatialReference(SpatialReference.create(4490));
            setInitialExtent(new Envelope(120.93,28.92,122.13,30.25));
        super.initLayer();
    }



    /**
     * Does nothing unless the layer is already initialized; a failure in reload or clearTiles is
     * logged and not rethrown.
     */
    public void refresh() {
        try {
            getServiceExecutor().submit( new Runnable() {
                final TiledLayer layer = TiledLayer.this;

                @Override
                public final void run() {
                    if ( layer.isInitialized() ) {
                        try {
                            layer.reload();
                            layer.clearTiles();
                        }
                        catch ( Exception e ) {
                            Log.e( "ArcGIS", "Re-initialization of the layer failed.", e );
                        }
                    }
                }
            } );
        }
        catch ( RejectedExecutionException e ) {
            // executor rejected the task; nothing is refreshed
        }
    }

    final void reload() throws Exception {

    }

    /**
     * Any failure, including a null URL from getMapUrl, is caught and printed, and the method
     * returns null instead of tile bytes.
     */
    @Override
    protected byte[] getTile( int level, int col, int row ) throws Exception {
        // load byte data by the given level, col and row via http url connection.

        byte[] result = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            URL tileUrl = new URL( getMapUrl( level, col, row ) );
            
            byte[] buf = new byte[1024];
            HttpURLConnection httpUrl = (HttpURLConnection) tileUrl.openConnection();
            httpUrl.connect();
            BufferedInputStream bis = new BufferedInputStream( httpUrl
                                                               .getInputStream() );
            int bytes_read;
            // Copies the response 1024 bytes at a time into the in-memory buffer until read
            // signals the end of the stream.
            while ( ( bytes_read = bis.read( buf ) ) > 0 ) {
                bos.write( buf, 0, bytes_read );
            }

            bis.close();
            httpUrl.disconnect();
            result = bos.toByteArray();

        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public TileInfo getTileInfo() {
        // return the tile info
        return tiandituTileInfo;
    }

    /**
     * Example: VEC_C at level 18 takes the first branch, at level 16 the second, and at level 14
     * the last one. The row and column are passed through unchanged, and an unmatched or null
     * mapType yields null.
     */
    private String getMapUrl( int level, int col, int row ) {
        String mapurl = null;

        if ( mapType == TianDiTuTiledMapServiceType.VEC_C ) {
        	if (level>17) {
				// 宁波经典地图URL
				mapurl ="http://www.nhmap.gov.cn/wmts/nhmap?service=WMTS&request=GetTile&version=1.0.0&layer=0&style=default&tileMatrixSet=nbmap&format=image/png&"
                +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
        	else if (level<=17 && level>14) {
        		mapurl="http://srv.zjditu.cn/ZJEMAP_2D/wmts?service=WMTS&request=GetTile&version=1.0.0&layer=ZJEMAP_2D_1&style=default&tileMatrixSet=esritilematirx&format=image/png&"
        				+"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
        	else {
        		mapurl = "http://t0.tianditu.cn/vec_c/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=vec&STYLE=default&TILEMATRIXSET=c&TILEMATRIX="
    			+ level + "&TILEROW=" + row + "&TILECOL=" + col + "&FORMAT=tiles";
			}

        }
        else if ( mapType == TianDiTuTiledMapServiceType.CVA_C ) {
            if (level>17) {
				mapurl = "http://www.nhmap.gov.cn/wmts/nhmapanno?service=WMTS&request=GetTile&version=1.0.0&layer=0&style=default&tileMatrixSet=nbmap&format=image/png&"
		        +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
            else if (level<=17 && level>14) {
				mapurl = "http://srv.zjditu.cn/ZJEMAPANNO_2D/wmts?service=WMTS&request=GetTile&version=1.0.0&layer=ZJEMAPANNO_2D_1&style=default&tileMatrixSet=esritilematirx&format=image/png&"
		        +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
            else {
    			mapurl = "http://t0.tianditu.cn/cva_c/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cva&STYLE=default&TILEMATRIXSET=c&TILEMATRIX="
    	        + level + "&TILEROW=" + row + "&TILECOL=" + col + "&FORMAT=tiles";
			}
        	
        }
        else if ( mapType == TianDiTuTiledMapServiceType.CIA_C ) {
        	if (level>17) {
				mapurl = "http://www.nhmap.gov.cn/wmts/nhrmapanno?service=WMTS&request=GetTile&version=1.0.0&layer=0&style=default&tileMatrixSet=nbmap&format=image/png&"
			    +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
			else if (level<=17 && level>14) {
				mapurl = "http://srv.zjditu.cn/ZJDOMANNO_2D/wmts?service=WMTS&request=GetTile&version=1.0.0&layer=ZJDOMANNO_2D_1&style=default&tileMatrixSet=esritilematirx&format=image/png&"
			    +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
            else{
				mapurl = "http://t0.tianditu.com/cia_c/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cia&STYLE=default&TILEMATRIXSET=c&TILEMATRIX="
       	        + level + "&TILEROW=" + row + "&TILECOL=" + col + "&FORMAT=tiles";
                	}
        }
        else if ( mapType == TianDiTuTiledMapServiceType.IMG_C ) {
			if (level>17) {
				mapurl = "http://www.nhmap.gov.cn/wmts/nhrmap?service=WMTS&request=GetTile&version=1.0.0&layer=0&style=default&tileMatrixSet=nbmap&format=image/jpeg&"
			    +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
			else if (level<=17 && level>14) {
				mapurl = "http://srv.zjditu.cn/ZJDOM_2D/wmts?service=WMTS&request=GetTile&version=1.0.0&layer=imgmap&style=default&tileMatrixSet=esritilematirx&format=image/png&"
			    +"TILEMATRIX=" + level+ "&TILEROW=" + row + "&TILECOL=" + col;
			}
			else {
				mapurl="http://t0.tianditu.com/img_c/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=img&STYLE=default&TILEMATRIXSET=c&TILEMATRIX="
                + level + "&TILEROW=" + row + "&TILECOL=" + col + "&FORMAT=tiles";	
			}
                		
        }

        return mapurl;
    }

	/**
	 * 构建 21 级经纬度切片方案（原点 -180,90，256x256，96 dpi）
	 */
	private void buildTileInfo() {
		Point originalPoint = new Point(-180,90);

		// Each resolution is half the one before it: 1.40625, 0.703125, 0.3515625 and so on. At
		// level 0, 256 pixels × 1.40625 covers 360 degrees, the width of the full extent set in
		// initLayer.
		double[] res = {1.40625,0.703125,0.3515625,0.17578125,0.087890625,0.0439453125,0.02197265625,0.010986328125,0.0054931640625,
				0.00274658203125,0.001373291015625,0.0006866455078125,0.00034332275390625,0.000171661376953125,8.58306884765629E-5,
				4.29153442382814E-5,2.14576721191407E-5,1.07288360595703E-5,5.36441802978515E-6,2.68220901489258E-6,1.34110450744629E-6};
		// Holds 21 entries, one per level and in the same order as res.
		double[] scale = {400000000,2.954975985708346E08,1.47748799285417E08,7.38743996427087E07,3.69371998213544E07,1.84685999106772E07,9.23429995533859E06,4.61714997766929E06,
				2.30857498883465E06,1.15428749441732E06,577143.747208662,288571.873604331,144285.936802165,72142.9684010827,36071.4842005414,
				18035.7421002707,9017.87105013534,4508.93552506767,2254.467762533835,1127.2338812669175,563.61694};

		int levels = 21;
		int dpi = 96;
		int tileWidth =256;
		int tileHeight =256;

		// Both arrays must hold exactly `levels` entries, which is 21 here, for the level index
		// the runtime passes to getTile to line up with them.
		tiandituTileInfo = new TiledServiceLayer.TileInfo(originalPoint, scale, res, levels, dpi, tileWidth, tileHeight);
		setTileInfo(tiandituTileInfo);
	}


}
