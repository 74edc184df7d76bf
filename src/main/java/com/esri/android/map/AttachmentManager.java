package com.esri.android.map;

import android.content.Context;

import com.esri.android.map.popup.Popup;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ags.AttachmentParams;
import com.esri.core.internal.tasks.ags.GetAttachmentsTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Helper class to handle the retrieval of attachments from an ArcGIS server.<br/>
 * <p>
 * The methods in this class make use of the Attachments REST API.
 * </p>
 **/
public class AttachmentManager {

  /**
   * Listener interface to receive results of a <code>AttachmentInfo</code>
   * retrieval operation.
   */
  public interface AttachmentRetrievalListener {
    /**
     * Fired when the retrieval operation starts.<br />
     * This may occur on a thread distinct from the one that originated the
     * retrieval request.
     */
    public void onAttachmentRetrieving();

    /**
     * Fired when the retrieval operation ends.<br />
     * This may occur on a thread distinct from the one that originated the
     * retrieval request.
     * 
     * @param infos a list of resulting info objects.
     */
    public void onAttachmentRetrieved(List<AttachmentInfo> infos);
  }

  /**
   * Listener interface to receive results of a {@link File} download operation.
   */
  public interface AttachmentDownloadListener {
    /**
     * Fired when the download operation starts.<br />
     * This may occur on a thread distinct from the one that originated the
     * download request.
     */
    public void onAttachmentDownloading();

    /**
     * Fired when the download operation ends.<br />
     * This may occur on a thread distinct from the one that originated the
     * download request.
     * 
     * @param file the resulting file.
     */
    public void onAttachmentDownloaded(File file);

    /**
     * Fired when the download operation raises an exception.<br />
     * This may occur on a thread distinct from the one that originated the
     * download request.
     * 
     * @param exception the exception.
     */
    public void onAttachmentDownloadFailed(Exception exception);
  }

  /**
   * Raised when there is no stream to copy or no target file, so callers see this as a download
   * failure.
   */
  private class FileWriteException extends Exception {
    private static final long serialVersionUID = 1L;

    FileWriteException(String string) {
      super(string);
    }
  }

  private static final int MAX_RETRIES = 24;

  private static final String CACHE_DIR_NAME = "ArcGISCache";

  private static final String TAG = AttachmentManager.class.getSimpleName();

  private String serviceUrl;

  private UserCredentials credentials;

  private File downloadDir;

  private boolean customDownloadDir;

  private Context context;

  /**
   * Constructs a AttachmentManager for the given layer.
   * 
   * @param context a context reference.
   * @param layerUrl the URL of the service's layer.
   * @param credentials credentials for security checks (may be null).
   * @param attachmentDownloadDir a destination (can be null to directly use an
   *          OS default dir).
   */
  public AttachmentManager(Context context, String layerUrl, UserCredentials credentials,
      File attachmentDownloadDir) {
    this.serviceUrl = layerUrl;
    this.credentials = credentials;
    this.downloadDir = attachmentDownloadDir;
    this.context = context;
    // With no directory given, an "ArcGISCache" folder under the runtime base dir is used; if that
    // base dir is null, downloadDir stays null.
    if (this.downloadDir == null) {
      this.customDownloadDir = false;
      File dir = RuntimeHelper.getBaseDir(context);
      if (dir != null) {
        dir = new File(dir, CACHE_DIR_NAME);
        this.downloadDir = dir;
      }
    } else {
      this.customDownloadDir = true;
    }
    if (this.downloadDir != null) {
      // Creating the directory up front lets downloads open files in it directly; a failure here
      // is not reported.
      this.downloadDir.mkdirs();
    }
  }

  /**
   * Retrieves a list of AttachmentInfos containing metadata about attachments
   * for a map feature.<b/> Note: Use the {@link #downloadAttachment downloadAttachment}
   * methods to retrieve the actual attachment.
   * 
   * @param objectId the unique object id of the feature to which the
   *          attachments are associated.
   * @param attachmentListener if not null, the attrtibuteListener will be
   *          notified when the retrieving operation starts/stops.
   * @return the resulting future.
   * @see #downloadAttachment(long, int, String, AttachmentDownloadListener)
   */
  public Future<List<AttachmentInfo>> retrieveAttachmentInfos(final long objectId,
      final AttachmentRetrievalListener attachmentListener) {
    // The start callback runs on the caller's thread before the task is queued; the end callback
    // runs on the pool thread.
    if (attachmentListener != null) {
      attachmentListener.onAttachmentRetrieving();
    }
    return ThreadPools.getLazyPool().submit(new Callable<List<AttachmentInfo>>() {
      @Override
      public List<AttachmentInfo> call() throws Exception {
        return queryInfos();
      }

      public List<AttachmentInfo> queryInfos() throws Exception {
        return queryAttachmentInfos(objectId, attachmentListener);
      }
    });
  }

  /**
   * Downloads an attachment file.
   * 
   * @param objectID the object id of the mapped feature.
   * @param attachmentid the layer specific id of the attachment to download.
   * @param attachmentFileName the name of the file to create.
   * @param attachmentDownloadListener if not null, the downloadListener will be
   *          notified when download operations start, finish or fail.
   * @return the future containing the attachment file as a parameter in
   *         onAttachmentDownloaded.
   */
  public Future<File> downloadAttachment(final long objectID,
      final int attachmentid, final String attachmentFileName,
      final AttachmentDownloadListener attachmentDownloadListener) {
    // Fired on the caller's thread, while the finish and failure callbacks fire on the pool
    // thread.
    if (attachmentDownloadListener != null) {
      attachmentDownloadListener.onAttachmentDownloading();
    }
    return ThreadPools.getLazyPool().submit(new Callable<File>() {

      @Override
      public File call() throws Exception {
        return downloadFile();
      }

      public File downloadFile() throws Exception {
        File attachmentFile = null;
        InputStream inputStream = null;
        boolean attachmentExists = false;
        try {
          if (AttachmentManager.this.serviceUrl == null || "".equals(AttachmentManager.this.serviceUrl)) {
            throw new IllegalArgumentException("Invalid URL.");
          }
          // Builds the request URL as "<serviceUrl>/<objectId>/attachments/<attachmentId>", for
          // example ".../0/12/attachments/3".
          String urlSpec = new StringBuilder(AttachmentManager.this.serviceUrl).append('/')
              .append(objectID).append("/attachments/").append(attachmentid).toString();
          // if the file already exists no need to download it anew
          attachmentFile = getAttachmentFile(attachmentFileName);
          if (attachmentFile == null || !attachmentFile.exists()) {
            // The interrupt check comes before the network fetch, so a cancelled future does not
            // start a download.
            if (Thread.currentThread().isInterrupted())
              throw new InterruptedException();
            HashMap<String, String> requestHeaders = new HashMap<String, String>();
            inputStream = ServiceFetcher.fetchStream2(urlSpec,
                requestHeaders,
                RequestContext.create(AttachmentManager.this.serviceUrl, AttachmentManager.this.credentials));
            // copy the stream to the file
            if (inputStream != null && attachmentFile != null) {
              FileOutputStream out = null;
              try {
                out = new FileOutputStream(attachmentFile);
                byte[] buffer = new byte[1024];
                int read = -1;
                while ((read = inputStream.read(buffer)) != -1) {
                  out.write(buffer, 0, read);
                }
                // This is set only after the whole stream is copied; if it stays false, the
                // finally block deletes the partial file.
                attachmentExists = true;
              } finally {
                if (out != null) {
                  try {
                    out.close();
                  } catch (IOException e) {
                    // ignore
                  }
                }
              }
            } else {
              throw new FileWriteException(Popup.getPopupString("ags_could_not_write_file_to_sd_card",
                  AttachmentManager.this.context));
            }
          } else {
            // A file that already exists is reused as is, with no check that its content is
            // current.
            attachmentExists = true;
          }
        } catch (Exception error) {
          // The failure callback fires, and onAttachmentDownloaded is still called from finally
          // with a null file.
          if (attachmentDownloadListener != null) {
            attachmentDownloadListener.onAttachmentDownloadFailed(error);
          }
          throw error;
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
              // ignore
            }
          }

          // a partially written file is removed
          if (!attachmentExists && attachmentFile != null && attachmentFile.exists()) {
            // After a failure the file is set to null, so listeners never receive a half-written
            // file.
            attachmentFile.delete();
            attachmentFile = null;
          }

          // Files in the default cache get a fresh modification time, which records when each file
          // was last used.
          if (!AttachmentManager.this.customDownloadDir && attachmentFile != null && attachmentFile.exists()) {
            attachmentFile.setLastModified(System.currentTimeMillis());
          }

          // This always runs, on success or failure; the file is null whenever the download did
          // not produce one.
          if (attachmentDownloadListener != null) {
            attachmentDownloadListener.onAttachmentDownloaded(attachmentFile);
          }
        }
        return attachmentFile;
      }
    });
  }

  /**
   * Deletes an attachment file previously downloaded. Does nothing if file
   * isn't found in download directory.
   * 
   * @param attachmentFileName the name of the file to delete.
   * @return true if deletion succeeded.
   */
  public boolean deleteAttachment(String attachmentFileName) {
    // A null name counts as a successful delete; a name that resolves outside the download dir
    // counts as a failure.
    boolean isDeleted = true;
    if (attachmentFileName == null) {
      return isDeleted;
    }
    File attachmentFile = getAttachmentFile(attachmentFileName);
    if (attachmentFile != null) {
      isDeleted = attachmentFile.delete();
    } else {
      isDeleted = false;
    }
    return isDeleted;
  }

  /**
   * Returns the File with the given name in the download directory.
   * 
   * @param attachmentFileName the name of the file.
   * @return the attachment file.
   */
  public File getAttachmentFile(String attachmentFileName) {
    if (attachmentFileName == null) {
      return null;
    }
    // The name is resolved under the download dir and rejected if it escapes it, for example
    // "../x" gives null.
    File attachmentFile = new File(downloadDir, attachmentFileName);
    // With no download dir, names resolve against the working directory, so the check uses that
    // path.
    File baseDir = downloadDir != null ? downloadDir : new File("").getAbsoluteFile();
    if (!isWithinDir(baseDir, attachmentFile)) {
      return null;
    }
    if (!customDownloadDir) {
      // Files in the default cache are removed on JVM exit; files in a custom dir are kept.
      attachmentFile.deleteOnExit();
    }
    return attachmentFile;

  }

  private static boolean isWithinDir(File baseDir, File file) {
    try {
      String basePath = baseDir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The trailing separator stops "/a/cache2/f" from matching base "/a/cache", and the base dir
      // itself from matching.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.startsWith(prefix);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as outside the directory.
      return false;
    }
  }

  /**
   * Return the attachment download directory.
   * 
   * @return the attachment directory.
   */
  public File getAttachmentDownloadDir() {
    return downloadDir;
  }

  /**
   * Sets the location where the downloaded attachments should be sent. This is
   * a public method to allow downloads to be redirected to a new location at
   * runtime.
   * 
   * @param attachmentDownloadDir the new target location.
   */
  public void setAttachmentDownloadDir(File attachmentDownloadDir) {
    // The new directory is neither created nor checked, and customDownloadDir keeps its old value.
    this.downloadDir = attachmentDownloadDir;
  }

  /**
   * Retrieves a list of AttachmentInfos containing metadata about attachments
   * for a map feature.<br/>
   * Note: Use the {@link #downloadAttachment downloadAttachment} methods to
   * retrieve the actual attachment.
   * 
   * @param objectId the unique object id.
   * @param attachmentListener if not null, the attrtibuteListener will be
   *          notified when the retrieving operation starts/stops.
   * @return a list of AttachmentInfo objects.
   * @throws Exception if the retrieving fails.
   * @see #downloadAttachment(long, int, String, AttachmentDownloadListener)
   */
  private List<AttachmentInfo> queryAttachmentInfos(long objectId,
      AttachmentRetrievalListener attachmentListener) throws Exception {
    List<AttachmentInfo> result = new ArrayList<AttachmentInfo>(0);

    try {
      if (StringUtil.isEmpty(this.serviceUrl)) {
        throw new IllegalArgumentException("Invalid URL.");
      }

      // construct the query.
      AttachmentParams attParams = new AttachmentParams();
      // The object id goes into the attachment id field of the params.
      attParams.setAttachmentId(objectId);

      // execute the query and gather attachment infos.
      if (Thread.currentThread().isInterrupted())
        throw new InterruptedException();
      GetAttachmentsTask task = new GetAttachmentsTask(attParams, this.serviceUrl, this.credentials);
      AttachmentInfo[] infos = task.queryAttachments();
      if (infos != null) {
        result.addAll(Arrays.asList(infos));
      }

    } catch (Exception exception) {
      // On failure the listener receives null rather than an empty list, which is how callers tell
      // an error apart from no attachments.
      result = null;
      throw exception;
    } finally {
      // This always runs, so onAttachmentRetrieved follows every onAttachmentRetrieving.
      if (attachmentListener != null) {
        attachmentListener.onAttachmentRetrieved(result);
      }
    }

    return result;
  }
}
