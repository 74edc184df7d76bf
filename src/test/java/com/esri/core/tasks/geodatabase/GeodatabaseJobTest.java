/*
 * Tests geodatabase sync tasks against a CannedServer: unregistering a replica, uploading a delta
 * file through register, part and commit steps, and polling a job to its result. It also covers
 * the JSON round trips of the sync and generate parameters. Each test puts the replies it needs
 * into server.answers, then checks the returned objects or the request bodies the server recorded
 * in server.requests.
 */
package com.esri.core.tasks.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ItemUploadParams;
import com.esri.core.internal.tasks.ags.ItemUploadTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.ServerFile;
import com.esri.core.tasks.CannedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GeodatabaseJobTest {

	/**
	 * This is the feature service path under which most replies and recorded requests below are
	 * keyed.
	 */
	private static final String SERVICE = "/arcgis/rest/services/Trails/FeatureServer";

	private CannedServer server;

	/**
	 * Collects the statuses passed to the callback set up in poll, in arrival order. JUnit builds
	 * a new instance for each test, so the list starts empty each time.
	 */
	private final List<GeodatabaseStatusInfo.Status> updates = new ArrayList<GeodatabaseStatusInfo.Status>();

	@Before
	public void start() throws Exception {
		server = new CannedServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private PollAndFetchGeodatabaseTask poll() {
		// The status info takes the service URL and the job URL, so the task polls
		// SERVICE/jobs/r1, and r1 is the job id the completed test reads back.
		PollAndFetchGeodatabaseTask task = new PollAndFetchGeodatabaseTask(new GeodatabaseStatusInfo(
				server.url(SERVICE), server.url(SERVICE + "/jobs/r1")), null);
		task.setStatusCallback(new GeodatabaseStatusCallback() {
			public void statusUpdated(GeodatabaseStatusInfo status) {
				updates.add(status.getStatus());
			}
		}, null);
		return task;
	}

	@Test
	public void unregisteringPostsTheGeodatabaseId() throws Exception {
		server.answers.put(SERVICE + "/unRegisterReplica", "{\"success\":true}");

		GeodatabaseTaskResult result = new GeodatabaseSyncTask(server.url(SERVICE), null).unregisterGeodatabase("{4a1}",
				null).get(20, TimeUnit.SECONDS);

		assertTrue(result.isSuccess());
		// The request recorded for that path must carry the given id as replicaID.
		assertTrue(server.requests.get(SERVICE + "/unRegisterReplica").contains("replicaID={4a1}"));
	}

	@Test
	public void anUploadedDeltaIsCommittedWithTheHexDigestOfItsBytes() throws Exception {
		server.answers.put(SERVICE + "/uploads/register", "{\"success\":true,\"item\":{\"itemID\":\"u1\"}}");
		server.answers.put(SERVICE + "/uploads/u1/uploadPart", "{\"success\":true}");
		server.answers.put(SERVICE + "/uploads/u1/commit", "{\"success\":true,\"item\":{\"itemID\":\"u1\"}}");
		// A three-byte file; the digest of its contents is what the commit request must carry.
		File delta = File.createTempFile("delta", ".geodatabase");
		Files.write(delta.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

		assertTrue(new ItemUploadTask(new ItemUploadParams(delta, "application/octet-stream"), server.url(SERVICE), null)
				.upload().isSuccess());
		// the MD5 of "abc"
		assertTrue(server.requests.get(SERVICE + "/uploads/u1/commit").contains("checksum=900150983cd24fb0d6963f7d28e17f72"));
	}

	@Test
	public void aCompletedJobGivesItsResultFile() {
		server.answers.put(SERVICE + "/jobs/r1", "{\"status\":\"Completed\",\"resultUrl\":\""
				+ server.url("/output/trails.geodatabase") + "\"}");
		PollAndFetchGeodatabaseTask task = poll();

		// call runs the poll on this thread, so the file and the status updates are ready when it
		// returns.
		ServerFile file = task.call();

		assertEquals("trails.geodatabase", file.getName());
		assertTrue(task.getStatus().succeeded());
		assertEquals("r1", task.getStatus().getJobId());
		assertEquals(GeodatabaseStatusInfo.Status.COMPLETED, updates.get(0));
	}

	@Test
	public void aFailedJobGivesNoFileButTheServiceError() {
		server.answers.put(SERVICE + "/jobs/r1", "{\"status\":\"Failed\",\"error\":{\"code\":500,\"description\":\"Replica not created\"}}");
		PollAndFetchGeodatabaseTask task = poll();

		assertNull(task.call());
		assertFalse(task.getStatus().succeeded());
		assertEquals("Replica not created", task.getStatus().getError().getDescription());
	}

	@Test
	public void syncParametersKeepTheirStoredFormAndSendTheLayerGenerations() throws Exception {
		String stored = "{\"replicaID\":\"{4a1}\",\"syncModel\":\"perLayer\",\"syncDirection\":\"bidirectional\","
				+ "\"replicaServerGen\":0,\"syncLayers\":[{\"id\":0,\"serverGen\":12,\"syncDirection\":\"download\"}]}";
		SyncGeodatabaseParameters params = SyncGeodatabaseParameters.fromJson(EsriJsonUtils.createParser(stored));

		// toJson(false) reproduces the stored text exactly, key order included.
		assertEquals(stored, params.toJson(false));
		assertFalse(params.toJson(true).contains("replicaID"));
		assertEquals(params.hashCode(), SyncGeodatabaseParameters.fromJson(
				EsriJsonUtils.createParser(params.toJson(false))).hashCode());
		Map<String, String> request = params.generateRequestParams();
		assertEquals("[{\"id\":0,\"serverGen\":12,\"syncDirection\":\"download\"}]", request.get("syncLayers"));
		// replicaServerGen is part of the stored form but is not sent as a request parameter. The
		// per-layer serverGen travels inside syncLayers instead.
		assertNull(request.get("replicaServerGen"));
	}

	@Test
	public void generateParametersReadBackFromTheirStoredForm() throws Exception {
		GenerateGeodatabaseParameters params = new GenerateGeodatabaseParameters(new int[] { 0, 2 },
				new Envelope(116, 39, 117, 41), SpatialReference.create(4326), true, SyncModel.LAYER);

		GenerateGeodatabaseParameters read = GenerateGeodatabaseParameters.fromJson(EsriJsonUtils.createParser(params.toJson()));
		assertArrayEquals(new int[] { 0, 2 }, read.getLayerIds());
		assertEquals(params.getExtent(), read.getExtent());
		assertEquals(4326, read.getInSpatialRef().getID());
		assertTrue(read.isReturnAttachments() && read.getSyncModel() == SyncModel.LAYER);
		// Layer ids go out as a comma-joined list, so {0, 2} becomes 0,2.
		assertEquals("0,2", params.generateRequestParams().get("layers"));
	}
}
