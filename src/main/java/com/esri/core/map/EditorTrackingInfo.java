package com.esri.core.map;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Container for information regarding editor tracking capabilities of the
 * Feature Service.
 * 
 */
public class EditorTrackingInfo {

	/**
	 * All flags are false until fromJson sets them, and nothing else changes them.
	 */
	private boolean editorTrackingEnabled;
	private boolean ownershipAccessControlEnabled;
	private boolean othersCanUpdate;
	private boolean othersCanDelete;

	/**
	 * Checks whether editor tracking is enabled or not.
	 * 
	 * @return enableEditorTracking
	 */
	public boolean enableEditorTracking() {
		return editorTrackingEnabled;
	}

	/**
	 * Checks whether creator can limit access to updates and deletes only by
	 * the creator.
	 * 
	 * @return enableOwnershipAccessControl
	 */
	public boolean enableOwnershipAccessControl() {
		return ownershipAccessControlEnabled;
	}

	/**
	 * Checks whether editor can update a feature created by another editor if
	 * updates by other editors is allowed.
	 * 
	 * @return allowOthersToUpdate
	 */
	public boolean allowOthersToUpdate() {
		return othersCanUpdate;
	}

	/**
	 * Checks whether editor can delete a feature created by another editor if
	 * deletes by others editor feature is allowed.
	 * 
	 * @return allowOthersToDelete
	 */
	public boolean allowOthersToDelete() {
		return othersCanDelete;
	}

	/**
	 * Returns null unless the parser is on a START_OBJECT. Absent keys leave their flag false.
	 * getBooleanValue throws for non-boolean values such as a quoted "true". The parser ends on
	 * the matching END_OBJECT.
	 */
	public static EditorTrackingInfo fromJson(JsonParser jp)
			throws JsonParseException, IOException {

		EditorTrackingInfo info = null;

		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		info = new EditorTrackingInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT) {

			String name = jp.getCurrentName();

			jp.nextToken(); // move to value, or
							// START_OBJECT/START_ARRAY
			if ("enableEditorTracking".equals(name))
				info.editorTrackingEnabled = jp.getBooleanValue();
			else if ("enableOwnershipAccessControl".equals(name))
				info.ownershipAccessControlEnabled = jp.getBooleanValue();
			else if ("allowOthersToUpdate".equals(name))
				info.othersCanUpdate = jp.getBooleanValue();
			else if ("allowOthersToDelete".equals(name))
				info.othersCanDelete = jp.getBooleanValue();
			else
				jp.skipChildren();
		}

		return info;
	}

}
