/*
 * Each method looks the table up in LocalFeatureStore by geodatabase handle and layer id and
 * delegates to it. IOExceptions from adding a feature or updating attributes become a
 * TableException with the same message, while the attachment methods let them through. The three
 * edit listings ignore autoRevert and floor. The row count reads the rows under the table's own
 * lock. A table with no geometry type answers as a plain table.
 */
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.table.TableException;

import java.io.IOException;

/**
 * Stand-in for the native side of a geodatabase feature table: answers from the table's schema
 * and rows in LocalFeatureStore (adds, updates, deletes and their counts, the pending edits,
 * attributes and shapes by id, the extent, attachments).
 */
@Implements(value = GeodatabaseFeatureTable.class, isInAndroidSdk = false)
public class ShadowGeodatabaseFeatureTable {

	static LocalFeatureStore.Table table(long handle, int layer) {
		return LocalFeatureStore.table(handle, layer);
	}

	@Implementation
	protected long[] nativeAddFeature(long handle, int layer, String json) throws TableException {
		try {
			return table(handle, layer).add(json);
		} catch (IOException e) {
			throw new TableException(e.getMessage());
		}
	}

	@Implementation
	protected void nativeDeleteRows(long handle, int layer, long[] oids) {
		table(handle, layer).delete(oids);
	}

	@Implementation
	protected long[] nativeCheckIDs(long handle, int layer, long[] oids) {
		return table(handle, layer).existingIds(oids);
	}

	@Implementation
	protected String nativeGetChangedRows(long handle, int layer, boolean autoRevert, long floor) {
		return table(handle, layer).edits("updated");
	}

	@Implementation
	protected String nativeGetDeletedRows(long handle, int layer, boolean autoRevert, long floor) {
		return table(handle, layer).edits("deleted");
	}

	@Implementation
	protected String nativeGetInsertedRows(long handle, int layer, boolean autoRevert, long floor) {
		return table(handle, layer).edits("added");
	}

	@Implementation
	protected long nativeGetAddCount(long handle, int layer) {
		return table(handle, layer).count("added");
	}

	@Implementation
	protected long nativeGetDeleteCount(long handle, int layer) {
		return table(handle, layer).count("deleted");
	}

	@Implementation
	protected long nativeGetUpdateCount(long handle, int layer) {
		return table(handle, layer).count("updated");
	}

	@Implementation
	protected long nativeGetRowCount(long handle, int layer) {
		LocalFeatureStore.Table table = table(handle, layer);
		synchronized (table) {
			return table.rows.size();
		}
	}

	@Implementation
	protected String nativeGetRowId(long handle, int layer) {
		return table(handle, layer).objectIdField;
	}

	@Implementation
	protected String nativeGetGlobalId(long handle, int layer) {
		return table(handle, layer).globalIdField;
	}

	@Implementation
	protected double[] nativeGetExtent(long handle, int layer) {
		return table(handle, layer).extent();
	}

	@Implementation
	protected String nativeGetAttributes(long handle, int layer, long oid, String[] fields) {
		return table(handle, layer).attributes(oid, fields);
	}

	@Implementation
	protected void nativeUpdateAttributes(long handle, int layer, long oid, String json) throws TableException {
		try {
			table(handle, layer).updateAttributes(oid, json);
		} catch (IOException e) {
			throw new TableException(e.getMessage());
		}
	}

	@Implementation
	protected int nativeGetSpatialReference(long handle, int layer) {
		return table(handle, layer).wkid;
	}

	@Implementation
	protected boolean nativeIsTable(long handle, int layer) {
		return table(handle, layer).geometryType == null;
	}

	@Implementation
	protected String nativeGetSchema(long handle, int layer) {
		return table(handle, layer).schema;
	}

	@Implementation
	protected byte[] nativeGetGeometry(long handle, int layer, long oid) {
		return table(handle, layer).geometry(oid);
	}

	@Implementation
	protected void nativeUpdateGeometry(long handle, int layer, long oid, byte[] shape) throws TableException {
		table(handle, layer).updateGeometry(oid, shape);
	}

	@Implementation
	protected long nativeAddAttachment(long handle, int layer, long oid, String path, String contentType,
			String name) throws IOException {
		return table(handle, layer).addAttachment(oid, path, contentType, name);
	}

	@Implementation
	protected void nativeUpdateAttachment(long handle, int layer, long oid, long attachmentId, String path,
			String contentType, String name) throws IOException {
		table(handle, layer).updateAttachment(oid, attachmentId, path, contentType, name);
	}

	@Implementation
	protected void nativeDeleteAttachment(long handle, int layer, long oid, long attachmentId) {
		table(handle, layer).deleteAttachment(oid, attachmentId);
	}

	@Implementation
	protected boolean nativeAttachmentsEnabled(long handle, int layer) {
		return table(handle, layer).hasAttachments;
	}

	@Implementation
	protected String nativeQueryAttachmentInfos(long handle, int layer, long oid) {
		return table(handle, layer).attachmentInfos(oid);
	}

	@Implementation
	protected byte[] nativeRetrieveAttachment(long handle, int layer, long oid, long attachmentId) {
		return table(handle, layer).attachmentData(oid, attachmentId);
	}
}
