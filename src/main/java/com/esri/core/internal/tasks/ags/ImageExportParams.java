/*
 * Holds the settings for an image-service export and turns them into a flat map of string query
 * parameters. buildRequestMap, reached through generateRequestParams, writes only the settings
 * that are set. These are the bbox and its spatial reference, size and image spatial reference,
 * plus format, pixel type, noData, interpolation, compression, band ids, rendering rule, mosaic
 * rule and time when ImageServiceParameters is present. Spatial references go out as JSON when the
 * superclass reports that form is enabled and supported, otherwise as a numeric ID. The where
 * clause is not sent alone but merged into a mosaic rule.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.internal.value.MosaicInfo;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.TimeExtent;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ImageExportParams extends ExportParams {
	private static final long serialVersionUID = 1L;
	private static final String MOSAIC_RULE_KEY = "mosaicRule";
	// -1 marks an unset size; the size parameter is written only when both values are positive.
	int width = -1, height = -1;
	SpatialReference imageSR;
	Envelope extent;
	SpatialReference bboxSR;
	ImageServiceParameters imageServiceParameters;
	private TimeExtent time;
	// Service-level mosaic settings, used to build a mosaic rule only when a where clause is set
	// and the parameters carry no mosaic rule of their own.
	private MosaicInfo mosaicInfo;
	private String where;

	public ImageExportParams() {

	}

	@Override
	public Map generateRequestParams() throws Exception {
		return buildRequestMap();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public SpatialReference getImageSR() {
		return imageSR;
	}

	public void setImageSR(SpatialReference imageSR) {
		this.imageSR = imageSR;
	}

	public Envelope getExtent() {
		return extent;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public SpatialReference getBboxSR() {
		return bboxSR;
	}

	public void setBboxSR(SpatialReference bboxSR) {
		this.bboxSR = bboxSR;
	}

	public ImageServiceParameters getImageServiceParameters() {
		return imageServiceParameters;
	}

	public void setImageServiceParameters(
			ImageServiceParameters imageServiceParameters) {
		this.imageServiceParameters = imageServiceParameters;
	}

	public void setMosaicInfo(MosaicInfo mosaicInfo) {
		this.mosaicInfo = mosaicInfo;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	@Override
	public boolean validate() {
		return true;
	}

	public HashMap<String, String> buildRequestMap() throws Exception {
		HashMap<String, String> outRequestMap = new HashMap<String, String>();
		outRequestMap.put("f", "image");
		if (extent != null) {
			// The bbox value is xmin,ymin,xmax,ymax joined with commas, in that order.
			String bboxStr = extent.getXMin() + "," + extent.getYMin() + ","
					+ extent.getXMax() + "," + extent.getYMax();
			outRequestMap.put("bbox", bboxStr);
			// The bbox spatial reference is written only together with an extent.
			if (bboxSR != null) {
				if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
					outRequestMap.put("bboxSR", toSpatialReferenceJson(bboxSR));
				} else if (bboxSR != null) {
					outRequestMap.put("bboxSR", Integer.toString(bboxSR.getID()));
				}
			}
		}

		// For example, width 800 and height 600 give "800,600"; a zero or negative side leaves
		// size out.
		if (width > 0 && height > 0) {
			String size = width + "," + height;
			outRequestMap.put("size", size);
		}

		if (imageSR != null) {
			if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
				outRequestMap.put("imageSR", toSpatialReferenceJson(imageSR));
			} else {
				outRequestMap.put("imageSR", Integer.toString(imageSR.getID()));
			}
		}

		ImageServiceParameters imageServiceParameters = this.imageServiceParameters;

		if (imageServiceParameters != null) {
			if (imageServiceParameters.getFormat() != null) {
				outRequestMap.put("format", imageServiceParameters.getFormat().toString());
			}

			if (imageServiceParameters.getPixelType() != null) {
				outRequestMap.put("pixelType", imageServiceParameters.getPixelType().toString());
			}

			String noData = imageServiceParameters.getNoData();
			if (StringUtil.isNotEmpty(noData)) {
				outRequestMap.put("noData", noData);
			}

			if (imageServiceParameters.getNoDataInterpretation() != null) {
				outRequestMap.put("noDataInterpretation",
						imageServiceParameters.getNoDataInterpretation().toString());
			}

			if (imageServiceParameters.getInterpolation() != null) {
				outRequestMap.put("interpolation", imageServiceParameters.getInterpolation().toString());
			}

			int compressionQuality = imageServiceParameters
					.getCompressionQuality();
			// A quality of zero or less is treated as unset and not sent.
			if (compressionQuality > 0) {
				outRequestMap.put("compressionQuality",
						Integer.toString(compressionQuality));
			}

			// Band ids are joined with commas, for example {2,1,0} gives "2,1,0"; an empty array
			// gives an empty string.
			int[] bandIds = imageServiceParameters.getBandIds();
			if (null != bandIds) {
				StringBuilder bandIdsStr = new StringBuilder();
				boolean first = true;
				for (int bandId : bandIds) {
					if (first) {
						first = false;
					} else {
						bandIdsStr.append(',');
					}
					bandIdsStr.append(bandId);
				}
				outRequestMap.put("bandIds", bandIdsStr.toString());
			}

			if (imageServiceParameters.getRenderingRule() != null) {
				outRequestMap.put("renderingRule", imageServiceParameters.getRenderingRule().toJson());
			}

			// With a where clause, the rule comes from the parameters' mosaic rule if there is
			// one, else from mosaicInfo; without one, the parameters' rule is sent unchanged.
			if (StringUtil.isNotEmpty(where)) {
				MosaicRule mrule = imageServiceParameters.getMosaicRule();
				if (mrule != null) {
					// Works on a copy so setting the where clause does not change the rule held by
					// imageServiceParameters.
					MosaicRule mosaicRule = new MosaicRule(mrule);
					mosaicRule.setWhere(where);
					outRequestMap.put(MOSAIC_RULE_KEY, mosaicRule.toJson());
				} else if (this.mosaicInfo != null) {
					int method = this.mosaicInfo.getMethod();
					String sortField = this.mosaicInfo.getSortField();
					String sortValue = this.mosaicInfo.getSortValue();
					int operation = this.mosaicInfo.getOperation();

					// A method of -1 means no mosaic method is known; then no mosaicRule parameter
					// is written.
					if (method != -1) {
						MosaicRule m = new MosaicRule();
						m.setMethod(method);
						if (StringUtil.isNotEmpty(sortField)) {
							m.setSortField(sortField);
						}

						if (StringUtil.isNotEmpty(sortValue)) {
							m.setSortValue(sortValue);
						}
						// An operation of -1 is left unset on the new rule.
						if (operation != -1) {
							m.setOperation(operation);
						}
						m.setWhere(where);
						outRequestMap.put(MOSAIC_RULE_KEY, m.toJson());
					}
				}
			} else {
				MosaicRule mrule = imageServiceParameters.getMosaicRule();
				if (mrule != null) {
					outRequestMap.put(MOSAIC_RULE_KEY, mrule.toJson());
				}
			}

			// Time is written only inside this block, so it is sent only when
			// ImageServiceParameters is set.
			if (time != null) {
				outRequestMap.put("time", time.toString());
			}
		}
		return outRequestMap;
	}

	public TimeExtent getTime() {
		return time;
	}

	public void setTime(TimeExtent time) {
		this.time = time;
	}
}
