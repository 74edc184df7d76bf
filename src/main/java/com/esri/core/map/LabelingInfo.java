package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Specifies labeling information for features in a layer.
 * 
 * @see LabelPlacement
 */
public class LabelingInfo implements Serializable {
  private static final String WHERE_KEY = "where";
  /**
   * Written in place of the symbol when none is set, so the output always has a "symbol" object.
   * It is a text symbol with font size 14, a four-element color array, and zero offsets, size and
   * angle.
   */
  private final static String DEFAULT_SYMBOL_JSON = "{\"type\":\"esriTS\",\"font\":{\"size\":14},"
  		+ "\"color\":[0,0,255,255],\"xoffset\":0.0,\"yoffset\":0.0,\"width\":0.0,\"height\":0.0,"
  		+ "\"angle\":0.0}";

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so that fromJson can assign the fields directly.
	 */
	LabelPlacement labelPlacement;
	String labelExpression;
	boolean useCodedValues;
	Symbol symbol;
	/**
	 * Both scales stay 0 when never set or when absent from the JSON.
	 */
	double minScale;
	double maxScale;
	String where;

	
	/**
	 * Gets label placement
	 *           
	 * @return {@link LabelPlacement}
	 */
	public LabelPlacement getLabelPlacement() {
		return labelPlacement;
	}

	/**
	 * Sets label placement
	 * 
	 * @param labelPlacement the LabelPlacement to set
	 */
	public void setLabelPlacement(LabelPlacement labelPlacement) {
		this.labelPlacement = labelPlacement;
	}

	/**
	 * Gets Label expression
	 * 
	 * @return Label expression
	 */
	public String getLabelExpression() {
		return labelExpression;
	}

	/**
	 * Sets Label expression.
	 * 
	 * @param labelExpression 
	 */
	public void setLabelExpression(String labelExpression) {
		this.labelExpression = labelExpression;
	}

	/**
	 * Returns whether or not the coded values in the field value will be used.
	 * 
	 * @return usedCodeValues flag
	 */
	public boolean isUseCodedValues() {
		return useCodedValues;
	}

	/**
	 * Determines whether or not coded values should be returned rather than raw values.
	 * 
	 * @param useCodedValues the useCodedValues to set
	 */
	public void setUseCodedValues(boolean useCodedValues) {
		this.useCodedValues = useCodedValues;
	}


	/**
	 * Gets Symbol that represents the labeling symbol.
	 * 
	 * @return symbol
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * Sets Symbol that represents the labeling symbol.
	 * 
	 * @param symbol the symbol to set
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Gets Minimum scale at which labels will be drawn
	 * 
	 * @return minScale
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Sets Minimum scale at which labels will be drawn
	 * 
	 * @param minScale the minScale to set
	 */
	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Gets Maximum scale at which labels will be drawn
	 * 
	 * @return maxScale
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Sets Maximum scale at which labels will be drawn
	 * 
	 * @param maxScale the maxScale to set
	 */
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Gets {@link LabelingInfo#where}
	 * 
	 * @return the where
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * Sets {@link LabelingInfo#where}
	 * 
	 * @param where the where to set
	 */
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Constructs LabelingInfo from JSON.
	 * 
	 * @param parser
	 *            JSON parser.
	 * 
	 * @return New LabelingInfo instance.
	 * 
	 * @throws Exception
	 */
	public static LabelingInfo fromJson(JsonParser parser) throws Exception {
		// The parser must sit on the object's START_OBJECT. Otherwise this returns null without
		// consuming anything. On return, the parser sits on the matching END_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		LabelingInfo labelingInfo = new LabelingInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Steps from the field name to its value before the value is read.
			parser.nextToken();
			if ("labelPlacement".equals(key)) {
				// An unrecognised placement string leaves the placement null, and toJson then
				// omits it.
				labelingInfo.labelPlacement = LabelPlacement.getLabelPlacement(parser.getText());
			} else if ("labelExpression".equals(key)) {
				labelingInfo.labelExpression = parser.getText();
			} else if ("useCodedValues".equals(key)) {
				// Any text other than "true" (case-insensitive) yields false.
				labelingInfo.useCodedValues = Boolean.parseBoolean(parser.getText());
			} else if ("symbol".equals(key)) {
				labelingInfo.symbol = EsriJsonUtils.readSymbol(parser);
			} else if ("minScale".equals(key)) {
				// Text that is not a number throws NumberFormatException out of fromJson. The same
				// holds for maxScale.
				labelingInfo.minScale = Double.parseDouble(parser.getText());
			} else if ("maxScale".equals(key)) {
				labelingInfo.maxScale = Double.parseDouble(parser.getText());
			} else if (WHERE_KEY.equals(key)) {
				labelingInfo.where = parser.getText();
			} else {
				// Skips the nested object or array of an unknown key, so the loop stays at this
				// object's level. For a scalar, it does nothing.
				parser.skipChildren();
			}
		}
		return labelingInfo;
	}

	/**
	 * Converts an LabelingInfo to JSON
	 * 
	 * @return JSON representation of this object
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
		generator.writeStartObject();
		// A null placement or expression is left out. useCodedValues, symbol and both scales are
		// always written.
		if (labelPlacement != null) {
			generator.writeStringField("labelPlacement", labelPlacement.getValue());
		}
		if (labelExpression != null) {
			generator.writeStringField("labelExpression", labelExpression);
		}
		generator.writeBooleanField("useCodedValues", useCodedValues);
		generator.writeFieldName("symbol");
		if (symbol != null) {
			generator.writeRawValue(symbol.toJson());
		} else {
			generator.writeRawValue(DEFAULT_SYMBOL_JSON);
		}
		generator.writeNumberField("minScale", minScale);
		generator.writeNumberField("maxScale", maxScale);
		// Written even when where is null, as a JSON null.
		generator.writeStringField(WHERE_KEY, where);	
		generator.writeEndObject();

		generator.close();
		return writer.toString();
	}

	/**
	 * Covers the same seven fields as equals. The doubles are folded from doubleToLongBits, and
	 * the boolean uses 1231/1237, matching Double.hashCode and Boolean.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((labelExpression == null) ? 0 : labelExpression.hashCode());
		result = prime * result + ((labelPlacement == null) ? 0 : labelPlacement.hashCode());
		long temp;
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		result = prime * result + (useCodedValues ? 1231 : 1237);
		result = prime * result + (where != null ? where.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass is never equal to a LabelingInfo.
		if (getClass() != obj.getClass())
			return false;
		LabelingInfo other = (LabelingInfo) obj;
		if (labelExpression == null) {
			if (other.labelExpression != null)
				return false;
		} else if (!labelExpression.equals(other.labelExpression))
			return false;
		if (labelPlacement == null) {
			if (other.labelPlacement != null)
				return false;
		} else if (!labelPlacement.equals(other.labelPlacement))
			return false;
		// Scales are compared by bit pattern: NaN equals NaN, but 0.0 differs from -0.0. This
		// keeps equals consistent with hashCode.
		if (Double.doubleToLongBits(maxScale) != Double.doubleToLongBits(other.maxScale))
			return false;
		if (Double.doubleToLongBits(minScale) != Double.doubleToLongBits(other.minScale))
			return false;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		if (useCodedValues != other.useCodedValues)
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}

	
}
