/*
 * Each method finds the table through the inherited table() and hands its work to
 * LocalFeatureStore, except the two upload starts, which only draw ids from one counter shared by
 * all tables. Acknowledgements ignore that upload id and the unsuccessful ids.
 */
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native side of a feature service table: imports the service's query answers,
 * attachment infos and attachment bytes into the table's rows in LocalFeatureStore, clears them,
 * and takes the service's answer to uploaded edits (new ids, edits no longer pending).
 */
@Implements(value = GeodatabaseFeatureServiceTable.class, isInAndroidSdk = false)
public class ShadowGeodatabaseFeatureServiceTable extends ShadowGeodatabaseFeatureTable {
	private static final AtomicLong uploads = new AtomicLong();

	@Implementation
	protected void nativeImportFeaturesByFilePath(long handle, int layer, String path, boolean isReadOnly,
			boolean deleteExisting, boolean forceLocal) throws IOException {
		table(handle, layer).importFeatures(path, deleteExisting);
	}

	@Implementation
	protected void nativeImportAttachmentInfosByFilePath(long handle, int layer, long oid, String path)
			throws IOException {
		table(handle, layer).importAttachmentInfos(oid, path);
	}

	@Implementation
	protected void nativeImportAttachmentByFilePath(long handle, int layer, long oid, long attachmentId, String path)
			throws IOException {
		table(handle, layer).importAttachment(oid, attachmentId, path);
	}

	@Implementation
	protected boolean nativeFeatureHasNoAttachments(long handle, int layer, long oid) {
		return table(handle, layer).hasNoAttachments(oid);
	}

	@Implementation
	protected String nativeGetInsertedAttachmentJSONMap(long handle, int layer) {
		return table(handle, layer).attachmentEdits("added");
	}

	@Implementation
	protected String nativeGetDeletedAttachmentJSONMap(long handle, int layer) {
		return table(handle, layer).attachmentEdits("deleted");
	}

	@Implementation
	protected String nativeGetUpdatedAttachmentJSONMap(long handle, int layer) {
		return table(handle, layer).attachmentEdits("updated");
	}

	@Implementation
	protected void nativeDeleteAllRows(long handle, int layer, boolean removeLocalEdits) {
		table(handle, layer).deleteAll(removeLocalEdits);
	}

	@Implementation
	protected long nativeStartUploadFeatures(long handle, int layer) {
		return uploads.incrementAndGet();
	}

	@Implementation
	protected void nativeAcknowledgeServiceFeatureEdits(long handle, int layer, long upload, long[] localIds,
			long[] serverIds, long[] unsuccessfulIds) {
		table(handle, layer).acknowledge(localIds, serverIds);
	}

	@Implementation
	protected long nativeStartUploadAttachments(long handle, int layer) {
		return uploads.incrementAndGet();
	}

	@Implementation
	protected void nativeAcknowledgeServiceAttachmentEdits(long handle, int layer, long upload, long[] localIds,
			long[] serverIds, long[] unsuccessfulIds) {
		table(handle, layer).acknowledgeAttachments(localIds, serverIds);
	}
}
