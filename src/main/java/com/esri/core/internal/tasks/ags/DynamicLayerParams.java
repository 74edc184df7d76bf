/*
 * Builds the query parameters for a dynamic-layer request. The parameters are a JSON response
 * format, the layer serialized as JSON when one is set, and an advanced-symbols flag when it is
 * turned on. The LinkedHashMap keeps insertion order, so "f" always comes first.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.map.DynamicLayerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLayerParams extends TaskInput {
	private static final long serialVersionUID = 1L;

	private DynamicLayerInfo layer;
	private boolean returnAdvancedSymbols = false;

	public DynamicLayerParams() {
		super();
	}

	public DynamicLayerParams(DynamicLayerInfo layer) {
		super();
		this.layer = layer;
	}

	public void setReturnAdvancedSymbols(boolean returnAdvancedSymbols) {
		this.returnAdvancedSymbols = returnAdvancedSymbols;
	}

	@Override
	public boolean validate() {
		return false;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("f", "json");
		if (layer != null) {
			map.put("layer", layer.toJson());
		}
		// The flag is written only when true; false is left out rather than sent as "false".
		if (returnAdvancedSymbols) {
			map.put("returnadvancedsymbols",
					String.valueOf(returnAdvancedSymbols));
		}
		return map;
	}

}
