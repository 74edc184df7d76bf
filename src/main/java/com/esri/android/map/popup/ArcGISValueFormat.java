/*
 * Turns a popup feature's attribute values and title templates into display strings. formatValue
 * with no field info treats the value as a template, and substituteAttributes replaces each
 * {field} with the feature's attribute, formatted through getCodedValueAndFormat when the popup
 * info has a field info of that name. formatValue with field info goes straight to
 * getCodedValueAndFormat, which maps coded values and type ids to names or applies the field's
 * format, with a fallback for field type 50. getDomain picks the domain, preferring one built from
 * feature types, then the feature type's own domain, then the field's.
 */
package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides formatting functionality for attribute values of a Feature
 */

public class ArcGISValueFormat {

	private Popup popup;
	/**
	 * Shared static formatters, created once at class load with the locale that is the default at
	 * that moment.
	 */
	private static final NumberFormat numberFormat = NumberFormat
		.getInstance(Locale.getDefault());
	static final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * Constructs with specified parameters.
	 * @param popup
	 */
	public ArcGISValueFormat(Popup popup) {
		this.popup = popup;
	}

	/**
	 * Formats a value using FieldInfo.
	 * @param value
	 * @param f
	 * @return formatted value
	 */
	public String formatValue(Object value,
		com.esri.core.map.popup.PopupFieldInfo f) {
		return formatValue(popup.mFeatureType, value, f);
	}

	/**
	 * Formats the value.
	 * @param t
	 * @param v
	 * @param f
	 * @return the formatted value
	 */
	public String formatValue(FeatureType t, Object v,
		com.esri.core.map.popup.PopupFieldInfo f) {

		// A null value formats as an empty string, not null.
		String value = "";

		if (v == null) {
			return value;
		}

		if (f == null) {
			value = substituteAttributes(t, String.valueOf(v));
		} else {
			value = getCodedValueAndFormat(t, v, f);
		}
		return value;
	}

	/**
	 * Gets the coded value of a FieldInfo.
	 * @param t
	 * @param v
	 * @param f
	 * @return the coded value
	 */
	protected String getCodedValueAndFormat(FeatureType t, Object v,
		PopupFieldInfo f) {

		if (v == null) {
			return "";
		}

		ArcGISPopupInfo pi = null;
		// A non-ArcGIS popup info is wrapped so its fields and types can be read.
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			pi = new ArcGISPopupInfo(popup.popupInfo);
		} else {
			pi = (ArcGISPopupInfo) popup.popupInfo;
		}

		String formattedValue = v.toString();		

		Field fld = pi.getField(f.getFieldName());
		Domain domain = getDomain(t, f, fld);

		if (domain != null && domain instanceof CodedValueDomain) {
			CodedValueDomain cvd = (CodedValueDomain) domain;
			// Codes are looked up by String.valueOf(v), so a value of 1.0 looks for the key "1.0".
			// For field type 30, each non-empty key is then parsed as a Double and compared, so
			// the key "1" still matches 1.0. An unmatched value falls back to its string form.
			formattedValue = cvd.getCodedValues().get(String.valueOf(v));

			if (formattedValue == null) {
				if (fld.getFieldType() == 30) {
					Map.Entry<String, String> codedValue = null;;
					Map<String, String> codedValues = cvd.getCodedValues();
					for (Map.Entry<String, String> en : codedValues.entrySet()) {
						if ((!StringUtil.isEmpty(en.getKey()) && Double.valueOf(en.getKey()).equals((Double)v))){
							codedValue = en;
							break;
						}
					}
					if(codedValue != null)
					{
						formattedValue = codedValue.getValue();
					}
				}
				if (formattedValue == null) {
					formattedValue = String.valueOf(v);
				}					
			}
		} else if (f.getFieldName().equals(pi.getTypeIdField())) {
			FeatureType[] types = pi.getTypes();
			if (types != null) {
				for (FeatureType type : types) {
					if (type.getTemplates() == null) {
						// Types without templates match on their id string. Types with templates
						// match on the prototype's value for this field, which defaults to the
						// type id.
						if (type.getId().equals(String.valueOf(v))) {
							formattedValue = type.getName();
							break;
						}
					} else {
						for (FeatureTemplate template : type.getTemplates()) {
							if (template.getPrototype() != null) {
								Object value = template.getPrototype().get(
									f.getFieldName());
								if (value == null) {
									value = type.getId();
								}
								if (value.equals(v)) {
									formattedValue = template.getName();
									break;
								}
							}
						}
					}

				}
			}
		} else {
			
			boolean formatOK = false;
			try {	
				// The field's own format wins. formatOK stays false if there is no format or if
				// parsing fails, which lets the fallback below run.
				if(f.getFormat() != null)
				{
					formattedValue = f.getFormat().formattedValue(v);
					formatOK = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if (!formatOK && fld != null) {
				// For field type 50, numbers become a Date shown through formatValue(Object).
				// Other values go through DateFormat, and a value it rejects with
				// IllegalArgumentException is shown with toString.
				if (fld.getFieldType() == 50) {
					if (v instanceof Number) {
						// Date fields given as numbers are epoch milliseconds.
						Date d = new Date(((Number) v).longValue());	
						formattedValue = formatValue(d);						
					} else{
						try{
							formattedValue = formatValue(DateFormat.getDateInstance().format(v));
						}
						catch(IllegalArgumentException e){
							formattedValue = v.toString();
						}
					}
				}
			}
		}
		return formattedValue;
	}
	
	/**
	 * Gets the domain of a FieldInfo.
	 * @param t
	 * @param f
	 * @param fld
	 * @return the domain of a FieldInfo
	 */
	public Domain getDomain(FeatureType t, PopupFieldInfo f, Field fld) {
		ArcGISPopupInfo pi = null;
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			pi = new ArcGISPopupInfo(popup.popupInfo);
		} else {
			pi = (ArcGISPopupInfo) popup.popupInfo;
		}
		
		//Look for type is the first priority
		Domain domain = null;
		String typeField = pi.getTypeIdField();
		// The type-id field gets a coded domain built from id to name pairs. The linked map keeps
		// the types in their given order, and types without a name are skipped.
		if(typeField != null && typeField.equals(f.getFieldName()))
		{
			LinkedHashMap<String, String> codedValues = new LinkedHashMap<String, String>();
			FeatureType[] types = pi.getTypes();
			if (types != null) {
				for (FeatureType type : types) {
					if(type != null && type.getName() != null)
					{
						codedValues.put(type.getId(), type.getName());
					}
				}
			}
			if(codedValues.size() > 0)
			{
				domain = new CodedValueDomain(f.getFieldName(), codedValues);
			}
		}
		
		if (domain == null && t != null && t.getDomains() != null) {
			domain = t.getDomains().get(f.getFieldName());
			// An inherited domain from the feature type is dropped, so the field's own domain is
			// used instead.
			if (domain instanceof InheritedDomain) {
				domain = null;
			}
		}

		if (domain == null && fld != null) {
			domain = fld.getDomain();
		}
		return domain;
	}

	/**
	 * Replacing attributes in string.
	 * @param t
	 * @param s
	 * @return the formatted string result
	 */
	String substituteAttributes(FeatureType t, String s) {
		// Matches each {...} segment that contains no closing brace.
		String r = "\\{[^\\}]*\\}";
		if (s == null) {
			return s;
		}
		Pattern p = Pattern.compile(r);
		String input = s;
		Matcher m = p.matcher(input);

		String result = s;
		// Substitution is attempted only when the feature exists and has attributes; otherwise the
		// template is returned unchanged.
		if (popup.feature != null && !popup.feature.getAttributes().isEmpty()
				&& m != null) {
			boolean replaced = false;
			while (m.find()) {
				// Takes the text between the braces, so "{NAME}" gives "NAME".
				String key = m.group().substring(1,
					m.group().indexOf("}", 1));
				Object value = popup.feature.getAttributeValue(key);
				if (value != null && popup.popupInfo instanceof ArcGISPopupInfo) {
					for (PopupFieldInfo f : ((ArcGISPopupInfo) popup.popupInfo)
						.getFieldInfos().values()) {
						if (f.getFieldName().equalsIgnoreCase(key)) {
							value = getCodedValueAndFormat(t, value, f);
							break;
						}
					}
				}
				// Replaces every occurrence of that key in the running result. An attribute with
				// no value becomes empty, and quoteReplacement keeps any $ or \ in the value
				// literal.
				result = Pattern.compile(String.format("\\{%1$s\\}", key))
					.matcher(result).replaceAll(
						value == null ? "" : Matcher.quoteReplacement(value
							.toString()));
				replaced = true;
			}

			if (replaced) {
				s = result;
			}
		}
		return s;
	}

	/**
	 * Formats a value.
	 * @param v
	 * @return the formatted value
	 */
	public String formatValue(Object v) {
		if (v == null) {
			return null;
		}

		String value = null;
		// Numbers are formatted with the locale's NumberFormat, so 1234.5 becomes "1,234.5" in a
		// US locale. Integer is widened to long and Float to double first.
		if (v instanceof Double)
			value = numberFormat.format((Double) v);
		else if (v instanceof Long)
			value = numberFormat.format((Long) v);
		else if (v instanceof Integer) {
			Integer i = (Integer) v;
			value = numberFormat.format(i.longValue());
		} else if (v instanceof Float) {
			Float f = (Float) v;
			value = numberFormat.format(f.doubleValue());
		} else if (v instanceof Date) {
			value = dateFormat.format(v);
		} else {
			value = v.toString();
		}
		return value;
	}
}
