package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The information about a GP task.
 */
public class GPTaskInfo {

	/**
	 * The type of execution.<br/>
	 * ESRI_EXECUTION_TYPE_ASYNCHRONOUS - Asynchronous task.<br/>
	 * ESRI_EXECUTION_TYPE_SYNCHRONOUS - Synchronous task.<br/>
	 */
	public enum ExecutionType {
		ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"), ESRI_EXECUTION_TYPE_SYNCHRONOUS(
				"esriExecutionTypeSynchronous");

		String value;

		/**
		 * Returns null when the text matches neither value, unlike the other fromString methods
		 * here, which fall back to a default. Both checks run, and the last match wins.
		 */
		static ExecutionType fromString(String s) {
			ExecutionType paramType = null;
			if (s.equalsIgnoreCase("esriExecutionTypeSynchronous")) {
				paramType = ExecutionType.ESRI_EXECUTION_TYPE_SYNCHRONOUS;
			}
			if (s.equalsIgnoreCase("esriExecutionTypeAsynchronous")) {
				paramType = ESRI_EXECUTION_TYPE_ASYNCHRONOUS;
			}
			return paramType;
		}

		ExecutionType(String value) {
			this.value = value;
		}

		/**
		 * 
		 * The value of the enumeration.
		 * 
		 * @return The string representation of the enumeration.
		 */
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Enumeration of possible parameter types.<br/>
	 * ESRI_GP_PARAMETER_TYPE_REQUIRED - Required parameter.<br/>
	 * ESRI_GP_PARAMETER_TYPE_OPTIONAL - Optional parameter.<br/>
	 * ESRI_GP_PARAMETER_TYPE_DERIVED - Derived parameter.<br/>
	 */
	public enum ParamType {
		ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"), ESRI_GP_PARAMETER_TYPE_OPTIONAL(
				"esriGPParameterTypeOptional"), ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");

		String value;

		ParamType(String value) {
			this.value = value;
		}

		/**
		 * 
		 * The value of the enumeration.
		 * 
		 * @return The string representation of the enumeration.
		 */
		@Override
		public String toString() {
			return value;
		}

		static ParamType fromString(String s) {
			// Defaults to required, so an unrecognised or misspelt type is treated as required
			// rather than rejected. A null string throws NullPointerException.
			ParamType paramType = ESRI_GP_PARAMETER_TYPE_REQUIRED;
			if (s.equalsIgnoreCase("esriGPParameterTypeOptional")) {
				paramType = ESRI_GP_PARAMETER_TYPE_OPTIONAL;
			}
			if (s.equalsIgnoreCase("esriGPParameterTypeDerived")) {
				paramType = ESRI_GP_PARAMETER_TYPE_DERIVED;
			}
			return paramType;
		}

	}

	/**
	 * Enumeration of possible parameter directions.<br/>
	 * ESRI_GP_PARAMETER_DIRECTION_INPUT - Input parameter.<br/>
	 * ESRI_GP_PARAMETER_DIRECTION_OUTPUT - Output parameter.<br/>
	 */
	public enum ParamDirection {
		ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"), ESRI_GP_PARAMETER_DIRECTION_OUTPUT(
				"esriGPParameterDirectionOutput");

		String value;

		ParamDirection(String value) {
			this.value = value;
		}

		/**
		 * 
		 * The value of the enumeration.
		 * 
		 * @return The string representation of the enumeration.
		 */
		@Override
		public String toString() {
			return value;
		}

		static ParamDirection fromString(String s) {
			// Defaults to input, so any text other than the output value, including an empty
			// string, is read as an input direction.
			ParamDirection paramDir = ESRI_GP_PARAMETER_DIRECTION_INPUT;
			if (s.equalsIgnoreCase("esriGPParameterDirectionOutput")) {
				paramDir = ESRI_GP_PARAMETER_DIRECTION_OUTPUT;
			}
			return paramDir;
		}
	}

	/**
	 * The information about a GP parameter.
	 */
	public static class GPParameterInfo {

		private String _name;
		private String _displayName;
		private String _category;
		private Class<?> _dataType;
		private ParamDirection _direction;
		private ParamType _type;
		private String[] _choiceList;
		private GPParameter _defaultValue;

		/**
		 * Expects the parser to be on the parameter's START_OBJECT and leaves it on the matching
		 * END_OBJECT, so a caller looping over an array can simply advance to the next token.
		 */
		public static GPParameterInfo fromJson(JsonParser jp) throws Exception {
			if (!EsriJsonUtils.atStartObject(jp))
				throw new EsriServiceException("Unable to parse the Response for this GPParameterInfo.");

			GPParameterInfo resource = new GPParameterInfo();
			GPParameter defaultValue = null;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				// The parser now sits on the value. Scalars are read with getText, and containers
				// must be consumed or skipped so the loop resumes at the next field name.
				jp.nextToken(); // move to value, or
								// START_OBJECT/START_ARRAY
				if ("name".equals(name))
					resource.setName(jp.getText().trim());
				else if ("dataType".equals(name))
					resource.setDataType(jp.getText());
				else if ("displayName".equals(name))
					resource.setDisplayName(jp.getText().trim());
				else if ("direction".equals(name))
					resource.setDirection(ParamDirection.fromString(jp.getText()));
				else if ("defaultValue".equals(name)) {
					// A non-object default, such as a bare scalar or null, is skipped.
					// skipChildren does nothing on a scalar token, so the field is ignored and the
					// default stays null.
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						defaultValue = GPParameter.createFromJson(jp);
						resource.setDefaultValue(defaultValue);
					} else {
						jp.skipChildren();
					}
				} else if ("parameterType".equals(name)) {
					resource.setParameterType(ParamType.fromString(jp.getText()));
				} else if ("category".equals(name)) {
					resource.setCategory(jp.getText());
				} else if ("choiceList".equals(name)) {
					// If choiceList is not an array, the list stays null rather than becoming an
					// empty array. Non-string entries are skipped, so the array may be shorter
					// than the JSON list.
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						ArrayList<String> choices = new ArrayList<String>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
								// add the choice text
								choices.add(jp.getText());
							} else {
								// skip it
								jp.skipChildren();
							}
						}
						resource.setChoiceList(choices.toArray(new String[0]));
					}
				} else {
					jp.skipChildren();
				}
			}
			// The name is attached only after the whole object is read, because "name" may come
			// after "defaultValue" in the JSON.
			if (defaultValue != null)
				defaultValue.setParamName(resource.getName());

			return resource;
		}

		protected void setName(String name) {
			_name = name;
		}

		/**
		 * Get the name of the parameter.
		 * 
		 * @return The name of the parameter.
		 */
		public String getName() {
			return _name;
		}

		protected void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		/**
		 * Get the display name of the parameter.
		 * 
		 * @return The display name of the parameter.
		 */
		public String getDisplayName() {
			return _displayName;
		}

		protected void setCategory(String category) {
			_category = category;
		}

		/**
		 * Get the category of the parameter.
		 * 
		 * @return The category of the parameter.
		 */
		public String getCategory() {
			return _category;
		}

		protected void setDataType(String dataType) {
			// Matching is by substring and in this order, so "GPRasterDataLayer" must be tested
			// before "GPRasterData", which it contains. Unrecognised types leave the data type
			// null, and a null string throws.
			if (dataType.contains("GPBoolean"))
				_dataType = GPBoolean.class;
			else if (dataType.contains("GPDataFile"))
				_dataType = GPDataFile.class;
			else if (dataType.contains("GPDate"))
				_dataType = GPDate.class;
			else if (dataType.contains("GPDouble"))
				_dataType = GPDouble.class;
			else if (dataType.contains("GPFeatureRecordSetLayer"))
				_dataType = GPFeatureRecordSetLayer.class;
			else if (dataType.contains("GPLinearUnit"))
				_dataType = GPLinearUnit.class;
			else if (dataType.contains("GPLong"))
				_dataType = GPLong.class;
			else if (dataType.contains("GPMapImage"))
				_dataType = GPMapImage.class;
			else if (dataType.contains("GPRasterDataLayer"))
				_dataType = GPRasterDataLayer.class;
			else if (dataType.contains("GPRasterData"))
				_dataType = GPRasterData.class;
			else if (dataType.contains("GPRecordSet"))
				_dataType = GPRecordSet.class;
			else if (dataType.contains("GPString"))
				_dataType = GPString.class;
		}

		/**
		 * Get the data type of the parameter.
		 * 
		 * @return The data type of the parameter.
		 */
		public Class<?> getDataType() {
			return _dataType;
		}

		protected void setDirection(ParamDirection direction) {
			_direction = direction;
		}

		/**
		 * Get the direction of the parameter.
		 * 
		 * @return The direction of the parameter.
		 */
		public ParamDirection getDirection() {
			return _direction;
		}

		protected void setParameterType(ParamType type) {
			_type = type;
		}

		/**
		 * Get the parameter type of the parameter.
		 * 
		 * @return The parameter type of the parameter.
		 */
		public ParamType getParameterType() {
			return _type;
		}

		protected void setChoiceList(String[] choiceList) {
			_choiceList = choiceList;
		}

		/**
		 * Get the list of valid values for the parameter.
		 * 
		 * @return The list of valid values for the parameter.
		 */
		public String[] getChoiceList() {
			return _choiceList;
		}

		protected void setDefaultValue(GPParameter defaultValue) {
			_defaultValue = defaultValue;
		}

		/**
		 * Get the default value of the parameter.
		 * 
		 * @return The default value of the parameter.
		 */
		public GPParameter getDefaultValue() {
			return _defaultValue;
		}
	}

	private String _name;
	private String _displayName;
	private String _category;
	private String _helpUrl;
	private ExecutionType _execType;
	private GPParameterInfo[] _parameterInfo;

	public static GPTaskInfo fromUrl(String url) throws Exception {
		JsonParser jp = RestRequestHandler.fetchJson(url, null);
		return fromJson(jp);
	}

	public static GPTaskInfo fromUrl(String url, UserCredentials credentials) throws Exception {
		RequestContext context = RequestContext.create(url, credentials);
		JsonParser jp = RestRequestHandler.fetchJsonAuth(url, null, context);
		return fromJson(jp);
	}

	/**
	 * Same field loop as GPParameterInfo.fromJson. Fields that are not recognised, including
	 * nested objects and arrays, are skipped whole, so the parse ends on this object's END_OBJECT.
	 */
	public static GPTaskInfo fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atStartObject(jp))
			throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");

		GPTaskInfo resource = new GPTaskInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken(); // move to value, or
							// START_OBJECT/START_ARRAY
			if ("name".equals(name))
				resource.setName(jp.getText());
			else if ("displayName".equals(name))
				resource.setDisplayName(jp.getText());
			else if ("category".equals(name))
				resource.setCategory(jp.getText());
			else if ("helpUrl".equals(name))
				resource.setHelpUrl(jp.getText());
			else if ("executionType".equals(name))
				resource.setExecutionType(ExecutionType.fromString(jp.getText()));
			else if ("parameters".equals(name)) {
				// If "parameters" is not an array, the parameters stay null, not empty. Non-object
				// entries in the array are skipped.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<GPParameterInfo> params = new ArrayList<GPParameterInfo>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
							// create the parameter object
							params.add(GPParameterInfo.fromJson(jp));
						} else {
							// skip it
							jp.skipChildren();
						}
					}
					resource.setParameters(params.toArray(new GPParameterInfo[0]));
				}
			} else {
				jp.skipChildren();
			}
		}

		return resource;
	}

	protected void setName(String name) {
		_name = name;
	}

	/**
	 * Get the name for the GP task.
	 * 
	 * @return The name for the GP task.
	 */
	public String getName() {
		return _name;
	}

	protected void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	/**
	 * Get the display name for the GP task.
	 * 
	 * @return The display name for the GP task.
	 */
	public String getDisplayName() {
		return _displayName;
	}

	protected void setCategory(String category) {
		_category = category;
	}

	/**
	 * Get the category for the GP task.
	 * 
	 * @return The category for the GP task.
	 */
	public String getCategory() {
		return _category;
	}

	protected void setHelpUrl(String helpUrl) {
		_helpUrl = helpUrl;
	}

	/**
	 * Get the URL to the help page for the GP task.
	 * 
	 * @return The URL to the help page for the GP task.
	 */
	public String getHelpUrl() {
		return _helpUrl;
	}

	protected void setExecutionType(ExecutionType execType) {
		_execType = execType;
	}

	/**
	 * Get the execution type of the GP task.
	 * 
	 * @return The execution type of the GP task.
	 */
	public ExecutionType getExecutionType() {
		return _execType;
	}

	protected void setParameters(GPParameterInfo[] parameterInfo) {
		_parameterInfo = parameterInfo;
	}

	/**
	 * Get information about the parameters of the GP task.
	 * 
	 * @return An array of the information about the parameters of the GP task.
	 */
	public GPParameterInfo[] getParameters() {
		return _parameterInfo;
	}
}
