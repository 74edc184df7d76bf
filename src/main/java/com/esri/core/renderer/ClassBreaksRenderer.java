package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renders unique symbols based on ordered numeric value ranges.
 */
public class ClassBreaksRenderer extends BaseRenderer {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "classBreaks";

	/**
	 * Breaks are keyed by classMaxValue, so the map keeps them in ascending order of their upper
	 * bound. Two breaks with the same max cannot coexist; the later one replaces the earlier.
	 */
	TreeMap<Double, ClassBreak> classBreaks = new TreeMap<Double, ClassBreak>();
	double minValue;
	String field;
	Symbol defaultSymbol = null;
	String defaultLabel = null;

	NormalizationType normalizationType = NormalizationType.None;
	double normalizationTotal;
	String normalizationField;

	public ClassBreaksRenderer() {
		super();
	}

	public ClassBreaksRenderer(JsonNode json) throws Exception {
		super(json);

		if (json == null)
			return;

		JsonNode nNode;

		nNode = json.get("field");
		if (nNode != null && !nNode.isNull()) {
			field = nNode.getTextValue();
		}

		nNode = json.get("normalizationType");
		if (nNode != null && !nNode.isNull()) {
			normalizationType = NormalizationType.fromString(nNode
					.getTextValue());
		}

		nNode = json.get("normalizationField");
		if (nNode != null && !nNode.isNull()) {
			normalizationField = nNode.getTextValue();
		}

		nNode = json.get("normalizationTotal");
		if (nNode != null && !nNode.isNull()) {
			normalizationTotal = nNode.getDoubleValue();
		}

		nNode = json.get("minValue");
		if (nNode != null && !nNode.isNull()) {
			minValue = nNode.getDoubleValue();
		}

		nNode = json.get("defaultSymbol");
		if (nNode != null && !nNode.isNull()) {
			defaultSymbol = SymbolHelper.parseSymbol(nNode);
		}

		nNode = json.get("defaultLabel");
		if (nNode != null && !nNode.isNull()) {
			defaultLabel = nNode.getTextValue();
		}

		nNode = json.get("classBreakInfos");
		if (nNode != null && !nNode.isNull()) {
			if (nNode.isArray()) {
				for (JsonNode sNode : nNode) {
					ClassBreak cb = new ClassBreak(sNode);
					// If a later entry in classBreakInfos has the same classMaxValue as an earlier
					// one, it replaces the earlier one.
					classBreaks.put(cb.classMaxValue, cb);
				}
			}
		}

	}

	/**
	 * @deprecated
	 */
	@SuppressWarnings("deprecation")
  @Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature)graphic);
	}

	@Override
  public Symbol getSymbol(Feature graphic) {
		// The default symbol is returned when the attribute is null or its text is not a number.
		Symbol symbolOut = defaultSymbol;

		Object attribute = graphic.getAttributeValue(field);

		try {
			if (attribute != null) {
				// The attribute's string form is parsed, so both numeric and numeric-text
				// attributes work. Any other text throws NumberFormatException, which is caught
				// below.
				double value = Double.parseDouble(attribute.toString());
				switch (getNormalizationType()) {
				case ByLog:
					// For example, 1000 becomes 3. Zero gives -Infinity and a negative value gives
					// NaN.
					value = Math.log10(value);
					break;
				case ByField:
					Object obj = graphic.getAttributeValue(getNormalizationField());
					// When the normalizing attribute is null, the value is used unnormalized. A
					// zero divisor gives Infinity or NaN under double arithmetic.
					if (obj != null)
						value = value / Double.parseDouble(obj.toString());
					break;
				case ByPercentOfTotal:
					// For example, a value of 25 with a total of 200 becomes 12.5.
					value = (value / getNormalizationTotal()) * 100.0;
					break;
				case None:
					// do nothing
				}

				// the first break whose max value is not below the value
				ClassBreak cb = null;
				// tailMap keeps keys >= value, so a value equal to a break's max falls in that
				// break. With maxes 10, 20, 30: 10 picks 10, 15 picks 20, 31 picks nothing. NaN
				// sorts above every Double, so it also picks nothing.
				SortedMap<Double, ClassBreak> map = classBreaks.tailMap(value);
				if (map != null && !map.isEmpty()) {
					Double firstKey = map.firstKey();
					cb = classBreaks.get(firstKey);
				}
				
				// A value above every break yields null, not the default symbol.
				symbolOut = cb != null ? cb.getSymbol() : null;

			}
		} catch (NumberFormatException e) {
			// non-numeric values keep the default symbol
		}

		return symbolOut;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * This returns the live map, so edits through it change rendering directly.
	 */
	public TreeMap<Double, ClassBreak> getClassBreakInfos() {
		return classBreaks;
	}

	public void setClassBreakInfos(TreeMap<Double, ClassBreak> classBreakInfos) {
		// The map is stored as passed, not copied.
		this.classBreaks = classBreakInfos;
	}

	public boolean addClassBreak(ClassBreak classbreak) {
		if (classbreak != null) {
			// The return value is true only when an existing break with the same max was replaced.
			// Adding a new break returns false.
			ClassBreak oldValue = classBreaks.put(classbreak.classMaxValue,
					classbreak);

			if (oldValue != null)
				return true;
		}
		return false;
	}

	public boolean removeClassBreak(ClassBreak classbreak) {
		if (classbreak != null) {
			// Removal is by classMaxValue, so whichever break holds that max is removed, even if
			// it is a different instance.
			ClassBreak oldValue = classBreaks.remove(classbreak.classMaxValue);

			if (oldValue != null)
				return true;
		}
		return false;
	}

	@Override
	protected void toJson(JsonGenerator w) throws Exception {
		super.toJson(w);

		w.writeStringField("field", field);

		// The normalization field or total is written only for the type that uses it.
		if (normalizationType != NormalizationType.None) {
			w.writeStringField("normalizationType", normalizationType.getValue());

			if (normalizationType == NormalizationType.ByField) {
				w.writeStringField("normalizationField",normalizationField);
			} else if (normalizationType == NormalizationType.ByPercentOfTotal) {
				w.writeNumberField("normalizationTotal", normalizationTotal);
			}
		}
		
		if (defaultSymbol != null) {
			w.writeFieldName("defaultSymbol");
			w.writeRawValue(defaultSymbol.toJson());
		}

		// An empty label is omitted, the same as a null one.
		if (defaultLabel != null && defaultLabel.length() > 0) {
			w.writeStringField("defaultLabel",defaultLabel);
		}

		w.writeNumberField("minValue", minValue);

		w.writeFieldName("classBreakInfos");
		w.writeStartArray();
		boolean first = true;
		for (ClassBreak cb : classBreaks.values()) {
			// Each break is written as raw pre-serialized JSON, which the generator does not
			// separate, so commas are inserted by hand.
			if (first)
				first = false;
			else
				w.writeRaw(",");
			w.writeRaw(cb.toJson());
		}

		w.writeEndArray();
	}

	public List<FeatureTemplate> toTemplates(Geometry.Type geometryType) {
		List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();

		FeatureTemplate.DRAWING_TOOL drawingTool = EsriJsonUtils.getDrawingTool(geometryType);
		// A single template is produced, named after the field, with an empty attribute map.
		FeatureTemplate template = new FeatureTemplate(field,
				ClassBreaksRenderer.TYPE, new HashMap<String, Object>(),
				drawingTool);
		templates.add(template);

		return templates;
	}

	@Override
	protected String getType() {
		return TYPE;
	}

	/**
	 * Gets the default symbol for this renderer. <br>
	 * 
	 * @return The symbol to use when rendering.
	 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Sets the default symbol for this renderer. <br>
	 * 
	 * @param symbol
	 *            The symbol to use when rendering.
	 */
	public void setDefaultSymbol(Symbol symbol) {
		this.defaultSymbol = symbol;
	}

	public String getDefaultLabel() {
		return defaultLabel;
	}

	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	public NormalizationType getNormalizationType() {
		return normalizationType;
	}

	/**
	 * Method to set how data values are normalized before they are matched
	 * against the class breaks.
	 */
	public void setNormalizationType(NormalizationType normalizeType) {
		normalizationType = normalizeType;
	}

	public String getNormalizationField() {
		return normalizationField;
	}

	/**
   * Method to set the normalization field for normalization type ByField.
   * If normalization is specified as ByField, the renderer calculates a normalized 
   * value by dividing the data value by the value of the field specified by this method.
	 */
	public void setNormalizationField(String normalizeField) {
		normalizationField = normalizeField;
	}

	public double getNormalizationTotal() {
		return normalizationTotal;
	}

	/**
   * Method to set the normalization total for normalization type ByPercentOfTotal.
   * If normalization is specified as ByPercentOfTotal, the renderer calculates a normalized 
   * value by dividing the data value by the total specified by this method and multiplying by 100.
	 */
	public void setNormalizationTotal(double normalizeTotal) {
		normalizationTotal = normalizeTotal;
	}
}
