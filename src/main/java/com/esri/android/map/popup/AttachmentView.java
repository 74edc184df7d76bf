package com.esri.android.map.popup;

import java.io.File;
import java.util.List;

import android.net.Uri;

/**
 * The attachments view of a Popup: attachments added and deleted in it.
 */
public interface AttachmentView {

	void addAttachment(Uri uri);

	/**
	 * Added attachments are local files, while deleted ones are known only by ID.
	 */
	List<File> getAddedAttachments();

	List<Integer> getDeletedAttachmentIDs();
}
