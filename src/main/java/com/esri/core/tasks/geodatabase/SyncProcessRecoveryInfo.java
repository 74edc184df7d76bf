package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * How far a sync got, kept in a file beside the other recovery files so that a sync started
 * again resumes: the client delta made, the id of its upload, the upload acknowledged and the
 * status URL of the submitted sync job. Every change is written at once.
 */
class SyncProcessRecoveryInfo {

	private static final String CLIENT_DELTA = "clientDeltaPath";
	private static final String UPLOAD_ID = "uploadId";
	private static final String UPLOAD_DONE = "uploadDone";
	private static final String ACKNOWLEDGED = "acknowledgedUpload";
	private static final String SYNC_STATUS_URL = "syncStatusUrl";

	private final File file;

	/**
	 * A sorted map keeps the keys in the same order in every save.
	 */
	private final Map<String, String> values = new TreeMap<String, String>();

	SyncProcessRecoveryInfo(File file) {
		this.file = file;
		// With no file the record is empty, so no step counts as done.
		if (file.exists()) {
			try {
				FileInputStream stream = new FileInputStream(file);
				try {
					JsonNode tree = EsriJsonUtils.readTree(EsriJsonUtils.createParser(stream));
					for (Iterator<String> names = tree.getFieldNames(); names.hasNext();) {
						String name = names.next();
						// A JSON null keeps its key with a null value. The step still counts as
						// done, because the checks below test for the key.
						values.put(name, tree.get(name).isNull() ? null : tree.get(name).asText());
					}
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				// An unreadable record starts afresh.
				values.clear();
			}
		}
	}

	/**
	 * A step is done when its key is present, whatever its value.
	 */
	boolean createdClientDelta() {
		return values.containsKey(CLIENT_DELTA);
	}

	String getClientDeltaPath() {
		return values.get(CLIENT_DELTA);
	}

	void setCreatedClientDelta(String path) {
		set(CLIENT_DELTA, path);
	}

	boolean uploadClientDeltaDone() {
		return values.containsKey(UPLOAD_DONE);
	}

	String getUploadId() {
		return values.get(UPLOAD_ID);
	}

	void setUploadClientDeltaDone(String uploadId) {
		// The id is not saved on its own; the set below writes it together with the flag.
		values.put(UPLOAD_ID, uploadId);
		set(UPLOAD_DONE, "true");
	}

	boolean acknowledgedUpload() {
		return values.containsKey(ACKNOWLEDGED);
	}

	void setAcknowledgedUpdload() {
		set(ACKNOWLEDGED, "true");
	}

	boolean syncComplete() {
		return values.containsKey(SYNC_STATUS_URL);
	}

	String getSyncStatusUrl() {
		return values.get(SYNC_STATUS_URL);
	}

	void setSyncComplete(String syncStatusUrl) {
		set(SYNC_STATUS_URL, syncStatusUrl);
	}

	/**
	 * The sync job failed: a new one is submitted next time, after the same upload.
	 */
	void setSyncFailed() {
		// Only the job URL is dropped, so the delta, upload and acknowledgement are kept for the
		// next attempt.
		values.remove(SYNC_STATUS_URL);
		save();
	}

	/**
	 * Deletes the recovery folder that holds this record.
	 */
	void cleanupRecoveryInfo() {
		values.clear();
		File dir = file.getParentFile();
		// Deletes every file in the parent folder, not only this record. The folder itself is
		// deleted only once it is empty.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
		file.delete();
		if (dir != null)
			dir.delete();
	}

	private void set(String key, String value) {
		values.put(key, value);
		save();
	}

	private void save() {
		try {
			StringWriter writer = new StringWriter();
			JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
			gen.writeStartObject();
			for (Map.Entry<String, String> value : values.entrySet()) {
				if (value.getValue() == null)
					gen.writeNullField(value.getKey());
				else
					gen.writeStringField(value.getKey(), value.getValue());
			}
			gen.writeEndObject();
			gen.close();
			// Creates the folder on the first save.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// Each save rewrites the whole file.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(writer.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failed write is only printed. The change stays in memory, so the file can fall
			// behind it.
			e.printStackTrace();
		}
	}
}
