package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.ApplicationDirectory;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.EsriRuntime;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work with a local geodatabase for synchronization or with a mobile
 * geodatabase.
 */
public class Geodatabase {
	// android temp folder
	private static final String TEMP_FOLDER_NAME = "/GeodatabaseTempFolder";
	/**
	 * Set only on Android by the static initializer; stays null elsewhere.
	 */
	private static File tempFolder = null;

	private String path;
	private UserCredentials credentials;

	private long handle = 0;
	/**
	 * Guards release so the native handle is freed exactly once even if dispose and finalize race.
	 */
	private final AtomicBoolean disposed = new AtomicBoolean(false);

	static {
		// Force native initialization.
		EsriRuntime.getNativeLoader().initialize();
		// On Android the temp folder is emptied of old files or created, then registered with the
		// native side before any instance is used.
		if (EsriRuntime.getNativeLoader().isAndroid()) {
			try {
				String tempFolderString = ApplicationDirectory
						.getDirectory()
						.getAbsolutePath()
						+ TEMP_FOLDER_NAME;
				tempFolder = new File(tempFolderString);
				if (tempFolder.exists()) {

					File[] files = tempFolder.listFiles();
					if (files != null) {
						for (File file : files) {
							try {
								// Failures to delete individual leftover files are ignored, so
								// initialization continues.
								file.delete();
							} catch (Exception exception) {

							}
						}
					}
				} else {
					tempFolder.mkdir();

				}

				// Throws RuntimeException if the folder could not be created or is not writable,
				// which fails class initialization.
				setTempFolder(tempFolderString);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	Geodatabase() {

	}

	private Geodatabase(long handle) {
		this.handle = handle;
	}

	Geodatabase(String gdbPath, String gdbId, String name,
			SpatialReference sr, UserCredentials credentials) {
		// A null spatial reference is passed to native code as wkid 0.
		int wkid = sr != null ? sr.getID() : 0;
		handle = nativeCreate(gdbPath, gdbId, name, wkid);
		// Path holds the name here, not gdbPath, and equals and hashCode are based on it.
		this.path = name;
		this.credentials = credentials;
	}

	static File getTempFolder() {
		return tempFolder;
	}

	/**
	 * @param filePath
	 *            Path to the file gdb or mobile geodatabase.
	 * @param useAdvancedSymbology
	 *            Whether to open the geodatabase with advanced symbology.
	 * @exception <b>FileNotFoundException</b> If the <code>File</code> given by
	 *            filePath does not exist.
	 */
	public Geodatabase(String filePath, boolean useAdvancedSymbology)
			throws FileNotFoundException {
		File file = new File(filePath);
		if (!file.exists())
			throw new FileNotFoundException(file + " does not exist.");
		// The absolute path is stored for equality, while the path as given goes to the native
		// open.
		path = file.getAbsolutePath();
		handle = nativeOpen(filePath, useAdvancedSymbology);
	}

	/**
	 * Open an existing shapefile at the given path.
	 * 
	 * @param shapeFilePath
	 *            The path to the shapefile to open.
	 * @exception <b>FileNotFoundException</b> If the <code>File</code> given by
	 *            shapeFilePath does not exist.
	 */
	static Geodatabase openShapefile(String shapeFilePath)
			throws FileNotFoundException {
		File file = new File(shapeFilePath);
		if (!file.exists())
			throw new FileNotFoundException(file + " does not exist.");
		return new Geodatabase(nativeOpenShapefile(shapeFilePath));
	}

	/**
	 * Open an existing file gdb or mobile geodatabase at the given path.
	 * 
	 * @param geodatabasePath
	 *            The path to the geodatabase to open.
	 * @exception <b>FileNotFoundException</b> If the <code>File</code> given by
	 *            geodatabasePath does not exist.
	 */
	public Geodatabase(String geodatabasePath) throws FileNotFoundException {
		this(geodatabasePath, false);
	}

	public long getHandle() {
		return handle;
	}

	/**
	 * Returns the GeodatabaseFeatureTables within the Geodatabase.
	 * 
	 * @return GeodatabaseFeatureTables within the Geodatabase
	 */
	public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
		ArrayList<GeodatabaseFeatureTable> featureTables = new ArrayList<GeodatabaseFeatureTable>();
		int[] layerIds = nativeGetLayerIds(handle);
		for (int layerId : layerIds)
			featureTables.add(new GeodatabaseFeatureTable(layerId, this));
		return featureTables;
	}

	/**
	 * Get feature table by the layer id.
	 * 
	 * @param layerId
	 *            The id of the layer that the feature table belongs to.
	 * @return feature table to a corresponding layer ID.
	 * @exception <b>RuntimeException</b> If the table for the given layer is
	 *            not valid within the geodatabase.
	 */
	public GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(
			int layerId) {
		// Validated first so an unknown layer id gives a RuntimeException naming the layer.
		if (!nativeCheckTableValid(handle, layerId)) {
			throw new RuntimeException("Table for layer " + layerId
					+ " does not exist in the geodatabase.");
		}
		return new GeodatabaseFeatureTable(layerId, this);
	}

	/**
	 * Check whether the geodatabase has local edits.
	 * 
	 * @return return true if the geodatabase has local changes.
	 */
	public boolean hasLocalEdits() {
		return nativeHasChanges(handle);
	}

	/**
	 * Gets the synchronization model of this geodatabase.
	 * 
	 * @return SyncModel of this geodatabase.
	 * @throws Exception
	 *             to signify internal error.
	 */
	public SyncModel getSyncModel() throws Exception {
		// Defaults to GEODATABASE when no sync parameters are stored.
		SyncModel syncModel = SyncModel.GEODATABASE;
		SyncGeodatabaseParameters params = getSyncParameters();
		if (params != null) {
			syncModel = params.getSyncModel();
		}
		return syncModel;
	}

	/**
	 * Check whether the geodatabase has sync enabled or not.
	 * 
	 * @return return true if sync is enabled for the geodatabase.
	 */
	public boolean isSyncEnabled() {
		return nativeIsSyncEnabled(getHandle());
	}

	@Override
	public String toString() {
		return "Geodatabase [gdbPath=" + path + "]";
	}

	@Override
	public int hashCode() {
		// Hash uses only path, matching equals, so two instances over the same file are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Geodatabase other = (Geodatabase) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	@Override
	protected void finalize() {
		release();
	}

	public void dispose() {
		release();
	}

	private void release() {
		// compareAndSet makes the release one-shot; later calls do nothing.
		if (disposed.compareAndSet(false, true)) {
			nativeRelease(getHandle());
			handle = 0;
		}
	}

	/**
	 * get the path of the geodatabase.
	 * 
	 * @return the geodatabase path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Gets the geodatabase registration parameters.
	 * 
	 * @return GenerateGeodatabaseParameters that can be used to register the
	 *         geodatabase.
	 * @throws IOException
	 * @throws Exception
	 */
	public GenerateGeodatabaseParameters getRegisterParameters()
			throws IOException, Exception {
		// Throws NullPointerException if there are no sync parameters, since the result is used
		// unchecked.
		return new GenerateGeodatabaseParameters(getSyncParameters()
				.toJson(true));
	}

	/**
	 * Gets the sync parameters for the geodatabase
	 *
	 * @return SyncGeodatabaseParameters associated with the respective
	 *         geodatabase.
	 * @throws Exception
	 *             to signify internal error.
	 */
	public SyncGeodatabaseParameters getSyncParameters() throws Exception {
		return SyncGeodatabaseParameters.fromJson(EsriJsonUtils.createParser(nativeGetSyncParameters(handle)));
	}

	/**
	 * Sets the sync parameters for the geodatabase
	 *
	 * @param syncParams
	 *            set the SyncParameters for the respective geodatabase.
	 * @throws IOException
	 *             In case of parsing errors.
	 */
	public void setSyncParameters(SyncGeodatabaseParameters syncParams)
			throws IOException {
		nativeSetSyncParameters(handle, syncParams.toJson(false));
	}

	/**
	 * Create the delta database file.
	 * 
	 * @param geodatabaseFileName
	 *            the file path to write the geodatabase delta file to.
	 */
	public void createClientDelta(String geodatabaseFileName) {
		nativeCreateDeltaDatabase(handle, geodatabaseFileName);
	}

	/**
	 * Acknowledges a successful upload of the local edits.
	 * 
	 * @param syncParameters
	 *            Not used.
	 */
	public void acknowledgeUpload(SyncGeodatabaseParameters syncParameters) {
		// The parameter is not passed on; the native call acknowledges using only the handle.
		nativeAcknowledgeUpload(handle);
	}

	/**
	 * Apply a delta file from the server to a local geodatabase.
	 * 
	 * @param geodatabaseFileName
	 *            the path to the server delta file.
	 * 
	 * @return The result of applying the delta, as returned by the native
	 *         layer.
	 */
	public String syncServerDelta(String geodatabaseFileName) {
		return nativeSyncServerDeltaDatabase(handle, geodatabaseFileName);
	}

	/**
	 * 
	 * Re-registers the geodatabase with the given id and user name.
	 * 
	 * @param geodatabaseId
	 *            The id of the geodatabase.
	 * @param portalUserName
	 *            The logged in user name of the current user.
	 * 
	 */
	public void reRegister(String geodatabaseId, String portalUserName) {
		nativeReRegister(handle, geodatabaseId, portalUserName);

	}

	/**
	 * Sets the path to a directory to use for temporary files.
	 * 
	 * @param tempDir
	 *            An absolute path to the temp folder.
	 * @exception <b>RuntimeException</b> If the path is null, empty or not a
	 *            writable directory.
	 */
	@Deprecated
	public static void setTempFolder(String tempDir) {
		boolean valid = true;
		// Null or empty paths, and paths that are not writable directories, are rejected with
		// RuntimeException.
		if (tempDir == null || tempDir.length() <= 0)
			valid = false;
		else {
			File file = new File(tempDir);
			boolean isDirectory = file.isDirectory();
			boolean canWrite = file.canWrite();
			valid = isDirectory && canWrite;
		}

		if (valid)
			nativeSetTempDir(tempDir);
		else {
			throw new RuntimeException("The geodatabase temporary folder "
					+ tempDir + " is not set.");
		}

	}

	List<String> getLayerNames() {
		String[] names = nativeGetLayerNames(handle);
		// A null native result becomes an empty immutable list; a non-null result is a fixed-size
		// list backed by the array.
		return names == null ? Collections.<String> emptyList() : Arrays
				.asList(names);
	}

	List<String> getRasterLayerNames() {
		// Unlike the other lookups this passes the stored path, not the handle.
		String[] names = nativeGetRasterLayerNames(path);
		return names == null ? Collections.<String> emptyList() : Arrays
				.asList(names);
	}

	public String getServiceURL() {
		String url = nativeGetServiceURL(handle);
		// Null from native code is returned as an empty string.
		return url == null ? "" : url;
	}

	void setUserInfo(String username, String token) {
		nativeSetUserInfo(getHandle(), username, token);
	}

	void addTable(String name, String url, SpatialReference sr) {
		// A null spatial reference becomes wkid 0.
		int wkid = sr != null ? sr.getID() : 0;
		nativeAddTable(handle, name, url, wkid);
	}

	boolean hasLayerId(int layerId) {
		int[] layerIds = nativeGetLayerIds(handle);
		// A null id array counts as no layers.
		if (layerIds != null) {
			for (int reserveId : layerIds) {
				if (reserveId == layerId)
					return true;
			}
		}
		return false;
	}

	native long nativeCreate(String gdbPath, String gdbId, String name, int sr);

	native long nativeOpen(String path, boolean useAdvancedSymbology);

	static native long nativeOpenShapefile(String path);

	native String[] nativeGetLayerNames(long handle);

	native String[] nativeGetRasterLayerNames(String path);

	native int[] nativeGetLayerIds(long handle);

	native String nativeGetServiceURL(long handle);

	native void nativeSetUserInfo(long handle, String username, String token);

	native void nativeAddTable(long handle, String name, String url, int sr);

	native boolean nativeHasChanges(long handle);

	native boolean nativeCheckTableValid(long handle, int layerId);

	native boolean nativeIsSyncEnabled(long handle);

	native String nativeGetSyncParameters(long handle);

	native void nativeSetSyncParameters(long handle, String syncParams);

	native void nativeCreateDeltaDatabase(long handle, String deltdbPath);

	native void nativeAcknowledgeUpload(long handle);

	native void nativeAcknowledgeUploadByIds(long handle, int[] layerIds);

	native String nativeSyncServerDeltaDatabase(long handle,
			String serverDeltaPath);

	native void nativeReRegister(long handle, String geodatabaseId,
			String portalUserName);

	native boolean nativeRelease(long handle);

	static native void nativeSetTempDir(String dir);
}
