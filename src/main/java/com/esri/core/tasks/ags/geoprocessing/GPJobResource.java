/*
 * Holds the id, status and messages of an asynchronous geoprocessing job. fromJson builds it from
 * the answer of a job submission or of a jobs/{jobId} status read. JobStatus maps the service's
 * status texts to constants, and the message list is read through GPMessage.listFromJson.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A submitted geoprocessing job: its id, status and messages.
 */
public class GPJobResource {

	/**
	 * Each constant keeps the service's text, and fromString matches that text ignoring case.
	 */
	public enum JobStatus {
		NEW_JOB("esriJobNew"), SUBMITTED("esriJobSubmitted"), WAITING("esriJobWaiting"), EXECUTING(
				"esriJobExecuting"), SUCCEEDED("esriJobSucceeded"), FAILED("esriJobFailed"), TIMED_OUT(
				"esriJobTimedOut"), CANCELLING("esriJobCancelling"), CANCELLED("esriJobCancelled"), DELETING(
				"esriJobDeleting"), DELETED("esriJobDeleted");

		private final String value;

		JobStatus(String value) {
			this.value = value;
		}

		/**
		 * The status named by the service's text, or null for a text it does not know.
		 */
		public static JobStatus fromString(String s) {
			for (JobStatus status : values()) {
				if (status.value.equalsIgnoreCase(s))
					return status;
			}
			// An unknown text gives null, which the submit-and-poll task's completion check treats
			// as a job still running.
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private String jobId;

	private JobStatus jobStatus;

	/**
	 * Starts empty, so an answer without a "messages" field gives an empty list rather than null.
	 */
	private List<GPMessage> messages = new ArrayList<GPMessage>();

	public String getJobId() {
		return jobId;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public List<GPMessage> getMessages() {
		return messages;
	}

	public static GPJobResource fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPJobResource.");
		GPJobResource job = new GPJobResource();
		// Each round reads a field name, steps to its value, and either keeps it or skips the
		// value with its children, so unknown nested fields do not upset the loop; a missing
		// jobStatus stays null.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("jobId".equals(name))
				job.jobId = parser.getText();
			else if ("jobStatus".equals(name))
				job.jobStatus = JobStatus.fromString(parser.getText());
			else if ("messages".equals(name))
				job.messages = GPMessage.listFromJson(parser);
			else
				parser.skipChildren();
		}
		return job;
	}
}
