package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class contains information about a query object embedded in a web map. 
 * 
 */
public class WebMapQuery {
	
    /**
     * These are keys expected in each parameter table.
     */
    public final static String PARAM_FIELD = "field";
    public final static String PARAM_OPERATOR = "operator";
    public final static String PARAM_PROMPT = "prompt";
    public final static String PARAM_DEFAULTVALUE = "defaultValue";
    public final static String PARAM_HELPTIP = "helpTip";

	/**
	 * The fields are package-private, so code in this package may set them directly.
	 */
	String displayField;
	String name;
	List<Hashtable<String, Object>> parameters;
	String url;
	List<String> visibleFields;
	String whereClause;

	/*
	 * Returns a string representation of the WebMapQuery object; the lists
	 * show at most their first 10 entries.
	 */
	@Override
	public String toString() {
		// Lists are capped at their first 10 entries to keep the output short. subList only views
		// the list and does not copy it.
		return "WebMapQuery [displayField=" + displayField + ", name=" + name
				+ ", parameters="
				+ ((parameters != null) ? (parameters.subList(0,
						Math.min(parameters.size(), 10))) : null) + ", url="
				+ url + ", visibleFields="
				+ ((visibleFields != null) ? (visibleFields.subList(0,
						Math.min(visibleFields.size(), 10))) : null)
				+ ", whereClause=" + whereClause + "]";
	}

	/**
	 * Gets the name of the field representing the display value of the field's
	 * domain.
	 * 
	 * @return The name of the field representing the display value of the
	 *         field's domain.
	 */
	public String getDisplayField() {
		return displayField;
	}

	/**
	 * Gets the query name that appears in the query expression user interface.
	 * 
	 * @return The query name that appears in the query expression user
	 *         interface.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The properties of the query parameter for multiple parameter queries.
	 * 
	 * @return The properties of the query parameter for multiple parameter
	 *         queries.
	 */
	public List<Hashtable<String, Object>> getParameters() {
		return parameters;
	}

	/**
	 * The URL of the layer.
	 * 
	 * @return the URL of the layer
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Gets the field names to be displayed in the popup window when the user
	 * clicks on a feature for a layer.
	 * 
	 * @return The field names to be displayed in the popup window when the user
	 *         clicks on a feature for a layer.
	 */
	public List<String> getVisibleFields() {
		return visibleFields;
	}

	/**
	 * The query's WHERE clause.
	 * 
	 * @return The query's WHERE clause
	 */
	public String getWhereClause() {
		return whereClause;
	}

	public static WebMapQuery fromJson(JsonParser jsonParser)
			throws Exception {

		// Returns null when the parser is not on this object's START_OBJECT.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		WebMapQuery webMapQuery = new WebMapQuery();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			// get the current token
			String name = jsonParser.getCurrentName();
			// move from field name to field value
			jsonParser.nextToken();
			if ("displayField".equals(name)) {
				webMapQuery.displayField = jsonParser.getText();
			} else if ("name".equals(name)) {
				webMapQuery.name = jsonParser.getText();
			} else if ("parameters".equals(name)) {
				// The value must be an array. Each element's start token goes to readAttributes,
				// which fills one table per element, in order.
				webMapQuery.parameters = new ArrayList<Hashtable<String, Object>>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					Hashtable<String, Object> parameter= new Hashtable<String, Object>();
					EsriJsonUtils.readAttributes(jsonParser, parameter);
					webMapQuery.parameters.add(parameter);
				}
			} else if ("url".equals(name)) {
				webMapQuery.url = jsonParser.getText();
			} else if ("visibleFields".equals(name)) {
				webMapQuery.visibleFields = new ArrayList<String>();
				// The value must be an array of scalars. A non-string element is kept in its
				// textual form.
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					webMapQuery.visibleFields.add(jsonParser.getText());
				}
			} else if ("whereClause".equals(name)) {
				webMapQuery.whereClause = jsonParser.getText();
			} else {
				// Unknown fields are skipped, including any nested content.
				jsonParser.skipChildren();
			}
		}

		return webMapQuery;
	}
}
