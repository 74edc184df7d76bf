package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * this class contains a set of attribute fields and there use
 *         supported by the featurelayer.
 */
public class EditFieldsInfo {

	private String creatorField;
	private String creationDateField;
	private String editorField;
	private String editDateField;
	private String realm;

	/**
	 * Instances are created only through fromJson.
	 */
	private EditFieldsInfo() {
	}

	/**
	 * Returns the Creator Field
	 * 
	 * @return name of the creator field
	 */
	public String getCreatorField() {
		return creatorField;
	}

	/**
	 * Returns the Creation Date Field
	 * 
	 * @return name of the creation date field
	 */
	public String getCreationDateField() {
		return creationDateField;
	}

	/**
	 * Returns the Editor Field
	 * 
	 * @return name of the editor field
	 */
	public String getEditorField() {
		return editorField;
	}

	/**
	 * Returns the Edit Date Field
	 * 
	 * @return name of the edit date field
	 */
	public String getEditDateField() {
		return editDateField;
	}

	/**
	 * Returns the realm in which the userName of the creator/editor is sensible
	 * 
	 * @return The realm
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * Returns null unless the parser is at the start of an object, as judged by
	 * EsriJsonUtils.atStartObject. On success the parser stops on the matching END_OBJECT.
	 */
	public static EditFieldsInfo fromJson(JsonParser jp) throws Exception {
		EditFieldsInfo info = null;

		boolean atStartObj = EsriJsonUtils.atStartObject(jp);

		if (!atStartObj) {
			return null;
		}

		info = new EditFieldsInfo();

		// Keys missing from the JSON leave their field null. Unknown keys are skipped along with
		// any nested content, so the loop ends on this object's own END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken(); // move to value, or
			// START_OBJECT/START_ARRAY

			if (name.equals("creationDateField"))
				info.creationDateField = jp.getText();
			else if (name.equals("creatorField"))
				info.creatorField = jp.getText();
			else if (name.equals("editDateField"))
				info.editDateField = jp.getText();
			else if (name.equals("editorField"))
				info.editorField = jp.getText();
			else if (name.equals("realm"))
				info.realm = jp.getText();
			else
				jp.skipChildren();
		}

		return info;
	}

	@Override
	public String toString() {
		return "EditFieldsInfo [CreatorField=" + creatorField
				+ ", CreationDateField=" + creationDateField + ", EditorField="
				+ editorField + ", EditDateField=" + editDateField + ", Realm="
				+ realm + "]";
	}
}
