package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes media info descriptor from JSON.
 */
public class PopupMediaInfo {

	/**
	 * Type names match case-insensitively, so "image" and "IMAGE" both resolve; toJson writes the
	 * lowercase form back.
	 */
	public enum MEDIA_TYPE {
		IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART;
		public static MEDIA_TYPE fromString(String s) {
			if (s != null) {
				for (MEDIA_TYPE e : MEDIA_TYPE.values()) {
					if (s.equalsIgnoreCase(e.toString()))
						return e;
				}
			}
			// A null, empty or unknown type string yields null, not an exception, so callers must
			// expect a null type.
			return null;
		}
	}

	String title;
	String caption;
	MEDIA_TYPE type;
	PopupMediaValue value;

	/**
	 * Returns the title of PopupMediaInfo.
	 * 
	 * @return title Of PopupMediaInfo.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title to PopupMediaInfo.
	 * 
	 * @param title
	 *            title of PopupMediaInfo.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the caption of PopupMediaInfo.
	 * 
	 * @return Caption of PopupMediaInfo.
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * Sets the caption to PopupMediaInfo.
	 * 
	 * @param caption
	 *            caption of PopupMediaInfo.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Returns the type of PopupMediaInfo.
	 * 
	 * @return Enum PopupMediaInfo.
	 */
	public MEDIA_TYPE getType() {
		return type;
	}

	/**
	 * Sets the type to PopupMediaInfo.
	 * 
	 * @param type
	 *            media type of PopupMediaInfo.
	 */
	public void setType(MEDIA_TYPE type) {
		this.type = type;
	}

	/**
	 * Returns the values of PopupMediaInfo.
	 * 
	 * @return value of PopupMediaInfo rendering.
	 */
	public PopupMediaValue getValue() {
		return value;
	}

	/**
	 * Sets the value to PopupMediaInfo.
	 * 
	 * @param value
	 *            value of PopupMediaInfo.
	 */
	public void setValue(PopupMediaValue value) {
		this.value = value;
	}

	/**
	 * Convert from JSON string
	 * 
	 * @param parser
	 *            The jsonparser.
	 * @return PopupMediaInfo
	 * @throws Exception
	 */
	public static PopupMediaInfo fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");

		PopupMediaInfo popupInfo = new PopupMediaInfo();

		// Loops over the object's fields until its closing brace; each iteration must consume
		// exactly one field and its value or later fields are misread.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken(); // move to value, or START_OBJECT or
								// START_ARRAY
			if ("title".equals(fieldname)) {
				// An explicit JSON null leaves the field untouched rather than storing a null or
				// the text "null".
				if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
					popupInfo.title = parser.getText();
			} else if ("caption".equals(fieldname)) {
				if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
					popupInfo.caption = parser.getText();
			} else if ("type".equals(fieldname)) {
				String type = null;
				if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
					type = parser.getText();
				if (type != null) {
					// An unrecognised type string sets type to null, which toJson then omits from
					// its output.
					popupInfo.type = MEDIA_TYPE.fromString(type);
				}
			} else if ("value".equals(fieldname)) {
				// The value object is read in place; it must consume up to its own END_OBJECT so
				// this loop resumes at the next field.
				popupInfo.value = PopupMediaValue.fromJson(parser);
			} else
				parser.skipChildren();
		}

		return popupInfo;
	}

	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator jgen = EsriJsonUtils.createGenerator(writer);

		jgen.writeStartObject();
		if (title != null) {
			jgen.writeStringField("title", title);
		}
		if (caption != null) {
			jgen.writeStringField("caption", caption);
		}
		if (type != null) {
			// Written in lowercase, for example PIECHART becomes "piechart"; fromString reads it
			// back in any case.
			jgen.writeStringField("type", type.toString().toLowerCase());
		}
		if (value != null) {
			jgen.writeFieldName("value");
			// The value is already serialised JSON, so it is inserted raw instead of being quoted
			// as a string.
			jgen.writeRawValue(value.toJson());
		}

		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal objects always share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((caption == null) ? 0 : caption.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupMediaInfo other = (PopupMediaInfo) obj;
		if (caption == null) {
			if (other.caption != null)
				return false;
		} else if (!caption.equals(other.caption))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		// Enum constants are singletons, so identity comparison suffices and also handles null.
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PopupMediaInfo [Title=" + title + ", " + "Caption=" + caption
				+ ", Type=" + type + ", Value=" + value + "]";
	}

}
