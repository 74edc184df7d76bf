package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.ServerError;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The state of a geodatabase job (generate, register or sync) as its status URL reports it, or
 * the progress of downloading its result.
 */
public class GeodatabaseStatusInfo {

	public enum Status {
		PENDING, IN_PROGRESS, COMPLETED, COMPLETED_WITH_ERRORS, FAILED;

		/**
		 * The status named by the service ("Pending", "CompletedWithErrors", ...); any other
		 * text is a job still at work.
		 */
		static Status fromString(String s) {
			for (Status status : values()) {
				// Underscores are removed and case is ignored, so COMPLETED_WITH_ERRORS matches
				// "CompletedWithErrors" and IN_PROGRESS matches "InProgress".
				if (status.name().replace("_", "").equalsIgnoreCase(s))
					return status;
			}
			// This includes null. The poll helper does not count IN_PROGRESS as ended, so polling
			// goes on.
			return IN_PROGRESS;
		}
	}

	public enum ResponseType {
		EDITS("esriReplicaResponseTypeEdits"), EDITS_AND_DATA("esriReplicaResponseTypeEditsAndData"), NO_EDITS(
				"esriReplicaResponseTypeNoEdits");

		private final String value;

		ResponseType(String value) {
			this.value = value;
		}

		static ResponseType fromString(String s) {
			for (ResponseType type : values()) {
				if (type.value.equalsIgnoreCase(s))
					return type;
			}
			// An unknown or missing type gives null.
			return null;
		}
	}

	/**
	 * A document without a status reads as pending.
	 */
	private Status status = Status.PENDING;

	private String updateUrl;

	private String resultUrl;

	private String jobId;

	private String geodatabaseId;

	private ServerError error;

	private ResponseType responseType;

	/**
	 * Stays 0 when the document has no replicaServerGen.
	 */
	private long replicaServerGen;

	private Map<Integer, Long> layerServerGens = new HashMap<Integer, Long>();

	private long downloadedBytes;

	private long totalBytes;

	private GeodatabaseStatusInfo() {
	}

	/**
	 * A job just submitted: pending, to be followed at its status URL, whose last part is the job
	 * id.
	 */
	public GeodatabaseStatusInfo(String serviceUrl, String updateUrl) {
		this.updateUrl = updateUrl;
		if (updateUrl != null)
			jobId = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
	}

	/**
	 * The download of a finished job's result.
	 */
	public GeodatabaseStatusInfo(long downloadedBytes, long totalBytes, String jobId) {
		this.status = Status.COMPLETED;
		this.downloadedBytes = downloadedBytes;
		this.totalBytes = totalBytes;
		this.jobId = jobId;
	}

	GeodatabaseStatusInfo(Exception exception) {
		this.status = Status.FAILED;
		// A failed poll has only status FAILED and the wrapped exception; it has no URLs or job
		// id.
		this.error = new ServerError(exception);
	}

	public Status getStatus() {
		return status;
	}

	public boolean succeeded() {
		return status == Status.COMPLETED;
	}

	public String getJobId() {
		return jobId;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public String getGeodatabaseId() {
		return geodatabaseId;
	}

	/**
	 * The service's error, or for a job that did not succeed without one, an error naming its
	 * status.
	 */
	public ServerError getError() {
		// COMPLETED_WITH_ERRORS is not success, so it also gets this built error when none was
		// read.
		if (error == null && !succeeded())
			return new ServerError("The geodatabase job ended with status " + status + ".");
		return error;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public long getReplicaServerGen() {
		return replicaServerGen;
	}

	public Map<Integer, Long> getLayerServerGens() {
		return layerServerGens;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * Reads a status document (or a replica's description, which names its replicaID). A given
	 * updateUrl replaces the one read.
	 */
	public static GeodatabaseStatusInfo fromJson(JsonParser parser, String updateUrl) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the geodatabase status.");
		GeodatabaseStatusInfo info = new GeodatabaseStatusInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("status".equals(name)) {
				info.status = Status.fromString(parser.getText());
			} else if ("statusUrl".equals(name)) {
				info.updateUrl = parser.getText();
			} else if ("resultUrl".equals(name)) {
				info.resultUrl = parser.getText();
			} else if ("jobId".equals(name)) {
				info.jobId = parser.getText();
			} else if ("replicaID".equals(name)) {
				info.geodatabaseId = parser.getText();
			} else if ("responseType".equals(name)) {
				info.responseType = ResponseType.fromString(parser.getText());
			} else if ("replicaServerGen".equals(name)) {
				// Expects a JSON number.
				info.replicaServerGen = parser.getLongValue();
			} else if ("error".equals(name)) {
				info.error = ServerError.fromJson(parser);
			} else if ("layerServerGens".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				for (LayerSyncInfo layer : LayerSyncInfo.listFromJson(parser)) {
					// Layers without a server generation are left out; a repeated layer id keeps
					// the last value read.
					if (layer.getServerGen() != null)
						info.layerServerGens.put(layer.getLayerId(), layer.getServerGen());
				}
			} else {
				parser.skipChildren();
			}
		}
		// The poll helper passes the URL it fetched, which overrides any statusUrl in the
		// document.
		if (updateUrl != null)
			info.updateUrl = updateUrl;
		// The id is taken from the URL's last segment only when the document names none.
		if (info.jobId == null && info.updateUrl != null)
			info.jobId = info.updateUrl.substring(info.updateUrl.lastIndexOf('/') + 1);
		return info;
	}

	/**
	 * The status, URLs and error, as fromJson reads them back.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
		gen.writeStartObject();
		// Written as "COMPLETEDWITHERRORS", for example, which fromString matches because it
		// ignores case.
		gen.writeStringField("status", status.name().replace("_", ""));
		EsriJsonUtils.writeOptionalString(gen, "statusUrl", updateUrl);
		EsriJsonUtils.writeOptionalString(gen, "resultUrl", resultUrl);
		EsriJsonUtils.writeOptionalString(gen, "jobId", jobId);
		// Only the error's code and description are written. Response type, geodatabase id,
		// generations and byte counts are not, so fromJson of this text leaves them at their
		// defaults.
		if (error != null) {
			gen.writeObjectFieldStart("error");
			gen.writeNumberField("code", error.getCode());
			EsriJsonUtils.writeOptionalString(gen, "description", error.getDescription());
			gen.writeEndObject();
		}
		gen.writeEndObject();
		// Closing flushes the generator into the writer before its text is read.
		gen.close();
		return writer.toString();
	}
}
