/*
 * Reports the progress of a tile cache export job and saves its service URL and job id as JSON.
 * The state comes from one of three sources: a bare URL and job id, a remote job resource, or a
 * snapshot of file and byte counters taken while downloading. getStatus checks the download
 * counters first, then the job resource, and otherwise falls back to SUBMITTED. fromJson restores
 * only the URL and job id. toJson writes them back using getJobID, so an instance built from a job
 * resource saves that resource's id.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ExportTileCacheStatus {

  private String mServiceUrl;
  private String mJobId;
  private TileCacheJobResource mJobResource;

  private boolean _isDownloading;
  private long _downloadSize;
  private long _totalRead;
  private long _filesRead;
  private long _totalFiles;
  private String _downloadFilename;

  private static final String SERVICE_URL_FIELD = "serviceUrl";
  private static final String JOB_ID_FIELD = "jobID";

  // default constructor for json parsing
  protected ExportTileCacheStatus() {}

  ExportTileCacheStatus(String url, String jobId) {
    this.mServiceUrl = url;
    this.mJobId = jobId;
  }

  ExportTileCacheStatus(TileCacheJobResource jobResource, String url) {
    mJobResource = jobResource;
    this.mServiceUrl = url;
  }

  /**
   * Download snapshot: sets the downloading flag so that getStatus reads these counters and never
   * the job resource. This leaves the service URL null.
   */
  ExportTileCacheStatus(TileCacheJobResource jobResource, long filesRead, long totalFiles, String filename, long totalRead, long downloadSize) {
    mJobResource = jobResource;
    _filesRead = filesRead;
    _totalFiles = totalFiles;
    _downloadFilename = filename;
    _totalRead = totalRead;
    _downloadSize = downloadSize;
    _isDownloading = true;
  }

  public GPJobResource.JobStatus getStatus() {
    // SUBMITTED is what instances from the URL and job id constructor, or from fromJson, report,
    // since they are not downloading and have no job resource.
    GPJobResource.JobStatus status = GPJobResource.JobStatus.SUBMITTED;

    if (_isDownloading) {
      // Both counters must match exactly. For example, 3 of 3 files with 900 of 1000 bytes still
      // gives EXECUTING, while zero totals with zero read give SUCCEEDED.
      if (_filesRead == _totalFiles && _totalRead == _downloadSize) {
        status = GPJobResource.JobStatus.SUCCEEDED;
      } else {
        status = GPJobResource.JobStatus.EXECUTING;
      }
    } else if (mJobResource != null) {
      status = mJobResource.getJobStatus();
    }
    return status;
  }

  public String getJobID() {
    // An id held by the job resource takes precedence over the stored mJobId.
    return mJobResource != null ? mJobResource.getJobID() : mJobId;
  }

  public String getUrl() {
    return mServiceUrl;
  }

  public GPJobResource getJobResource() {
    return mJobResource.getGPJobResource();
  }

  public TileCacheJobResource getTileCacheJobResource() {
    return mJobResource;
  }

  public boolean isDownloading() {
    return _isDownloading;
  }

  public long getTotalFilesDownloaded() {
    return _filesRead;
  }

  public long getTotalFiles() {
    return _totalFiles;
  }

  public String getDownloadFilename() {
    return _downloadFilename;
  }

  public long getTotalBytesDownloaded() {
    return _totalRead;
  }

  public long getDownloadSize() {
    return _downloadSize;
  }

  /**
   * Creates a new ExportTileCacheStatus instance from a json parser.
   * 
   * @param jp
   * @return new instance or null if no instance could be initialized.
   * @throws Exception
   */
  public static ExportTileCacheStatus fromJson(JsonParser jp) throws Exception {
    ExportTileCacheStatus status = null;
    if (!EsriJsonUtils.atStartObject(jp)) {
      return status;
    }

    // The parsed instance gets no job resource or download counters, so its getStatus returns
    // SUBMITTED.
    status = new ExportTileCacheStatus();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      // For any other field, skipChildren then passes over a nested object or array, which keeps
      // the loop at this object's level until its END_OBJECT.
      jp.nextToken(); // move to the value
      if (name.equals(SERVICE_URL_FIELD)) {
        status.mServiceUrl = jp.getText();
      } else if (name.equals(JOB_ID_FIELD)) {
        status.mJobId = jp.getText();
      } else {
        // skip unknown fields
        jp.skipChildren();
      }
    }

    return status;
  }

  /**
   * Converts this ExportTileCacheStatus instance to a JSON string.
   * 
   * @throws IOException
   */
  public String toJson() throws IOException {
    StringWriter writer = new StringWriter();
    JsonGenerator jg = EsriJsonUtils.createGenerator(writer);

    jg.writeStartObject();
    jg.writeStringField(SERVICE_URL_FIELD, mServiceUrl);
    jg.writeStringField(JOB_ID_FIELD, getJobID());
    jg.writeEndObject();
    jg.close();
    return writer.toString();
  }
}
