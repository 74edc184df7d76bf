package com.esri.core.internal.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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

	/** Names of MosaicRule's METHOD_ codes 0 to 7, in order. */
	private static final List<String> METHODS = Arrays.asList("none", "attribute", "center", "lockraster", "nadir",
			"northwest", "seamline", "viewpoint");

	/** Names of MosaicRule's OPERATION_ codes 1 to 7, in order. */
	private static final List<String> OPERATIONS = Arrays.asList("blend", "first", "last", "max", "mean", "min", "sum");

	/**
	 * Takes the service's names ("ByAttribute", "NorthWest") and the rule's ("esriMosaicAttribute").
	 */
	static int toMethod(String name) {
		// For example, "esriMosaicAttribute" and "ByAttribute" both give "attribute", code 1, and
		// "NorthWest" gives code 5. A null or unknown name gives -1. Locale.ENGLISH keeps the
		// lowercasing the same in every default locale.
		String n = name == null ? "" : name.toLowerCase(Locale.ENGLISH).replaceFirst("^esrimosaic", "").replaceFirst("^by", "");
		return METHODS.indexOf(n);
	}

	/**
	 * Takes "First" as well as "MT_FIRST".
	 */
	static int toOperation(String name) {
		String n = name == null ? "" : name.toLowerCase(Locale.ENGLISH).replaceFirst("^mt_", "");
		int i = OPERATIONS.indexOf(n);
		// Operation codes start at 1: "MT_FIRST" becomes "first", at index 1, so its code is 2.
		return i < 0 ? -1 : i + 1;
	}
}
