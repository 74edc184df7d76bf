package com.esri.core.map;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The optional parameters used when querying parameters on an image service.
 */
public class ImageServiceParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * toString gives the service name, and fromString maps it back exactly, returning null for
	 * unknown names or null.
	 */
	public static enum NoDataInterpretation {
		NO_DATA_MATCH_ANY("esriNoDataMatchAny"), NO_DATA_MATCH_ALL(
				"esriNoDataMatchAll");

		private final String apiName;

		private NoDataInterpretation(String apiName) {
			this.apiName = apiName;
		}

		public static NoDataInterpretation fromString(final String apiName) {
			if (apiName != null) {
				for (NoDataInterpretation v : NoDataInterpretation.values()) {
					if (apiName.equals(v.apiName)) {
						return v;
					}
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return this.apiName;
		}

	}

	/**
	 * Same mapping contract as NoDataInterpretation. The constant names mix styles, but each one
	 * carries its own service name.
	 */
	public static enum RSP {
		RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation"), RSP_CUBIC_CONVOLUTION(
				"RSP_CubicConvolution"), RSP_MAJORITY("RSP_Majority"), RSP_Nearest_Neighbor(
				"RSP_NearestNeighbor");

		private final String apiName;

		private RSP(String apiName) {
			this.apiName = apiName;
		}

		@Override
		public String toString() {
			return this.apiName;
		}

		public static RSP fromString(final String apiName) {
			if (apiName != null) {
				for (RSP v : RSP.values()) {
					if (apiName.equals(v.apiName)) {
						return v;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Mirrors the constants and service names of ImageFormat.
	 */
	public static enum IMAGE_FORMAT {
		JPG_PNG("jpgpng"), PNG("png"), PNG8("png8"), PNG24("png24"), JPG("jpg"), BMP(
				"bmp"), GIF("gif"), TIFF("tiff"), PNG32("png32");

		private final String apiName;

		private IMAGE_FORMAT(String apiName) {
			this.apiName = apiName;
		}

		@Override
		public String toString() {
			return this.apiName;
		}

		public static IMAGE_FORMAT fromString(final String apiName) {
			if (apiName != null) {
				for (IMAGE_FORMAT v : IMAGE_FORMAT.values()) {
					if (apiName.equals(v.apiName)) {
						return v;
					}
				}
			}
			return null;
		}
	}

	/**
	 * No separate service name is stored here, so the constant name itself is what identifies a
	 * value.
	 */
	public static enum PIXEL_TYPE {
		C128, C64, F32, F64, S16, S32, S8, U1, U16, U2, U32, U4, U8, UNKNOWN;
	}
	
	/**
     * Image format.
     */
    IMAGE_FORMAT format = null;
    
    /**
     * Pixel type.
     */
    PIXEL_TYPE pixelType;
    
    /**
     * No data value.
     */
    String noData;
    
    /**
     * No data interpretation.
     */
    NoDataInterpretation noDataInterpretation;
    
    /**
     * Interpolation .
     */
    RSP interpolation;
    
    /**
     * Data quality of compression.
     */
    int compressionQuality = -1;
    
    /**
     * Band ID list.
     */
    int[] bandIds;
    
    /**
     * Mosaic rule.
     */
    MosaicRule mosaicRule;

    /**
     * Rendering rule.
     */
    RasterFunction renderingRule;

    /**
     * Creates a new empty object
     */
    public ImageServiceParameters() {
        //noop
    }
    
    /**
     * Copy constructor.
     * 
     * @param other the object to clone.
     */
    public ImageServiceParameters(ImageServiceParameters other) {
        // A null source leaves the defaults, including compressionQuality -1.
        if (other == null) {
            //noop
            return;
        }
        
        this.format = other.format;
        this.pixelType = other.pixelType;
        this.noData = other.noData;
        this.noDataInterpretation = other.noDataInterpretation;
        this.interpolation = other.interpolation;
        this.compressionQuality = other.compressionQuality;
        if (other.bandIds == null) {
            this.bandIds = null;
        } else {
            // bandIds, mosaicRule and renderingRule are deep-copied, so changing the source
            // afterwards does not affect this copy. The enums and the String are shared.
            this.bandIds = new int[other.bandIds.length];
            System.arraycopy(other.bandIds, 0, this.bandIds, 0, this.bandIds.length);
        }
        if (other.mosaicRule == null) {
            this.mosaicRule = null;
        } else {
            this.mosaicRule = new MosaicRule(other.mosaicRule);
        }
        if (other.renderingRule == null) {
            this.renderingRule = null;
        } else {
            this.renderingRule = new RasterFunction(other.renderingRule);
        }
    }

    /**
     * Returns the format.
     * 
     * @return output image format.
     */
    public IMAGE_FORMAT getFormat() {
        return this.format;
    }

    /**
     * Sets the {@code format} of the raster that will be cropped/exported.
     * 
     * Optional parameter which allows you to specify the output image format.
     * In some cases, to compress the output data to smaller sizes you may
     * specify JPGPNG (mixed JPEG/PNG). In this case, data with regions of no
     * transparency will be returned as JPEG while data with regions of
     * transparency will be returned as PNG. Alternatively, the TIFF format can
     * also be used.
     * 
     * @param format
     *            allowed formats are jpgpng, png, png8, png24, jpg, bmp, gif,
     *            tiff, png32
     */
    public void setFormat(IMAGE_FORMAT format) {
        this.format = format;
    }
   
    /**
     * Pixel type.
     *  
     * @return the pixel type of the resulting cropped/exported data.
     */
    public PIXEL_TYPE getPixelType() {
        return this.pixelType;
    }
    
    /**
     * Sets the pixel type of the resulting cropped/exported data.
     * <p>
     * Optional parameter which allows you to specify the precision of the
     * cropped / exported data. The native pixel type for the service is
     * represented by UNKNOWN.
     * 
     * @param pixelType
     *            <p>
     *            Possible values are:
     *            <ul>
     *            <li/>C128
     *            <li/>C64
     *            <li/>F32
     *            <li/>F64
     *            <li/>U1
     *            <li/>U2
     *            <li/>U4
     *            <li/>U8
     *            <li/>S8
     *            <li/>S16
     *            <li/>S32
     *            <li/>U16
     *            <li/>U32
     *            <li/>UNKNOWN
     *            </ul>
     */
    public void setPixelType(PIXEL_TYPE pixelType) {
        this.pixelType = pixelType;
    }

    /**
     * No data value.
     * 
     * @return no data value for the cropped/exported image.
     */
    public String getNoData() {
        return this.noData;
    }

    /**
     * Sets no data value for the cropped/exported image. Optional parameter
     * which allows you to specify a no-data value for your cropped data.
     * 
     * @param noData
     *            For multiple band services, multiple No Data values can be
     *            specified as a comma-delimited list.
     */
    public void setNoData(String noData) {
        this.noData = noData;
    }
    
    /**
     * Returns No Data interpretation for the cropped/exported image. Optional
     * parameter to determine whether a pixel having the specified no data
     * values must match any or all bands.
     * 
     * @return interpretation of no data.
     */
    public NoDataInterpretation getNoDataInterpretation() {
        return this.noDataInterpretation;
    }
    
    /**
     * Sets No Data interpretation for the cropped/exported image.
     * <p>
     * Optional parameter to determine whether a pixel having the specified no
     * data values must match any or all bands.
     * <p>
     * 
     * @param noDataInterpretation
     *            <p>
     *            <ul>
     *            <li/>esriNoDataMatchAny
     *            <li/>esriNoDataMatchAll
     *            </ul>
     */
    public void setNoDataInterpretation(NoDataInterpretation noDataInterpretation) {
        this.noDataInterpretation = noDataInterpretation;
    }
    
    
    /**
     * The resampling interpolation method used for cropping/exporting the
     * data.
     * 
     * @return specified interpolation method.
     */
    public RSP getInterpolation() {
        return this.interpolation;
    }
    
    /**
     * Sets the resampling interpolation method used for cropping/exporting the
     * data. Optional parameter indicating the resampling method (from the
     * original pixels to the cropped/exported pixels).
     * 
     * @param interpolation
     *            <p>
     *            <ul>
     *            <li/>RSP_BilinearInterpolation
     *            <li/>RSP_CubicConvolution
     *            <li/>RSP_Majority
     *            <li/>RSP_NearestNeighbor
     *            </ul>
     */
    public void setInterpolation(RSP interpolation) {
        this.interpolation = interpolation;
    }

    
    /**
     * Returns data quality of compression.
     * 
     * @return compression quality.
     */
    public int getCompressionQuality() {
        return this.compressionQuality;
    }

    /**
     * Sets data quality of compression. Optional parameter to specify the
     * quality image when the format is JPG or JPG-PNG. A low number will
     * result in an image with lower image quality (more compressed) while a
     * higher number will result in a better quality image (less compressed).
     * 
     * @param compressionQuality
     *            a number between 0 - 100.
     */
    public void setCompressionQuality(int compressionQuality) {
        // Stored without a range check. The default -1 marks the value as not set.
        this.compressionQuality = compressionQuality;
    }

    /**
     * Returns band ID list.
     * 
     * @return band IDs.
     */
    public int[] getBandIds() {
        return this.bandIds;
    }
    
    /**
     * Sets band ID list for the exported image. Optional parameter to 
     * a list of bands. To specify the order of the bands, order the 
     * array in the desired order. For example, [2,1,0] may be used to
     * swap the first and third bands and an array of one value may be
     * used to extract any single band from a multiband image.
     * 
     * @param bandIds list of band IDs.
     */
    public void setBandIds(int[] bandIds) {
        // The caller's array is kept, not copied. Changing it later changes these parameters,
        // including equals and hashCode.
        this.bandIds = bandIds;
    }

    /**
     * Returns the mosaic rule parameter.
     * 
     * @return the specified mosaic rule parameter.
     */
    public MosaicRule getMosaicRule() {
        return this.mosaicRule;
    }

    /**
     * Sets mosaic rule. Specifies the mosaic rule when defining how individual
     * images should be mosaicked.
     * 
     * @param mosaicRule
     *            the specified mosaic rule parameter.
     */
    public void setMosaicRule(MosaicRule mosaicRule) {
        // The rule is kept by reference. The copy constructor is the only place it is duplicated.
        this.mosaicRule = mosaicRule;
    }

    /**
     * Returns the rendering rule.
     * 
     * @return rendering rule.
     */
    public RasterFunction getRenderingRule() {
        return this.renderingRule;
    }

    /**
     * Sets rendering rule. Specifies the rendering rule for how the requested
     * image should be rendered.
     * 
     * @param renderingRule
     *            rendering rule parameter to be set.
     */
    public void setRenderingRule(RasterFunction renderingRule) {
        this.renderingRule = renderingRule;
    }
    
    /**
     * Uses the same fields as equals, so equal parameters hash alike. bandIds are hashed by
     * content.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.bandIds);
        result = prime * result + this.compressionQuality;
        result = prime * result
                + ((this.format == null) ? 0 : this.format.hashCode());
        result = prime
                * result
                + ((this.interpolation == null) ? 0 : this.interpolation.hashCode());
        result = prime * result
                + ((this.mosaicRule == null) ? 0 : this.mosaicRule.hashCode());
        result = prime * result
                + ((this.noData == null) ? 0 : this.noData.hashCode());
        result = prime
                * result
                + ((this.pixelType == null) ? 0 : this.pixelType.hashCode());
        result = prime
                * result
                + ((this.renderingRule == null) ? 0 : this.renderingRule.hashCode());
        result = prime
                * result
                + ((this.noDataInterpretation == null) ? 0 : this.noDataInterpretation.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageServiceParameters other = (ImageServiceParameters) obj;
        if (!Arrays.equals(this.bandIds, other.bandIds)) {
            return false;
        }
        if (this.compressionQuality != other.compressionQuality) {
            return false;
        }
        // Enum constants are singletons, so comparing references is enough here.
        if (this.format != other.format) {
            return false;
        }
        if (this.interpolation != other.interpolation) {
            return false;
        }
        if (this.mosaicRule == null) {
            if (other.mosaicRule != null)
                return false;
        } else if (!this.mosaicRule.equals(other.mosaicRule))
            return false;
        if (this.noData == null ? other.noData != null : !this.noData.equals(other.noData)) {
            return false;
        }
        if (this.noDataInterpretation != other.noDataInterpretation) {
            return false;
        }
        if (this.pixelType != other.pixelType) {
            return false;
        }
        if (this.renderingRule == null) {
            if (other.renderingRule != null) {
                return false;
            }
        } else if (!this.renderingRule.equals(other.renderingRule)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ImageServiceParameters [format=");
        builder.append(this.format);
        builder.append(", pixelType=");
        builder.append(this.pixelType);
        builder.append(", noData=");
        builder.append(this.noData);
        builder.append(", noDataInterpretation=");
        builder.append(this.noDataInterpretation);
        builder.append(", interpolation=");
        builder.append(this.interpolation);
        builder.append(", compressionQuality=");
        builder.append(this.compressionQuality);
        builder.append(", bandIds=");
        builder.append(Arrays.toString(this.bandIds));
        builder.append(", mosaicRule=");
        builder.append(this.mosaicRule);
        builder.append(", renderingRule=");
        builder.append(this.renderingRule);
        builder.append("]");
        return builder.toString();
    }
}
