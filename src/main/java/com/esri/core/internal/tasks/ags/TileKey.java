package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Level, column and row of one tile of a cached map service.
 */
public class TileKey extends TaskInput {
	private static final long serialVersionUID = 1L;

	final int level;

	final int col;

	final int row;

	public TileKey(int level, int col, int row) {
		this.level = level;
		this.col = col;
		this.row = row;
	}

	@Override
	public boolean validate() {
		// Any level, column or row is accepted, and negative values are not checked.
		return true;
	}

	/**
	 * A tile is addressed by its path, so no parameters are sent.
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		return new HashMap<String, String>();
	}

	/**
	 * The tile path below the service URL: level/row/col.
	 */
	@Override
	public String toString() {
		// Row comes before column. For example, level 3, col 5 and row 7 give "3/7/5".
		return level + "/" + row + "/" + col;
	}
}
