package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One field's popup settings: fields default to visible and not editable until JSON or a setter
 * says otherwise.
 */
public class PopupFieldInfo {
	String fieldName;
	String label;
	PopupFormatValue format;
	boolean visible = true;
	boolean editable = false;
	String tooltip;
	String stringFieldOption;

	public PopupFieldInfo() {
		super();
	}

	/**
	 * Returns the attribute's name.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Sets the attribute's name.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Returns the Field's alias.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the Field's alias.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns format for a field as one of the PopupFormatValue types.
	 */
	public com.esri.core.map.popup.PopupFormatValue getFormat() {
		return format;
	}

	/**
	 * Sets the format for a field to one of the PopupFormatValue types.
	 */
	public void setFormat(com.esri.core.map.popup.PopupFormatValue format) {
		this.format = format;
	}

	/**
	 * Indicates if a field is visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Depicts if a field is visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Specifies if a field is editable.
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Specifies if a field is editable.
	 */
	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	/**
	 * Specifies the tooltip for a field.
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * Specifies the tooltip for a field.
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	@Override
	public String toString() {
		return "PopupFieldInfo [fieldName=" + fieldName + ", label=" + label + ", format=" + format + ", visible="
				+ visible + ", isEditable=" + editable + ", tooltip=" + tooltip + ", stringFieldOption="
				+ stringFieldOption + "]";
	}

	/**
	 * The parser must sit on the object's START_OBJECT. Each key is read, then the parser steps to
	 * its value, so every branch must consume that whole value before the loop moves on.
	 */
	public static PopupFieldInfo fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		PopupFieldInfo fieldinfo = new PopupFieldInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("fieldName".equals(fieldname)) {
				fieldinfo.fieldName = parser.getText();
			} else if ("label".equals(fieldname)) {
				fieldinfo.label = parser.getText();
			} else if ("format".equals(fieldname)) {
				// A JSON null format keeps the field's format null instead of calling the format
				// parser on a non-object token.
				if (!token.equals(JsonToken.VALUE_NULL)) {
					fieldinfo.format = PopupFormatValue.fromJson(parser);
				}
			} else if ("visible".equals(fieldname)) {
				fieldinfo.visible = parser.getBooleanValue();
			} else if ("isEditable".equals(fieldname)) {
				fieldinfo.editable = parser.getBooleanValue();
			} else if ("tooltip".equals(fieldname)) {
				fieldinfo.tooltip = parser.getText();
			} else if ("stringFieldOption".equals(fieldname)) {
				fieldinfo.stringFieldOption = parser.getText();
			} else {
				// Skips a whole nested object or array under an unknown key, so its inner tokens
				// are not read as keys of this object.
				parser.skipChildren(); // unknown, ignore
			}
		}
		return fieldinfo;
	}

	/**
	 * Null strings and a null format are left out, but visible and isEditable are always written.
	 * The format is inserted as raw JSON text from its own toJson.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);

		generator.writeStartObject();
		if (fieldName != null) {
			generator.writeStringField("fieldName", fieldName);
		}
		if (label != null) {
			generator.writeStringField("label", label);
		}
		if (format != null) {
			generator.writeFieldName("format");
			generator.writeRawValue(format.toJson());
		}
		generator.writeBooleanField("visible", visible);
		generator.writeBooleanField("isEditable", editable);
		if (tooltip != null) {
			generator.writeStringField("tooltip", tooltip);
		}
		if (stringFieldOption != null) {
			generator.writeStringField("stringFieldOption", stringFieldOption);
		}

		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}
}
