/*
 * Holds the description of one table field (name, alias, type, editability, nullability, length
 * and an optional domain) and moves it to and from JSON text through the Jackson streaming parser
 * and generator. The type is kept twice: as the service's type name, and as a numeric code that
 * toFieldType derives from it. toEsriFieldType maps a code back to its name. fromJson(String)
 * reads a top-level array and hands each element to fromJson(JsonParser), while toJson writes one
 * field object.
 */
package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Constants for Field type
	 */
	public final static int esriFieldTypeInteger = 10;
	public final static int esriFieldTypeSmallInteger = 20;
	public final static int esriFieldTypeDouble = 30;
	public final static int esriFieldTypeSingle = 40;
	public final static int esriFieldTypeString = 60;
	public final static int esriFieldTypeDate = 50;
	public final static int esriFieldTypeGeometry = 70;
	public final static int esriFieldTypeOID = 80;
	public final static int esriFieldTypeBlob = 90;
	public final static int esriFieldTypeGlobalID = 100;
	public final static int esriFieldTypeGUID = 110;
	public final static int esriFieldTypeRaster = 120;
	public final static int esriFieldTypeXML = 130;

	private static final String INTEGER_TYPE_NAME = "esriFieldTypeInteger";
	private static final String SMALL_INTEGER_TYPE_NAME = "esriFieldTypeSmallInteger";
	private static final String DOUBLE_TYPE_NAME = "esriFieldTypeDouble";
	private static final String SINGLE_TYPE_NAME = "esriFieldTypeSingle";
	private static final String STRING_TYPE_NAME = "esriFieldTypeString";
	private static final String DATE_TYPE_NAME = "esriFieldTypeDate";
	private static final String GEOMETRY_TYPE_NAME = "esriFieldTypeGeometry";
	private static final String OID_TYPE_NAME = "esriFieldTypeOID";
	private static final String BLOB_TYPE_NAME = "esriFieldTypeBlob";
	private static final String GLOBAL_ID_TYPE_NAME = "esriFieldTypeGlobalID";
	private static final String GUID_TYPE_NAME = "esriFieldTypeGUID";
	private static final String RASTER_TYPE_NAME = "esriFieldTypeRaster";
	private static final String XML_TYPE_NAME = "esriFieldTypeXML";

	private String name;
	private String alias;
	/**
	 * type and fieldType are assigned together wherever either is set, so code that changes one
	 * must change the other.
	 */
	private String type; // type in String
	private int fieldType; // type in Int

	private boolean editable;
	/**
	 * Defaults to true, so a field parsed from JSON without a "nullable" key is nullable.
	 */
	private boolean nullable = true;
	private int length;
	private Domain domain = null;

	public Field() {
	}

	/**
	 * Requires a non-null, non-empty name and one of the thirteen known type names. An unknown or
	 * null type makes toFieldType return -1, which is rejected with an exception. editable stays
	 * false and length stays 0.
	 */
	public Field(String name, String alias, String type, Domain domain)
			throws Exception {
		this.name = name;
		if (this.name.equals("")) {
			throw new EsriServiceException("Field Name Empty Exception");
		}
		this.alias = alias;
		this.type = type;
		this.fieldType = toFieldType(this.type);
		if (fieldType < 0) {
			throw new EsriServiceException("Invalid field type: " + this.type);
		}
		this.domain = domain;
	}

	public Field(String name, String alias, String type) throws Exception {
		this(name, alias, type, null);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Field [");
		if (name != null) {
			builder.append("name=").append(name).append(", ");
		}
		if (alias != null) {
			builder.append("alias=").append(alias).append(", ");
		}
		if (type != null) {
			builder.append("type=").append(type).append(", ");
		}
		builder.append("type_int=").append(fieldType)
				.append(", editable=").append(editable).append(", length=")
				.append(length).append(", ");
		if (domain != null) {
			builder.append("domain=").append(domain);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getAlias() {
		return alias;
	}

	public int getFieldType() {
		return fieldType;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isNullable() {
		return nullable;
	}

	public int getLength() {
		return length;
	}

	void setLength(int length) {
		this.length = length;
	}

	public Domain getDomain() {
		return domain;
	}

	/**
	 * Returns an empty list when the text does not start with an array. The parser is closed in
	 * the finally block even when an element fails to parse.
	 */
	public static List<Field> fromJson(String json) throws Exception {
		JsonParser jp = EsriJsonUtils.createParser(json);
		List<Field> list = new ArrayList<Field>();
		try {
			jp.nextToken(); // move to the start array
			if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				list = new ArrayList<Field>();
				// Each nextToken lands on an element's first token. An element that is not an
				// object makes fromJson(jp) return null, so the list gets a null entry.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					list.add(Field.fromJson(jp));
				}
			}
		} finally {
			jp.close();
		}
		return list;
	}

	/**
	 * Expects the parser on START_OBJECT and returns null otherwise. On return the parser rests on
	 * the object's END_OBJECT, so the caller's next nextToken reaches the following element.
	 */
	public static Field fromJson(JsonParser jp) throws Exception {
		Field field = null;

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return field;
		}

		field = new Field();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

			if ("name".equals(fieldName)) {
				field.name = stripPackage(jp.getText());

			} else if ("type".equals(fieldName)) {
				field.type = jp.getText();
				// Unlike the constructor, this path does not reject an unknown type name;
				// fieldType simply becomes -1.
				field.fieldType = Field.toFieldType(field.type);

			} else if ("alias".equals(fieldName)) {
				field.alias = jp.getText();

			} else if ("editable".equals(fieldName)) {
				field.editable = jp.getBooleanValue();

			} else if ("nullable".equals(fieldName)) {
				field.nullable = jp.getBooleanValue();

			} else if ("length".equals(fieldName)) {
				field.length = jp.getIntValue();

			} else if ("domain".equals(fieldName)) {
				field.domain = Domain.fromJson(jp);
			} else {
				// Skips a nested object or array under an unknown key so its inner keys are not
				// read as this field's keys. For a scalar value it does nothing.
				jp.skipChildren();
			}
		}
		return field;
	}

	// keeps only the part after the last dot
	private static String stripPackage(String name) {
		// For "owner.parcels.NAME" the last dot is at index 13, so the result is "NAME". A name
		// without a dot is returned unchanged.
		int i = name.lastIndexOf('.');
		if (i != -1)
			name = name.substring(i + 1);
		return name;
	}

	/**
	 * Writes name, alias and type every time, editable only when true, and length only when
	 * positive, so false and zero come back as the reader's defaults. Neither nullable nor the
	 * numeric code is written; the reader rebuilds the code from type.
	 */
	public static String toJson(Field f) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = EsriJsonUtils.createGenerator(writer);

		jg.writeStartObject();

		jg.writeStringField("name", f.name);
		jg.writeStringField("alias", f.alias);
		jg.writeStringField("type", f.type);

		if (f.editable)
			jg.writeBooleanField("editable", f.editable);

		if (f.length > 0)
			jg.writeNumberField("length", f.length);
		if (f.domain != null) {
			jg.writeFieldName("domain");
			// Inserts the text from Domain.toJson as a raw value, without re-parsing it.
			jg.writeRawValue(Domain.toJson(f.domain));
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * Matches exactly and case-sensitively against the thirteen names; null or any other string
	 * gives -1. For example, "esriFieldTypeDate" gives 50.
	 */
	public static int toFieldType(String ft) {
		if (INTEGER_TYPE_NAME.equals(ft)) {
			return esriFieldTypeInteger;
		} else if (SMALL_INTEGER_TYPE_NAME.equals(ft)) {
			return esriFieldTypeSmallInteger;
		} else if (DOUBLE_TYPE_NAME.equals(ft)) {
			return esriFieldTypeDouble;
		} else if (SINGLE_TYPE_NAME.equals(ft)) {
			return esriFieldTypeSingle;
		} else if (STRING_TYPE_NAME.equals(ft)) {
			return esriFieldTypeString;
		} else if (DATE_TYPE_NAME.equals(ft)) {
			return esriFieldTypeDate;
		} else if (GEOMETRY_TYPE_NAME.equals(ft)) {
			return esriFieldTypeGeometry;
		} else if (OID_TYPE_NAME.equals(ft)) {
			return esriFieldTypeOID;
		} else if (BLOB_TYPE_NAME.equals(ft)) {
			return esriFieldTypeBlob;
		} else if (GLOBAL_ID_TYPE_NAME.equals(ft)) {
			return esriFieldTypeGlobalID;
		} else if (GUID_TYPE_NAME.equals(ft)) {
			return esriFieldTypeGUID;
		} else if (RASTER_TYPE_NAME.equals(ft)) {
			return esriFieldTypeRaster;
		} else if (XML_TYPE_NAME.equals(ft)) {
			return esriFieldTypeXML;
		} else {
			return -1;
		}
	}

	/**
	 * Inverse of toFieldType: each of the thirteen codes maps back to its name, so
	 * toEsriFieldType(toFieldType(s)) returns s for every known name. Any other code, such as -1,
	 * gives null.
	 */
	public static String toEsriFieldType(int ft) {
		if (esriFieldTypeInteger == ft) {
			return INTEGER_TYPE_NAME;
		} else if (esriFieldTypeSmallInteger == ft) {
			return SMALL_INTEGER_TYPE_NAME;
		} else if (esriFieldTypeDouble == ft) {
			return DOUBLE_TYPE_NAME;
		} else if (esriFieldTypeSingle == ft) {
			return SINGLE_TYPE_NAME;
		} else if (esriFieldTypeString == ft) {
			return STRING_TYPE_NAME;
		} else if (esriFieldTypeDate == ft) {
			return DATE_TYPE_NAME;
		} else if (esriFieldTypeGeometry == ft) {
			return GEOMETRY_TYPE_NAME;
		} else if (esriFieldTypeOID == ft) {
			return OID_TYPE_NAME;
		} else if (esriFieldTypeBlob == ft) {
			return BLOB_TYPE_NAME;
		} else if (esriFieldTypeGlobalID == ft) {
			return GLOBAL_ID_TYPE_NAME;
		} else if (esriFieldTypeGUID == ft) {
			return GUID_TYPE_NAME;
		} else if (esriFieldTypeRaster == ft) {
			return RASTER_TYPE_NAME;
		} else if (esriFieldTypeXML == ft) {
			return XML_TYPE_NAME;
		} else {
			return null;
		}
	}
}
