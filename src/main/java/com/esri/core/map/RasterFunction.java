/*
 * Holds a raster function as a name, its arguments and an optional variable name, and converts it
 * to and from JSON with Jackson. fromJson reads the three keys from an object into the string
 * fields and turns the arguments subtree back into JSON text. toJson writes them out, and uses
 * argumentsAsMap instead of the arguments string when the map has entries. equals and hashCode
 * cover all four fields, so two instances holding the same arguments in different forms are
 * unequal.
 */
package com.esri.core.map;

import com.esri.core.internal.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A raster function.
 */
public class RasterFunction implements Serializable {
	/**
	 * These JSON keys are shared by fromJson and toJson, so output from toJson reads back under
	 * the same field names.
	 */
	private static final String FUNCTION_KEY = "rasterFunction";
	private static final String ARGUMENTS_KEY = "rasterFunctionArguments";
	private static final String VARIABLE_NAME_KEY = "variableName";

	private static final long serialVersionUID = 1L;

	String functionName;
	/**
	 * Holds the arguments as JSON text, such as an object of key/value pairs; toJson inserts it
	 * verbatim without checking it.
	 */
	String arguments;
	String variableName;

    /**
     * If this is set setArguments is overrides.
     */
    Map<String,Object> argumentsAsMap;

	/**
	 * Constructor
	 */
	public RasterFunction() {
	}

	/**
	 * Copy Constructor
	 * 
	 * @param params RasterFunction to be copied
	 */
	public RasterFunction(RasterFunction params) {
		// A null source gives an instance whose fields all stay unset.
		if (params != null) {
			this.functionName = params.functionName;
			this.arguments = params.arguments;
			this.variableName = params.variableName;
		}
	}

    /**
     * Getter for functionName.
     * @return function name.
     */
	public String getFunctionName() {
		return functionName;
	}

    /**
     * Setter for functionName.
     * @param functionName function name.
     */
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

    /**
     * Getter for arguments.
     * @return arguments as string containing JSON formatted key,value pairs.
     */
	public String getArguments() {
		return arguments;
	}

    /**
     * Setter for arguments.
     * @param arguments arguments as string containing JSON formatted key,value pairs.
     */
	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

    /**
     * Getter for argumentsAsMap.
     * @return alternative way of setting arguments, if this is set setArguments is overrides.
     */
	public Map<String, Object> getArgumentsAsMap() {
		return argumentsAsMap;
	}

    /**
     * Setter for argumentsAsMap.
     * @param mapArguments alternative way of setting arguments, if this is set setArguments is overrides.
     */
	public void setArgumentsAsMap(Map<String, Object> mapArguments) {
		this.argumentsAsMap = mapArguments;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public static RasterFunction fromJson(JsonParser parser)
			throws JsonParseException, IOException {
		RasterFunction obj = null;

		// Returns null unless the parser is already on the object's START_OBJECT token, so callers
		// must advance to it first.
		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			obj = new RasterFunction();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Steps from the field name onto its value, so getText and readTree read the value
				// rather than the name.
				parser.nextToken();

				if (FUNCTION_KEY.equals(name)) {
					obj.functionName = parser.getText();
				} else if (ARGUMENTS_KEY.equals(name)) {
					ObjectMapper mapper = new ObjectMapper();
					// readTree consumes the whole arguments value, nested objects included, and
					// toString turns it back into JSON text, so the field holds a string rather
					// than a parsed structure.
					JsonNode node = mapper.readTree(parser);
					obj.arguments = node.toString();
				} else if (VARIABLE_NAME_KEY.equals(name)) {
					obj.variableName = parser.getText();
				}
			}
		}
		return obj;
	}

	public String toJson() throws JsonGenerationException, IOException {

		StringWriter writer = new StringWriter();
		JsonGenerator generator = new MappingJsonFactory()
				.createJsonGenerator(writer);
		generator.writeStartObject();

		// Null or empty values are left out of the output rather than written as empty strings.
		if (functionName != null && functionName.length() > 0)
			generator.writeStringField(FUNCTION_KEY, functionName);

		// A non-empty map takes precedence over the string form, and an empty map falls through to
		// the string; e.g. name Slope with map {zFactor=2} yields
		// {"rasterFunction":"Slope","rasterFunctionArguments":{"zFactor":2}}.
		if (argumentsAsMap != null && argumentsAsMap.size() > 0) {
			generator.writeFieldName(ARGUMENTS_KEY);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(generator, argumentsAsMap);
        } else if (StringUtil.isNotEmpty(arguments)) {
            generator.writeFieldName(ARGUMENTS_KEY);
            // The stored text is inserted as-is, so it must already be a well-formed JSON value
            // for the output to parse.
            generator.writeRawValue(arguments);
        }

		if (StringUtil.isNotEmpty(variableName)) {
			generator.writeStringField(VARIABLE_NAME_KEY, variableName);
		}

		generator.writeEndObject();
		// Closing flushes the generator into the StringWriter, so the buffer is read only after
		// this.
		generator.close();

		return writer.getBuffer().toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This is a 31-multiplier hash over the same four fields equals compares, with null
		// counting as 0.
		result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
		result = prime * result + ((argumentsAsMap == null) ? 0 : argumentsAsMap.hashCode());
		result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
		result = prime * result + ((variableName == null) ? 0 : variableName.hashCode());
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
		RasterFunction other = (RasterFunction) obj;
		if (arguments == null) {
			if (other.arguments != null)
				return false;
		} else if (!arguments.equals(other.arguments))
			return false;
		if (argumentsAsMap == null) {
			if (other.argumentsAsMap != null)
				return false;
		} else if (!argumentsAsMap.equals(other.argumentsAsMap))
			return false;
		if (functionName == null) {
			if (other.functionName != null)
				return false;
		} else if (!functionName.equals(other.functionName))
			return false;
		if (variableName == null) {
			if (other.variableName != null)
				return false;
		} else if (!variableName.equals(other.variableName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RasterFunction [functionName=" + functionName + ", arguments=" + arguments + ", mapArguments="
				+ argumentsAsMap + ", variableName=" + variableName + "]";
	}
}
