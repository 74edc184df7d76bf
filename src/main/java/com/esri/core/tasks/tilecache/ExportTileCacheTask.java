package com.esri.core.tasks.tilecache;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMessage;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Creates map service tile caches on the server and downloads them, either as
 * a single file or as a folder hierarchy on disk.
 * <p>
 * <b>recoverAllJobs</b> attempts to recover all previous service jobs with the
 * requests made through
 * <b>generateTileCache(ExportTileCacheParameters, CallbackListener<ExportTileCacheStatus> ,
 * CallbackListener<String> , String)</b>.
 */
public class ExportTileCacheTask {
    /**
     * The three recovery files live together in one per-request directory; recoverAllJobs only
     * resumes a directory holding both the parameters file and the path file.
     */
    private static final String TILE_CACHE_PATH_RECOVERY_FILENAME = "ExportTileCachePath";
    private static final String TILE_CACHE_STATUS_RECOVERY_FILENAME = "ExportTileCacheStatus";
    private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";

    private String _serviceUrl;
    private String _recoveryDir;
    private UserCredentials _credentials;

    /**
     * @param url The map service to export the tile cache from.
     * @param credentials The credentials to use.
     */
    public ExportTileCacheTask(String url, UserCredentials credentials) {
        _serviceUrl = url;
        _credentials = credentials;
    }

    /**
     * Each request for tile cache creates a server job. The information needed
     * to recover this job is kept in the recovery dir and can be used by
     * {@link #recoverAllJobs(CallbackListener, CallbackListener)}.
     * 
     * @param recoveryPath The directory where recovery information is stored.
     */
    public void setRecoveryDir(String recoveryPath) {
        _recoveryDir = recoveryPath;
    }

    /**
     * Fetches information about the map service.
     * 
     * @return {@link com.esri.core.ags.MapServiceInfo} with information about
     *         the map service.
     * @throws Exception
     */
    public MapServiceInfo fetchMapServiceInfo() throws Exception {
        MapServiceInfoTask task = new MapServiceInfoTask(_serviceUrl, _credentials);
        return task.fetchMapServiceInfo();
    }

    /**
     * Fetches information of the map service.
     * 
     * @param callback The CallbackListener to be passed the fetched
     *            MapServiceInfo.
     * @return the task handle.
     */
    public Future<MapServiceInfo> fetchMapServiceInfo(final CallbackListener<MapServiceInfo> callback) {
        MapServiceInfoTask task = new MapServiceInfoTask(_serviceUrl, _credentials,
                new TaskListener<MapServiceInfo>() {
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null)
                            callback.onError(e);
                    }

                    @Override
                    public void onCompletion(short requestId, MapServiceInfo tcrs) {
                        if (callback != null)
                            callback.onCallback(tcrs);
                    }
                });
        return ThreadPools.ioPool.submit(task);
    }

    /**
     * Generates a tile cache for the map service and downloads it.
     * 
     * @param params Export parameters as specified by
     *            {@link com.esri.core.tasks.tilecache.ExportTileCacheParameters}.
     * @param statusCallback Callback for page download status messages and server job status
     *            update messages.
     * @param downloadCallback Callback for download completed message and errors.
     * @param tileCacheFolder The path where the tile cache is to be
     *            downloaded. If the server provides a single file it is
     *            downloaded to this path, otherwise the folder containing
     *            the conf.cdi file is downloaded to it.
     * @return Task handle for this request. For error handling of this request
     *            the {@code downloadCallback} is used.
     */
    public Future<String> generateTileCache(final ExportTileCacheParameters params,
            final CallbackListener<ExportTileCacheStatus> statusCallback, final CallbackListener<String> downloadCallback,
            final String tileCacheFolder) {
        // The recovery directory is named after params.hashCode(), so two requests with equal
        // parameters share one directory. With a null recovery dir the File parent is ignored and
        // the name resolves against the working directory.
        return generateTileCache(params, statusCallback, downloadCallback, tileCacheFolder, new File(_recoveryDir,
                Integer.valueOf(params.hashCode()).toString()));
    }

    /**
     * @param params Export parameters of the request.
     * @param requestCompleteCallback callback for server job status updates and download progress.
     * @param downloadCompleteCallback listener for tile cache download completed event and errors.
     * @param tileCacheFolder - path where the tile cache is downloaded.
     * @param recoveryInfoFilesDir - dir holding the information needed to
     *            recover the server tile cache job. If null, it is derived
     *            from the recovery dir and the hash of the parameters.
     * @return Task handle for this request. For error handling of this request
     *         the {@code downloadCallback} is used.
     */
    private Future<String> generateTileCache(final ExportTileCacheParameters params,
            final CallbackListener<ExportTileCacheStatus> requestCompleteCallback,
            final CallbackListener<String> downloadCompleteCallback, final String tileCacheFolder,
            final File recoveryInfoFilesDir) {
        Future<String> result = ThreadPools.ioPool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                final File localRecoveryInfoFilesDir;
                // Null only reaches here through a direct call; the public overload always passes
                // a directory and recoverAllJobs passes the existing one.
                if (recoveryInfoFilesDir == null) {
                    localRecoveryInfoFilesDir = new File(_recoveryDir, Integer.valueOf(params.hashCode()).toString());
                } else {
                    localRecoveryInfoFilesDir = recoveryInfoFilesDir;
                }
                ExportTileCacheStatus status;
                File localTileCacheStatusFile = new File(localRecoveryInfoFilesDir, TILE_CACHE_STATUS_RECOVERY_FILENAME);
                // A status file left by an earlier run means the server job was already submitted,
                // so the stored status is reused and no second job is requested.
                if (localTileCacheStatusFile != null && localTileCacheStatusFile.exists()) {
                    // Attempt to recover the previous request.
                    FileInputStream stream = new FileInputStream(localTileCacheStatusFile);
                    JsonParser parser = EsriJsonUtils.createParser(stream);
                    status = ExportTileCacheStatus.fromJson(parser);
                    stream.close();
                } else {
                    // New request.
                    final File statusRecoveryDir = localRecoveryInfoFilesDir;
                    // Every status change from the new job is written to disk, so a process that
                    // stops mid-job can later resume polling the same server job instead of
                    // starting over.
                    CallbackListener<ExportTileCacheStatus> updateRecoveryCallback = new CallbackListener<ExportTileCacheStatus>() {
                        @Override
                        public void onCallback(ExportTileCacheStatus tileCacheStatus) {
                            generateRecoveryInfo(statusRecoveryDir, params, tileCacheStatus, tileCacheFolder);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (downloadCompleteCallback != null) {
                                downloadCompleteCallback.onError(e);
                            }
                        }
                    };

                    ExportTileCacheStatusCallback exportTileCacheStatusCallback = new ExportTileCacheStatusCallback() {
                        @Override
                        public void statusUpdated(TileCacheJobResource statusUpdate) {
                            if (requestCompleteCallback != null) {
                                requestCompleteCallback.onCallback(new ExportTileCacheStatus(statusUpdate, _serviceUrl));
                            }
                        }
                    };

                    CallbackListener<ExportTileCacheStatus> updateCallback = new CallbackListener<ExportTileCacheStatus>() {
                        @Override
                        public void onCallback(ExportTileCacheStatus objs) {
                        };

                        @Override
                        public void onError(Throwable e) {
                            if (downloadCompleteCallback != null) {
                                downloadCompleteCallback.onError(e);
                            }
                        }
                    };

                    // This call blocks until the job request completes; the status it returns
                    // feeds straight into the polling step below.
                    status = requestTileCache(params, updateRecoveryCallback, exportTileCacheStatusCallback, updateCallback);
                }

                ExportTileCacheStatusCallback innerStatusCallback = new ExportTileCacheStatusCallback() {
                    @Override
                    public void statusUpdated(TileCacheJobResource statusUpdate) {
                        if (requestCompleteCallback != null) {
                            requestCompleteCallback.onCallback(new ExportTileCacheStatus(statusUpdate, _serviceUrl));
                        }
                    }
                };

                CallbackListener<ServerFolder> downloadCompleteCallbackInner = new CallbackListener<ServerFolder>() {
                    @Override
                    public void onCallback(ServerFolder objs) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (downloadCompleteCallback != null) {
                            downloadCompleteCallback.onError(e);
                        }
                    }
                };
                // Polls until the job finishes, then lists the result on the server; a null folder
                // makes the download a no-op that returns an empty path.
                ServerFolder tcFolder = getTileCacheServerFolder(status, innerStatusCallback, downloadCompleteCallbackInner);
                String path = downloadTileCacheInternal(status.getTileCacheJobResource(), tileCacheFolder, tcFolder,
                        requestCompleteCallback, downloadCompleteCallback);
                // Recovery info is removed only when something exists at the returned path. An
                // empty path resolves to a relative File that normally does not exist, so a failed
                // download keeps the info for a later retry.
                if (new File(path).exists()) {
                    cleanupRecoveryInfo(localRecoveryInfoFilesDir);
                }

                // The path is reported even when empty, so callers must treat "" as failure
                // alongside any onError call they received.
                if (downloadCompleteCallback != null) {
                    downloadCompleteCallback.onCallback(path);
                }
                return path;
            }
        });
        return result;
    }

    /**
     * Estimates the size in bytes of the tile cache.
     * 
     * @param params Input specifying what layer and areas of interest from the
     *            map service.
     * @param sizeCallback The listener to be passed the estimated
     *            size(listener.onCallback(Long size)) in bytes.
     * @return the task handle.
     */
    public Future<Long> estimateTileCacheSize(final ExportTileCacheParameters params, final CallbackListener<Long> sizeCallback) {
        return ThreadPools.ioPool.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // -1 marks "size unknown" and is what the caller sees when the job fails or the
                // result has no totalSize.
                Long contentSize = new Long(-1);
                ExportTileCacheStatus status = estimateTileCacheSize(params);
                if (status != null) {
                    // On failure the listener gets onError and then onCallback with -1, so
                    // listeners can be called twice for one request.
                    if (status.getStatus() == GPJobResource.JobStatus.SUCCEEDED) {
                        GPGetJobResultParameters jobResultParams = new GPGetJobResultParameters(status.getJobResource(), "out_service_url", false);
                        GPGetJobResultTask getJobResultTask = new GPGetJobResultTask(jobResultParams, _serviceUrl
                                + "/estimateExportTilesSize", _credentials);

                        GPString contentJson = (GPString) getJobResultTask.execute();
                        contentSize = getTileSizefromJson(contentJson.getValue());
                    } else if (sizeCallback != null) {
                        StringBuilder messagesBuilder = new StringBuilder();
                        for (GPMessage message : status.getJobResource().getMessages()) {
                            // Each server message is followed by "\n\r", in that order.
                            messagesBuilder.append(message.getDescription()).append("\n\r");
                        }
                        sizeCallback.onError(new Throwable("Estimate tile cache size task failed: " + status.getStatus() + "\r\n"
                                + messagesBuilder.toString()));
                    }

                    if (sizeCallback != null) {
                        sizeCallback.onCallback(contentSize);
                    }
                }
                return contentSize;
            }
        });
    }

    /**
     * Check and recover previous tile cache jobs that have been requested.
     * Recovery info is generated based on the {@link ExportTileCacheParameters}
     * passed to
     * {@link #generateTileCache(ExportTileCacheParameters, CallbackListener, CallbackListener, String)}
     * request and the tile caches are newly downloaded. Recovery is also
     * possible if a new {@link ExportTileCacheTask} object is instantiated with
     * the same recovery dir as the original request. The original recovery data
     * must be available and {@link #setRecoveryDir(String)} must have been
     * called.
     * <p>
     * <b>To cleanup recovery information on the local file system after all
     * submitted jobs have been recovered the Calling App Developer can manually
     * delete folders inside the recovery dir.</b>
     * 
     * @param tileCacheInfoCallback Callback for job status and download progress updates.
     * @param downloadCompleteCallback Callback for download completed message
     *            and errors.
     */
    public void recoverAllJobs(final CallbackListener<ExportTileCacheStatus> tileCacheInfoCallback,
            final CallbackListener<String> downloadCompleteCallback) {
        // A null recovery dir makes this constructor throw, so setRecoveryDir must have been
        // called first.
        File baseDir = new File(_recoveryDir);
        File[] files = baseDir.listFiles();
        if (files != null) {
            // Each subdirectory is one earlier request; a failure in one is reported and the loop
            // continues with the rest.
            for (File dir : files) {
                Scanner scanner = null;
                FileInputStream stream = null;
                try {
                    File requestParamsFile = new File(dir, REQUEST_PARAMETERS_RECOVERY_FILENAME);
                    File tileCacheFolderFile = new File(dir, TILE_CACHE_PATH_RECOVERY_FILENAME);
                    if (requestParamsFile.exists() && tileCacheFolderFile.exists()) {
                        stream = new FileInputStream(requestParamsFile);
                        JsonParser parser = EsriJsonUtils.createParser(stream);
                        ExportTileCacheParameters rp = ExportTileCacheParameters.fromJson(parser);
                        scanner = new Scanner(tileCacheFolderFile);
                        // The "\A" delimiter makes next() return the whole file as one token, the
                        // folder path written by generateRecoveryInfo. An empty file throws, which
                        // is reported through onError.
                        String tilecacheFolder = scanner.useDelimiter("\\A").next();
                        scanner.close();
                        // The existing directory is passed so recovery reads and later deletes the
                        // same files instead of rehashing the parameters.
                        generateTileCache(rp, tileCacheInfoCallback, downloadCompleteCallback, tilecacheFolder, dir);
                    }
                } catch (FileNotFoundException e) {
                    if (downloadCompleteCallback != null) {
                        downloadCompleteCallback.onError(e);
                    }
                } catch (IOException e) {
                    if (downloadCompleteCallback != null) {
                        downloadCompleteCallback.onError(e);
                    }
                } catch (Exception e) {
                    if (downloadCompleteCallback != null) {
                        downloadCompleteCallback.onError(e);
                    }
                } finally {
                    if(scanner!=null) {
                        scanner.close();
                    }
                    if(stream!=null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            if (downloadCompleteCallback != null) {
                                downloadCompleteCallback.onError(e);
                            }
                        }
                    }
                }
            }
        }
    }

    private ExportTileCacheStatus requestTileCache(ExportTileCacheParameters params,
            final CallbackListener<ExportTileCacheStatus> callback,
            final ExportTileCacheStatusCallback requestCompleteCallback, final CallbackListener<ExportTileCacheStatus> updateCallback) {
        RequestAndPollTileCacheTask task = new RequestAndPollTileCacheTask(params, _serviceUrl, _credentials,
                new TaskCallbackWrapper<ExportTileCacheStatus>(callback), new TaskCallbackWrapper<ExportTileCacheStatus>(updateCallback));
        // updateCallback is both wrapped as a task listener above and registered here with the
        // polling helper, so its errors can reach the caller by either route.
        task.setStatusCallback(requestCompleteCallback, updateCallback);
        return task.call();
    }

    private ExportTileCacheStatus estimateTileCacheSize(ExportTileCacheParameters params) {
        // No listeners are given; the estimate runs synchronously and only the returned status is
        // used.
        RequestAndPollTileCacheTask task = new RequestAndPollTileCacheTask(params, _serviceUrl, _credentials, null, null);
        task.setEstimateSize(true);
        return task.call();
    }

    private ServerFolder getTileCacheServerFolder(ExportTileCacheStatus status,
            ExportTileCacheStatusCallback innerStatusCallback, final CallbackListener<ServerFolder> downloadCompleteCallback) {
        PollAndFetchTileCacheTask task = new PollAndFetchTileCacheTask(status, _credentials, new TaskListener<ServerFolder>() {
            private boolean _errored = false;

            @Override
            public void onError(Throwable e) {
                _errored = true;
                if (downloadCompleteCallback != null) {
                    downloadCompleteCallback.onError(e);
                }
            }

            @Override
            public void onCompletion(short requestId, ServerFolder result) {
                // A result after an error or an interruption is dropped, so the callback fires at
                // most once with a real folder.
                if (!_errored && result != null && !Thread.currentThread().isInterrupted()) {
                    if (downloadCompleteCallback != null)
                        downloadCompleteCallback.onCallback(result);
                }
            }
        });
        task.setStatusCallback(innerStatusCallback, downloadCompleteCallback);
        return task.call();
    }

    private String downloadTileCacheInternal(final TileCacheJobResource tileCacheJobResource, String tileCacheFolder, ServerFolder tcFolder,
            final CallbackListener<ExportTileCacheStatus> pageStatusCallback, CallbackListener<String> callback) {
        String retpath = "";
        // An interrupted thread or a null folder skips every download step and returns "".
        if (tcFolder != null && !Thread.currentThread().isInterrupted()) {
            boolean overwrite = true;
            File f = new File(tileCacheFolder);
            if (f.exists()) {
                if (f.isDirectory()) {
                    // overwrite records whether the old target was removed; false is reported but
                    // the download still proceeds and passes overwrite=false to the single file
                    // download.
                    overwrite = deleteDir(f);
                } else {
                    overwrite = f.delete();
                }

                if (!overwrite && callback != null) {
                    callback.onError(new RuntimeException("File/Directory " + tileCacheFolder + " already exists and could not be deleted."));
                }
            }

            try {
                // A failure to open is reported but does not stop the code; the checks below then
                // run on whatever contents the folder has.
                tcFolder.open(false);
            } catch (EsriSecurityException e1) {
                if (callback != null) {
                    callback.onError(e1);
                }
            } catch (Exception e1) {
                if (callback != null) {
                    callback.onError(e1);
                }
            }

            // Tile cache provided as a single file
            if (tcFolder.hasFiles()) {
                // Only the first file is downloaded; a single file result is taken to be the whole
                // cache.
                ServerFile tf = tcFolder.getFiles().get(0);
                try {
                    if (pageStatusCallback != null) {
                        tf.setProgressListener(new ServerFile.ProgressListener() {
                            @Override
                            public void reportProgress(String fileName, long length, long totalSize) {
                                // A single file is reported as download 1 of 1.
                                pageStatusCallback.onCallback(new ExportTileCacheStatus(tileCacheJobResource, 1, 1, fileName, length, totalSize));
                            }
                        });
                    }
                    File downloadedFile = tf.download(new File(tileCacheFolder), overwrite);
                    retpath = downloadedFile.getAbsolutePath();
                } catch (EsriSecurityException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    retpath = "";
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    retpath = "";
                }
            } else {
                // Tile cache provided as a folder containing conf.cdi
                try {
                    // A folder cache is found by its conf.cdi; only that file's parent folder is
                    // downloaded. With no conf.cdi nothing is downloaded and "" is returned.
                    ServerFile tf = tcFolder.findFile("conf.cdi"); // Is a CDI
                    if (tf != null) {
                        ServerFolder tcFolders = tf.getParent();
                        if (tcFolders != null) {
                            if (pageStatusCallback != null) {
                                tcFolders.setProgressListener(new ServerFolder.ProgressListener() {
                                    @Override
                                    public void reportProgress(long totalRead, long totalSoFar, String fileName, long currentRead, long currentSize) {
                                        pageStatusCallback.onCallback(new ExportTileCacheStatus(tileCacheJobResource, totalRead, totalSoFar,
                                                fileName, currentRead, currentSize));
                                    }
                                });
                            }
                            tcFolders.download(tileCacheFolder);
                            // The returned path comes from the folder, not from tileCacheFolder.
                            retpath = tcFolders.getPath();
                        }
                    }
                } catch (EsriSecurityException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        }
        return retpath;
    }

    private void generateRecoveryInfo(File recoveryInfoFilesDir, ExportTileCacheParameters rp, ExportTileCacheStatus status,
            String tileCacheFolder) {

        try {
            if (!recoveryInfoFilesDir.exists()) {
                // The mkdirs result is not checked; if it fails, each write below logs and skips
                // its file.
                recoveryInfoFilesDir.mkdirs();
            }
            // The status is written first; its presence later marks the job as submitted, even if
            // the other two files are missing.
            writeRecoveryFile(recoveryInfoFilesDir, status.toJson(), TILE_CACHE_STATUS_RECOVERY_FILENAME);
            writeRecoveryFile(recoveryInfoFilesDir, rp.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);
            writeRecoveryFile(recoveryInfoFilesDir, tileCacheFolder, TILE_CACHE_PATH_RECOVERY_FILENAME);
        } catch (IOException e) {
            // If not available simply ignore recovery info.
            e.printStackTrace();
        }
    }

    private void writeRecoveryFile(File recoveryInfoFilesDir, String data, String filename) {
        PrintStream out = null;
        try {
            out = new PrintStream(new File(recoveryInfoFilesDir, filename));
            out.print(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private void cleanupRecoveryInfo(File recoveryInfoFilesDir) {
        // Skipped when interrupted, so an interrupted job keeps its recovery info.
        if (recoveryInfoFilesDir != null && recoveryInfoFilesDir.exists() && !Thread.currentThread().isInterrupted()) {
            File[] recoveryFiles = recoveryInfoFilesDir.listFiles();
            if (recoveryFiles != null) {
                for (File recoveryFile : recoveryFiles) {
                    // Only direct children are deleted; the directory delete fails if any child is
                    // a subdirectory or remains.
                    recoveryFile.delete();
                }
            }
            // Could be empty.
            recoveryInfoFilesDir.delete();
        }
    }

    private long getTileSizefromJson(String buffer) throws Exception {
        long retVal = -1;
        // null or empty input gives -1, as does JSON without a top-level object or a "totalSize"
        // key.
        if (buffer != null && !buffer.isEmpty()) {
            JsonParser parser = EsriJsonUtils.createParser(buffer);
            parser.nextToken();

            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String currentName = parser.getCurrentName();
                    // Moves to the value so skipChildren passes over a nested object or array as
                    // one unit. A later "totalSize" overrides an earlier one.
                    parser.nextToken();
                    if ("totalSize".equals(currentName)) {
                        retVal = parser.getLongValue();
                    } else {
                        parser.skipChildren();
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns false if any entry beneath could not be deleted; the result of deleting dir itself
     * is ignored. A missing dir or a non-directory returns true.
     */
    private boolean deleteDir(File dir) {
        boolean result = true;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // Could be empty.
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (!deleteDir(file)) {
                            result = false;
                        }
                    } else {
                        if (!file.delete()) {
                            result = false;
                        }
                    }
                }
                dir.delete();
            }
        }
        return result;
    }

    /**
     * Ignores onCompletion after an error, and when requestId is 0.
     */
    private final class TaskCallbackWrapper<T> implements TaskListener<T> {
        private boolean _errored = false;
        private final CallbackListener<T> _listener;

        private TaskCallbackWrapper(CallbackListener<T> listener) {
            _listener = listener;
        }

        @Override
        public void onError(Throwable e) {
            _errored = true;
            if (_listener != null)
                _listener.onError(e);
        }

        @Override
        public void onCompletion(short requestId, T result) {
            if (_listener != null && requestId != 0 && !_errored)
                _listener.onCallback(result);
        }
    }
}
