package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.tasks.TaskInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a WMTS GetTile request, as WMTSLayer builds them: a KVP query naming the
 * layer, style, format, tile matrix set, tile matrix, row and column, or a REST resource
 * template whose {Style}, {TileMatrixSet}, {TileMatrix}, {TileRow} and {TileCol} are filled in.
 */
public class WmtsGetTileParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	final String layerId;
	final String style;
	final String format;
	final String tileMatrixSetId;
	final String tileMatrixId;
	final int row;
	final int col;
	final String template;
	/**
	 * Not final: it is set after construction and read by WmtsGetTileTask to choose the URL the
	 * credentials are matched to.
	 */
	boolean useTemplate;

	public WmtsGetTileParameters(String layerId, String style, String format, String tileMatrixSetId, String tileMatrixId, int row,
			int col) {
		this(layerId, style, format, tileMatrixSetId, tileMatrixId, row, col, null);
	}

	public WmtsGetTileParameters(String template, String style, String tileMatrixSetId, String tileMatrixId, int row, int col) {
		this(null, style, null, tileMatrixSetId, tileMatrixId, row, col, template);
	}

	private WmtsGetTileParameters(String layerId, String style, String format, String tileMatrixSetId, String tileMatrixId, int row,
			int col, String template) {
		this.layerId = layerId;
		this.style = style;
		this.format = format;
		this.tileMatrixSetId = tileMatrixSetId;
		this.tileMatrixId = tileMatrixId;
		this.row = row;
		this.col = col;
		this.template = template;
	}

	/**
	 * Whether the template was given instead of a service URL, so that it also names the server
	 * the credentials are for.
	 */
	public void setUseTemplate(boolean useTemplate) {
		this.useTemplate = useTemplate;
	}

	@Override
	public boolean validate() {
		// Each mode needs its own key: a template for REST, a layer id for KVP. The REST
		// constructor passes layerId and format as null.
		return template != null || layerId != null;
	}

	/**
	 * The REST tile URL: the template with its placeholders filled in.
	 */
	String tileUrl() {
		// A null style becomes an empty path segment. The other values must not be null, since
		// String.replace throws on a null replacement.
		return template.replace("{Style}", style == null ? "" : style)
				.replace("{TileMatrixSet}", tileMatrixSetId).replace("{TileMatrix}", tileMatrixId)
				.replace("{TileRow}", String.valueOf(row)).replace("{TileCol}", String.valueOf(col));
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// A LinkedHashMap keeps the parameters in this order in the query.
		Map<String, String> params = new LinkedHashMap<String, String>();
		// With a template, the tile's values are already in the URL path, so no query parameters
		// are sent.
		if (template == null) {
			params.put("SERVICE", "WMTS");
			params.put("REQUEST", "GetTile");
			params.put("VERSION", "1.0.0");
			params.put("LAYER", layerId);
			// STYLE is always sent, as an empty value when no style is set.
			params.put("STYLE", style == null ? "" : style);
			params.put("FORMAT", format);
			params.put("TILEMATRIXSET", tileMatrixSetId);
			params.put("TILEMATRIX", tileMatrixId);
			params.put("TILEROW", String.valueOf(row));
			params.put("TILECOL", String.valueOf(col));
		}
		return params;
	}
}
