package com.esri.core.internal.value;

import com.esri.core.map.MosaicRule;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;

/**
 * The default mosaic settings of an image service (defaultMosaicMethod, sortField, sortValue,
 * mosaicOperator), used to build the mosaic rule of exports. Method and operation are
 * MosaicRule's codes, -1 when the service names none or one that is not known.
 */
public class MosaicInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	int method = -1;

	String sortField;

	String sortValue;

	int operation = -1;

	public int getMethod() {
		return method;
	}

	public String getSortField() {
		return sortField;
	}

	public String getSortValue() {
		return sortValue;
	}

	public int getOperation() {
		return operation;
	}

	/**
	 * Reads the whole service description, so the result is an ImageServiceInfo.
	 */
	public static MosaicInfo fromJson(JsonParser parser, String url) throws Exception {
		return ImageServiceInfo.parse(parser, url);
	}

	static int toMethod(String name) {
		if (name == null) {
			return -1;
		}
		String n = name.toLowerCase(java.util.Locale.ENGLISH);
		if (n.startsWith("esrimosaic")) {
			n = n.substring("esrimosaic".length());
		}
		if (n.equals("none")) {
			return MosaicRule.METHOD_NONE;
		} else if (n.equals("byattribute") || n.equals("attribute")) {
			return MosaicRule.METHOD_ATTRIBUTE;
		} else if (n.equals("center")) {
			return MosaicRule.METHOD_CENTER;
		} else if (n.equals("lockraster")) {
			return MosaicRule.METHOD_LOCKRASTER;
		} else if (n.equals("nadir")) {
			return MosaicRule.METHOD_NADIR;
		} else if (n.equals("northwest")) {
			return MosaicRule.METHOD_NORTHWEST;
		} else if (n.equals("seamline")) {
			return MosaicRule.METHOD_SEAMLINE;
		} else if (n.equals("viewpoint")) {
			return MosaicRule.METHOD_VIEWPOINT;
		}
		return -1;
	}

	static int toOperation(String name) {
		if (name == null) {
			return -1;
		}
		String n = name.toUpperCase(java.util.Locale.ENGLISH);
		if (n.startsWith("MT_")) {
			n = n.substring(3);
		}
		if (n.equals("BLEND")) {
			return MosaicRule.OPERATION_BLEND;
		} else if (n.equals("FIRST")) {
			return MosaicRule.OPERATION_FIRST;
		} else if (n.equals("LAST")) {
			return MosaicRule.OPERATION_LAST;
		} else if (n.equals("MAX")) {
			return MosaicRule.OPERATION_MAX;
		} else if (n.equals("MEAN")) {
			return MosaicRule.OPERATION_MEAN;
		} else if (n.equals("MIN")) {
			return MosaicRule.OPERATION_MIN;
		} else if (n.equals("SUM")) {
			return MosaicRule.OPERATION_SUM;
		}
		return -1;
	}
}
