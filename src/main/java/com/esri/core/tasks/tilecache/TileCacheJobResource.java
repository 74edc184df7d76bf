package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Represents the tile cache job resource from ArcGIS Server.
 * 
 * This class comprises a {@link GPJobResource} and augments it for the tile
 * cache job specifically. It adds the Exception in case the poll fails and it
 * adds the URL to the tiles for a success poll.
 * 
 * Exceptions can represent bad connection, bad offline tile service, etc.
 */
public class TileCacheJobResource {

	/**
	 * Once job is complete, this URL may be available and points directly to
	 * the offline tiles.
	 */
	private ArrayList<String> mResultUrls;
	/** True if the job response carried an output item. */
	private boolean mIsOnlineTileCache;
	private GPJobResource.JobStatus mJobStatus;
	private String mJobID;
	private String mItemId;
	private GPJobResource mGpJobResource;
	/**
	 * Points if the status poll had some kind of Exception.
	 */
	private Exception mException;

	public TileCacheJobResource() {
		mResultUrls = new ArrayList<String>();
		mIsOnlineTileCache = false;
	}

	/**
	 * Used for a failed poll; status, job ID and URLs stay unset, so getJobStatus returns null.
	 */
	public TileCacheJobResource(Exception ex) {
		this();
		this.mException = ex;
	}

	public static TileCacheJobResource fromJson(JsonParser json,
			String serviceURL, UserCredentials userCredentials) throws Exception {
		if (!EsriJsonUtils.atStartObject(json))
			throw new EsriServiceException("Unable to parse the Response for this TileCacheJobResource.");

		TileCacheJobResource tcjr = new TileCacheJobResource();
		
		JsonNode jsonTree = EsriJsonUtils.readTree(json);
		
		// jobId and jobStatus are required; a missing key makes get return null and the call
		// throws.
		tcjr.mJobID = jsonTree.get("jobId").asText();
		tcjr.mJobStatus = GPJobResource.JobStatus.fromString(jsonTree.get("jobStatus").asText());

		JsonNode outputObj = jsonTree.get("output");
		
		if (outputObj != null && !outputObj.isNull()) {
			// Yay, its an online tile cache
			tcjr.mIsOnlineTileCache = true;
			// Assumes output holds both itemId and an outputUrl array; a missing key makes get
			// return null and the call below throws.
			tcjr.mItemId = outputObj.get("itemId").asText();
			
			JsonNode outputUrlArray = outputObj.get("outputUrl");
			Iterator<JsonNode> outputUrlIterator = outputUrlArray.getElements();
			while (outputUrlIterator.hasNext()) {
				JsonNode urlNode = outputUrlIterator.next();
				String urlStr = urlNode.asText();
				tcjr.mResultUrls.add(urlStr);
			}
		}

		// A GP job resource is parsed only when no output object was present, so online caches
		// never carry one.
		if (!tcjr.mIsOnlineTileCache) {
			tcjr.mGpJobResource = GPJobResource.fromJson(EsriJsonUtils.createParser(jsonTree.toString()));
		}

		// Only reached for non-online caches; fetching the URL needs the parsed GP job resource.
		if (tcjr.mGpJobResource != null) {
			tcjr.getUrlFromGpJobResource(serviceURL, userCredentials);
		}

		return tcjr;
	}

	public GPJobResource.JobStatus getJobStatus() {
		return mJobStatus;
	}

	/**
	 * Returns exception from task run (i.e. messed up input and exports
	 * error).
	 * 
	 * @return the exception, or null if none occurred
	 */
	public Exception getException() {
		return mException;
	}

	/**
	 * Returns the first result URL, or an empty string if there is none.
	 * 
	 * @return the result URL
	 */
	public String getResultUrl() {
		// Returns the empty string rather than null when no URL was found, so callers should test
		// for emptiness.
		return (!mResultUrls.isEmpty()) ? mResultUrls.get(0) : "";
	}

	public String getJobID() {
		return mJobID;
	}

	boolean isOnlineTileCache() {
		return mIsOnlineTileCache;
	}

	public GPJobResource getGPJobResource() {
		return this.mGpJobResource;
	}

	/**
	 * Ok, lets take an ArcGIS Server GPJobResource and get us to the URL of the
	 * cache.
	 * 
	 * @param serviceURL
	 *            ArcGIS Server base URL
	 * @param userCredentials
	 *            User credentials for secured resources.
	 */
	private void getUrlFromGpJobResource(String serviceURL,
			UserCredentials userCredentials) {
		// Only a succeeded job has a result to fetch; any other status leaves the URL list empty.
		if (!GPJobResource.JobStatus.SUCCEEDED.equals(mJobStatus)) {
			return;
		}

		GPGetJobResultParameters jobResultParams = new GPGetJobResultParameters(
				mGpJobResource, "out_service_url", false);
		GPGetJobResultTask task = new GPGetJobResultTask(jobResultParams,
				serviceURL + "/exportTiles", userCredentials);
		// A failed result fetch is recorded rather than thrown, so fromJson still returns the
		// parsed status with the error attached.
		try {
			GPString gpString = (GPString) task.execute();
			mResultUrls.add(gpString.getValue());
		} catch (Exception e) {
			mException = e;
		}

	}

}
