/*
 * Runs a Geoprocessor against a CannedServer at a task path. One test covers a synchronous execute
 * with a string and a double input. The other follows an asynchronous job through submit, status
 * and one result. Each test puts JSON answers at the endpoints it expects the geoprocessor to
 * call, then checks both the parameters the server received and the objects parsed from the
 * answers.
 */
package com.esri.core.tasks.ags.geoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.CannedServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoprocessorTest {

	private static final String TASK = "/arcgis/rest/services/Trails/GPServer/Profile";

	private CannedServer server;

	private Geoprocessor geoprocessor;

	@Before
	public void start() throws Exception {
		server = new CannedServer();
		geoprocessor = new Geoprocessor(server.url(TASK));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void executeSendsTheInputsAndEnvironmentAndReadsTheOutputs() throws Exception {
		server.answers.put(TASK + "/execute", "{\"results\":[{\"paramName\":\"Length\",\"dataType\":\"GPString\",\"value\":\"12.5 km\"}],"
				+ "\"messages\":[{\"type\":\"esriJobMessageTypeInformative\",\"description\":\"Done\"}]}");
		// setOutSR is expected to reach the request as the env:outSR parameter, checked below as
		// env:outSR=4326.
		geoprocessor.setOutSR(SpatialReference.create(4326));
		GPString trail = new GPString();
		trail.setParamName("Trail");
		trail.setValue("Fragrant Hills");
		GPDouble step = new GPDouble();
		step.setParamName("Step");
		// The double is set from its JSON text, and the request must carry that text as Step=0.25.
		step.setJson("0.25");
		ArrayList<GPParameter> inputs = new ArrayList<GPParameter>();
		inputs.add(trail);
		inputs.add(step);

		GPResultResource result = geoprocessor.execute(inputs);

		String sent = server.requests.get(TASK + "/execute");
		assertTrue(sent.contains("env:outSR=4326"));
		// The space in Fragrant Hills matches because CannedServer stores the request URL-decoded.
		assertTrue(sent.contains("Trail=Fragrant Hills"));
		assertTrue(sent.contains("Step=0.25"));
		// The output is cast to GPString because its dataType in the answer is GPString.
		GPString length = (GPString) result.getOutputParameters().get(0);
		assertEquals("Length", length.getParamName());
		assertEquals("12.5 km", length.getValue());
		assertEquals("Done", result.getMessages().get(0).getDescription());
	}

	@Test
	public void aSubmittedJobIsFollowedToItsStatusAndResult() throws Exception {
		server.answers.put(TASK + "/submitJob", "{\"jobId\":\"j1\",\"jobStatus\":\"esriJobSubmitted\"}");
		// checkJobStatus is expected to ask /jobs/j1, which returns a failed job with one error
		// message.
		server.answers.put(TASK + "/jobs/j1", "{\"jobId\":\"j1\",\"jobStatus\":\"esriJobFailed\","
				+ "\"messages\":[{\"type\":\"esriJobMessageTypeError\",\"description\":\"No route\"}]}");
		server.answers.put(TASK + "/jobs/j1/results/Profile", "{\"paramName\":\"Profile\",\"dataType\":\"GPString\",\"value\":\"flat\"}");

		GPJobResource job = geoprocessor.submitJob(new ArrayList<GPParameter>());
		assertEquals(GPJobResource.JobStatus.SUBMITTED, job.getJobStatus());

		GPJobResource status = geoprocessor.checkJobStatus(job.getJobId());
		assertEquals(GPJobResource.JobStatus.FAILED, status.getJobStatus());
		assertEquals("No route", status.getMessages().get(0).getDescription());

		// The result is still served after the failure because CannedServer answers by path alone;
		// the request must ask for returnType=data.
		GPString profile = (GPString) geoprocessor.getResultData("j1", "Profile");
		assertEquals("flat", profile.getValue());
		assertTrue(server.requests.get(TASK + "/jobs/j1/results/Profile").contains("returnType=data"));
	}
}
