/*
 * Holds the object id, attachment id and replacement content for an attachment update, with the
 * content given either as a File or as an InputStream plus a stream name. Both public constructors
 * chain to a private one that sets the ids and fileName, then add their own content fields.
 * generateRequestParams returns null because UpdateAttachmentTask builds its own parameters from
 * the getters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskInput;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class UpdateAttachmentParams extends TaskInput {
	private static final long serialVersionUID = 1L;

	long objectId;

	long attachmentId;

	File file;

	InputStream inputStream;

	String streamName;

	String fileName;

	String gdbVersion;

	public UpdateAttachmentParams(long objectId, long attachmentId, File file, String fileName) {
		this(objectId, attachmentId, fileName);
		this.file = file;
	}

	public UpdateAttachmentParams(long objectId, long attachmentId, InputStream inputStream, String streamName,
			String fileName) {
		// The unused content field stays null; UpdateAttachmentTask picks the file when one is
		// set.
		this(objectId, attachmentId, fileName);
		this.inputStream = inputStream;
		this.streamName = streamName;
	}

	private UpdateAttachmentParams(long objectId, long attachmentId, String fileName) {
		this.objectId = objectId;
		this.attachmentId = attachmentId;
		this.fileName = fileName;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		return null;
	}

	public long getObjectId() {
		return objectId;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getStreamName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.streamName;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	@Override
	public boolean validate() {
		return true;
	}

}
