package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A named geoprocessing value. Its subclass is picked from the data type of the JSON, as task
 * infos map it.
 */
public abstract class GPParameter {

	private String paramName;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * The value as the request parameter of this input.
	 */
	public abstract String generateValueParams() throws Exception;

	/**
	 * Reads the value; the parser is on its first token.
	 */
	abstract void readValue(JsonParser parser) throws Exception;

	/**
	 * Reads {"paramName", "dataType", "value"}. An unknown data type is kept as a GPString
	 * holding the value's text.
	 */
	public static GPParameter createFromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPParameter.");
		String paramName = null;
		String dataType = null;
		String value = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("paramName".equals(name))
				paramName = parser.getText();
			else if ("dataType".equals(name))
				dataType = parser.getText();
			else if ("value".equals(name) && parser.getCurrentToken() != JsonToken.VALUE_NULL)
				value = EsriJsonUtils.readTree(parser).toString();
			else
				parser.skipChildren();
		}
		GPTaskInfo.GPParameterInfo info = new GPTaskInfo.GPParameterInfo();
		// A missing dataType goes in as empty text. A type that getDataType does not map,
		// returning null, falls back to GPString.
		info.setDataType(dataType == null ? "" : dataType);
		Class<?> type = info.getDataType() == null ? GPString.class : info.getDataType();
		// Every mapped subclass needs a no-argument constructor.
		GPParameter param = (GPParameter) type.getDeclaredConstructor().newInstance();
		param.setParamName(paramName);
		if (value != null) {
			// The value is captured as text because dataType may come after it in the object. A
			// fresh parser is moved onto its first token, which is where readValue expects to
			// start.
			JsonParser valueParser = EsriJsonUtils.createParser(value);
			valueParser.nextToken();
			param.readValue(valueParser);
		}
		return param;
	}
}
