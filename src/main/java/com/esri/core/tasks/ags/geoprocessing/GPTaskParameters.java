/*
 * Holds the inputs and environment settings for one geoprocessing run and turns them into the form
 * fields of a REST request. Geoprocessor builds one per execute or submitJob call, copies its own
 * spatial references in, and for submitJob also turns polling off. Callers should check validate()
 * before calling generateRequestParams(), because the loop over inputs needs a non-null list.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GPTaskParameters extends GPBasicTaskParameters {

	private static final long serialVersionUID = 1L;

	private List<GPParameter> _inputParameters;
	private String[] _outputDataParamNames;
	private String[] _outputImageParamNames;

	private SpatialReference _outSR;
	private SpatialReference _processSR;
	/**
	 * Stored as given with no range check; it defaults to 1000.
	 */
	private long _statusCallbackInterval = 1000;
	private boolean _pollForCompletion = true;
	private boolean _returnZ = false;
	private boolean _returnM = false;

	// internal use
	private GPServiceInfo _serviceInfo;
	private GPTaskInfo _taskInfo;

	public GPTaskParameters(List<GPParameter> inputParameters) {
		setGPInputParameters(inputParameters);
	}

	public GPTaskParameters(List<GPParameter> inputParameters, String[] outputDataParamNames) {
		setGPInputParameters(inputParameters);
		setOutputDataParamNames(outputDataParamNames);
	}

	public GPTaskParameters(List<GPParameter> inputParameters, String[] outputDataParamNames,
			String[] outputImageParamNames) {
		setGPInputParameters(inputParameters);
		setOutputDataParamNames(outputDataParamNames);
		setOutputImageParamNames(outputImageParamNames);
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// A LinkedHashMap keeps fields in insertion order: inputs in list order, then the
		// environment settings, then returnZ and returnM. If two inputs share a parameter name,
		// only the later value is kept, at the first one's position.
		Map<String, String> params = new LinkedHashMap<String, String>();

		for (GPParameter input : _inputParameters) {
			// An input that fails to serialise stops the request, so no input is silently
			// left out.
			params.put(input.getParamName(), input.generateValueParams());
		}

		// Each spatial reference is sent only when it is set, as its numeric ID, so a reference
		// with ID 3857 yields env:outSR=3857.
		if (_outSR != null) {
			params.put("env:outSR", String.valueOf(_outSR.getID()));
		}

		if (_processSR != null) {
			params.put("env:processSR", String.valueOf(_processSR.getID()));
		}

		// Both flags are always sent, as "false" unless they were set, so every request carries
		// them.
		params.put("returnZ", String.valueOf(isReturnZ()));
		params.put("returnM", String.valueOf(isReturnM()));

		return params;
	}

	@Override
	public boolean validate() {
		// Only the input list is checked. An empty list passes and yields a request with just the
		// environment fields and returnZ/returnM.
		return _inputParameters != null;
	}

	public void setGPInputParameters(List<GPParameter> parameters) {
		_inputParameters = parameters;
	}

	public List<GPParameter> getGPInputParameters() {
		return _inputParameters;
	}

	public SpatialReference getOutSR() {
		return _outSR;
	}

	public SpatialReference getProcessSR() {
		return _processSR;
	}

	public void setOutSR(SpatialReference _outSR) {
		this._outSR = _outSR;
	}

	public void setProcessSR(SpatialReference processSR) {
		this._processSR = processSR;
	}

	public long getStatusCallbackInterval() {
		return _statusCallbackInterval;
	}

	public void setStatusCallbackInterval(long interval) {
		_statusCallbackInterval = interval;
	}

	GPServiceInfo getServiceInfo() {
		return _serviceInfo;
	}

	GPTaskInfo getTaskInfo() {
		return _taskInfo;
	}

	public void setOutputDataParamNames(String[] outputDataParamNames) {
		_outputDataParamNames = outputDataParamNames;
	}

	public String[] getOutputDataParamNames() {
		return _outputDataParamNames;
	}

	public void setOutputImageParamNames(String[] outputImageParamNames) {
		_outputImageParamNames = outputImageParamNames;
	}

	public String[] getOutputImageParamNames() {
		return _outputImageParamNames;
	}

	public void setPollForCompletion(boolean pollForCompletion) {
		_pollForCompletion = pollForCompletion;
	}

	public boolean isPollForCompletion() {
		return _pollForCompletion;
	}

	public void setReturnZ(boolean returnZ) {
		_returnZ = returnZ;
	}

	public boolean isReturnZ() {
		return _returnZ;
	}

	public void setReturnM(boolean returnM) {
		_returnM = returnM;
	}

	public boolean isReturnM() {
		return _returnM;
	}

}
