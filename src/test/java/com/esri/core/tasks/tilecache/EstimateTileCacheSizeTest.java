/*
 * Runs ExportTileCacheTask.estimateTileCacheSize against a CannedServer map service and checks
 * both the future's value and what the callback received. The start method answers the submitJob
 * call with job j1. Each test then answers the job status and, on success, the result. estimate
 * waits at most 20 s for the future.
 */
package com.esri.core.tasks.tilecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CannedServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EstimateTileCacheSizeTest {

	private static final String MAP = "/arcgis/rest/services/Trails/MapServer";

	private CannedServer server;

	/**
	 * Collects callback values and error messages in the order they arrive; JUnit builds a new
	 * test instance for each test, so the list starts empty every time.
	 */
	private final List<Object> reported = new ArrayList<Object>();

	@Before
	public void start() throws Exception {
		server = new CannedServer();
		server.answers.put(MAP + "/estimateExportTilesSize/submitJob", "{\"jobId\":\"j1\",\"jobStatus\":\"esriJobSubmitted\"}");
	}

	@After
	public void stop() {
		server.stop();
	}

	private long estimate() throws Exception {
		// Asks for levels 0 to 2 over a small extent, and these levels reach the submitted job as
		// levels=0-2.
		ExportTileCacheParameters params = new ExportTileCacheParameters(false, 0, 2,
				new Envelope(12600000, 2690000, 12610000, 2700000), SpatialReference.create(3857));
		return new ExportTileCacheTask(server.url(MAP), null).estimateTileCacheSize(params, new CallbackListener<Long>() {
			public void onCallback(Long size) {
				reported.add(size);
			}

			public void onError(Throwable e) {
				reported.add(e.getMessage());
			}
		}).get(20, TimeUnit.SECONDS);
	}

	@Test
	public void aSucceededJobGivesTheEstimatedSize() throws Exception {
		// The status path sits directly under the map service, not under the estimate operation.
		server.answers.put(MAP + "/jobs/j1", "{\"jobId\":\"j1\",\"jobStatus\":\"esriJobSucceeded\",\"messages\":[]}");
		String result = "{\"paramName\":\"out_service_url\",\"dataType\":\"GPString\",\"value\":{\"totalSize\":40960,\"totalTilesToExport\":21}}";
		server.answers.put(MAP + "/estimateExportTilesSize/jobs/j1/results/out_service_url", result);
		// The same result is put at the estimate and export paths, so whichever one the task reads
		// gives 40960.
		server.answers.put(MAP + "/exportTiles/jobs/j1/results/out_service_url", result);

		assertEquals(40960L, estimate());
		assertEquals(1, reported.size());
		assertTrue(server.requests.get(MAP + "/estimateExportTilesSize/submitJob").contains("levels=0-2"));
	}

	@Test
	public void aFailedJobReportsItsMessages() throws Exception {
		server.answers.put(MAP + "/jobs/j1", "{\"jobId\":\"j1\",\"jobStatus\":\"esriJobFailed\","
				+ "\"messages\":[{\"type\":\"esriJobMessageTypeError\",\"description\":\"Too many tiles\"}]}");

		// A failed job gives -1 from the future. onError is called first with the status and the
		// message joined by CRLF, and onCallback then reports -1 as well.
		assertEquals(-1L, estimate());
		assertTrue((String) reported.get(0), ((String) reported.get(0)).contains("esriJobFailed\r\nToo many tiles"));
		assertEquals(-1L, reported.get(1));
	}
}
