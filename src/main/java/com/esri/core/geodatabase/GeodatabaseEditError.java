package com.esri.core.geodatabase;

import com.esri.core.map.FeatureEditError;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds the error returned when editing a feature against a geodatabase.
 * <p>
 * The object id property of this class contains the ID field of the feature
 * that is the subject of the error. The globalId field contains the Global ID
 * field of the feature that is the subject of the error. The error field
 * contains an object of <b>FeatureEditError</b> class that describes the error
 * itself. The remaining properties give context information like layer ID of
 * the feature that has failed editing.
 */
public class GeodatabaseEditError implements Serializable {

	private static final long serialVersionUID = 1L;
	private long objectId;
	private String globalId;
	private long attachmentObjectId;
	private String attachmentGlobalId;
	private FeatureEditError error;
	private int layerId;
	private String tableName;
	private String parentTableName;
	
	/**
	 * The edit operation that spawned this error.
	 */
	private EditOperation editOperation;

	/**
	 * -1 marks unset object, attachment and layer ids.
	 */
	GeodatabaseEditError() {
		objectId = -1;
		attachmentObjectId = -1;
		layerId = -1;
	}

	GeodatabaseEditError(long objectId, String globalId, EditOperation operation, FeatureEditError error, int layerId,
			String tableName) {
		// attachmentObjectId -1 means the error is not for an attachment.
		attachmentObjectId = -1;
		this.objectId = objectId;
		this.globalId = globalId;
		editOperation = operation;
		this.error = error;
		this.layerId = layerId;
		this.tableName = tableName;
	}

	GeodatabaseEditError(long objectId, String globalId, long attachmentObjectId, String attachmentGlobalId,
			EditOperation operation, FeatureEditError error, int layerId, String tableName) {
		this(objectId, globalId, operation, error, layerId, tableName);
		// isAttachment depends on attachmentGlobalId being non-null, so passing null here makes it
		// report false.
		this.attachmentObjectId = attachmentObjectId;
		this.attachmentGlobalId = attachmentGlobalId;
	}

	/**
	 * Get the attachment objectId if this is an edit on an attachment. Will
	 * return -1 if not an attachment.
	 *
	 * @return Objectid for the attachment that was involved in the error.
	 */
	public long getAttachmentObjectId() {
		return attachmentObjectId;
	}

	/**
	 * Get the attachment guid if this is an edit on an attachment. Will return
	 * null if not an attachment.
	 *
	 * @return Global ID of the attachment that was involved in the error.
	 */
	public String getAttachmentGlobalId() {
		return attachmentGlobalId;
	}

	/**
	 * The object id of the feature or attachment that caused the error.
	 * 
	 * @return object ID number of the feature or of the attachment that caused
	 *         the error.
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * The global id of the feature or attachment that has failed synchronization
	 * or commit. The Global ID is a GUID.
	 * 
	 * @return Global ID of the feature or of the attachment that has failed
	 *         synchronization or commit.
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * The error that has been encountered.
	 * 
	 * @return FeatureEditError object that defines the error.
	 */
	public FeatureEditError getError() {
		return error;
	}

	/**
	 * The layer ID of the corresponding feature layer.
	 * 
	 * @return The layer ID of the feature layer.
	 */
	public int getLayerId() {
		return layerId;
	}

	/**
	 * Gets the table name.
	 * 
	 * @return the table of the feature layer.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Gets the parent table name.
	 * 
	 * @return the parent table name.
	 */
	public String getParentTableName() {
		return parentTableName;
	}

	/**
	 * Gets the edit operation that resulted in this error.
	 *
	 * @return EditOperation with which the error was generated.
	 */
	public EditOperation getEditOperation() {
		return editOperation;
	}

	/**
	 * returns true if the failed edit is for an attachment.
	 *
	 * @return true if the edit is an attachment.
	 *
	 */
	public boolean isAttachment() {
		return attachmentGlobalId != null;
	}
	
	public static GeodatabaseEditError fromJson(JsonParser parser) throws Exception
	{		
		// Returns null unless the parser is at the start of an object; the caller must position it
		// there.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		
		GeodatabaseEditError error = new GeodatabaseEditError();
		
		// Each iteration reads a field name and then advances to its value.
		while (parser.nextToken() != JsonToken.END_OBJECT)
		{
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("objectId".equals(name))
				error.objectId = parser.getLongValue();
			else if ("globalId".equals(name))
				error.globalId = parser.getText();
			else if ("attachmentObjectId".equals(name))
				error.attachmentObjectId = parser.getLongValue();
			else if ("attachmentGlobalId".equals(name))
				error.attachmentGlobalId = parser.getText();
			else if ("parentObjectId".equals(name))
				error.objectId = parser.getLongValue();
			else if ("parentGlobalId".equals(name))
				error.globalId = parser.getText();
			else if ("error".equals(name))
				error.error = FeatureEditError.fromJson(parser);
			else if ("layerId".equals(name))
				error.layerId = parser.getIntValue();
			else if ("tableName".equals(name))
				error.tableName = parser.getText();
			else if ("parentTableName".equals(name))
				error.parentTableName = parser.getText();
			else if ("changeType".equals(name))
				error.editOperation = EditOperation.fromCode(parser.getIntValue());
			else
				parser.skipChildren();
		}
		
		return error;
	}

	@Override
	public String toString() {
		return "FeatureEditResult [objectId=" + objectId + ", globalId="
				+ globalId + ", error=" + error + "]";
	}

	/**
	 * The type of edit that was applied to this feature when the error
	 * occurred.
	 */

	public enum EditOperation {
		/**
		 * Add operation
		 */
		ADD(1),

		/**
		 * Update operation
		 */
		UPDATE(2),

		/**
		 * Delete operation
		 */
		DELETE(3);

		private int value;

		EditOperation(int value) {
			this.value = value;
		}

		/**
		 * Codes other than 1, 2 and 3 return null.
		 */
		static EditOperation fromCode(int code) {
			EditOperation op = null;
			if (code == 1)
				op = ADD;
			else if (code == 2)
				op = UPDATE;
			else if (code == 3)
				op = DELETE;
			return op;
		}

		int getValue() {
			return value;
		}
	};
}
