/*
 * Runs offline-geodatabase jobs against one feature service URL with optional credentials:
 * generating a geodatabase, syncing local and server edits, registering and unregistering a
 * geodatabase, and fetching service info. Most public calls return a Future from the shared
 * ThreadPools.ioPool and report results through CallbackListener and GeodatabaseStatusCallback
 * instead of throwing. Generate and sync write progress files into per-request folders under
 * _recoveryDir, so a run that is interrupted or fails partway can later resume from the last
 * recorded stage. Generate submits a job, saves its status, polls and downloads the file, then
 * deletes its recovery folder. Sync creates and uploads a client delta, submits the sync job,
 * polls it, acknowledges the upload, and applies the server delta or new generation numbers.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.ags.FeatureServiceInfoTask;
import com.esri.core.internal.tasks.ags.ItemUploadParams;
import com.esri.core.internal.tasks.ags.ItemUploadResult;
import com.esri.core.internal.tasks.ags.ItemUploadTask;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseInfoTask;
import com.esri.core.internal.tasks.geodatabase.GenerateGeodatabaseJobTask;
import com.esri.core.internal.tasks.geodatabase.SyncGeodatabaseJobTask;
import com.esri.core.internal.tasks.geodatabase.UnregisterGeodatabaseTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerError;
import com.esri.core.map.ServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GeodatabaseSyncTask {

	/**
	 * Holds the target geodatabase path as plain text; written by both the generate and the sync
	 * recovery steps.
	 */
	private static final String GEODATABASE_PATH_RECOVERY_FILENAME = "GeodatbasePath";

	/**
	 * Holds a generate job's last status as JSON; with useCachedJob, its presence decides whether
	 * generation resumes the saved job or submits a new one.
	 */
	private static final String GEODATABASE_STATUS_RECOVERY_FILENAME = "GeodatabaseStatus";

	/**
	 * Holds the generate request parameters as JSON; only the generate path writes it.
	 */
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";

	/**
	 * File backing SyncProcessRecoveryInfo; if it is absent when a sync starts, the sync is
	 * treated as new and the path file is written first.
	 */
	private static final String SYNC_PROCESS_RECOVERY_FILENAME = "SyncProcessRecoveryInfo";

	/**
	 * Subfolder of _recoveryDir that holds one folder per generate request; cleanupRecoveryInfo
	 * removes it once it is empty.
	 */
	public static final String GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR = "GenerateGdbRequest";

	/**
	 * Subfolder of _recoveryDir that holds one folder per sync request, named by the parameters'
	 * hash code.
	 */
	public static final String SYNC_GDB_REQUEST_RECOVERY_INFO_DIR = "SyncGdbRequest";

	/**
	 * Root of all recovery folders; null until the first generate or sync call, which sets it to
	 * the parent folder of the target or geodatabase file.
	 */
	private String _recoveryDir;

	/**
	 * Base URL for every job; its hash code is also part of each generate recovery folder name.
	 */
	private String _serviceUrl;

	private UserCredentials _credentials;

	/**
	 * Only stores the URL and credentials; no request is made until a job method is called.
	 */
	public GeodatabaseSyncTask(String serviceUrl, UserCredentials userCredentials) {
		_serviceUrl = serviceUrl;
		_credentials = userCredentials;
	}

	/**
	 * The returned Future yields the local geodatabase path, or null when the thread is
	 * interrupted before polling starts; failures go to geodatabaseResponseCallback.
	 */
	public Future<String> generateGeodatabase(final GenerateGeodatabaseParameters params,
			final String fileName, final boolean useCachedJob,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<String> geodatabaseResponseCallback) {
		// Only the first call that finds no recovery root sets it, so later calls with other
		// target files keep using the first file's folder.
		if (_recoveryDir == null) {
			File geodatabaseFile = new File(fileName);
			_recoveryDir = geodatabaseFile.getParent();

		}
		// The folder name is computed here, on the caller's thread, before the work is queued.
		File recoveryInfoFilesDir = generateRecoveryDirectoryName(params);
		return generateGeodatabase(params, fileName, useCachedJob, statusCallback,
				geodatabaseResponseCallback, recoveryInfoFilesDir);
	}

	/**
	 * Worker for generateGeodatabase: resumes or submits the job, then polls, downloads, and
	 * manages recovery files, all on ioPool.
	 */
	private Future<String> generateGeodatabase(final GenerateGeodatabaseParameters params,
			final String fileName, final boolean useCachedJob,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<String> geodatabaseResponseCallback,
			final File recoveryInfoFilesDir) {

		return ThreadPools.ioPool.submit(new Callable<String>() {

			@Override
			public String call() throws Exception {
				String generatedGeodatabasePath = null;

				// The folder is recomputed from the parameters when none was passed in, giving the
				// same name generateRecoveryDirectoryName would.
				final File localRecoveryInfoFilesDir = recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
						: recoveryInfoFilesDir;
				File statusFile = new File(localRecoveryInfoFilesDir, GEODATABASE_STATUS_RECOVERY_FILENAME);

				boolean requestJob = true;

				GeodatabaseStatusInfo gdbStatus = null;

				// With useCachedJob, a saved status is reused to resume polling that job; only a
				// saved FAILED or COMPLETED_WITH_ERRORS status causes a fresh submission. Without
				// useCachedJob, old recovery files are deleted and a new job is always requested.
				if (statusFile != null && statusFile.exists()) {
					if (useCachedJob) {
						FileInputStream stream = new FileInputStream(statusFile);
						JsonParser jp = EsriJsonUtils.createParser(stream);
						gdbStatus = GeodatabaseStatusInfo.fromJson(jp, null);
						stream.close();
						GeodatabaseStatusInfo.Status status = gdbStatus.getStatus();
						requestJob = GeodatabaseStatusInfo.Status.FAILED == status
								|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS == status;
					} else {
						// clean up recovery info
						cleanupRecoveryInfo(recoveryInfoFilesDir);
						requestJob = true;
					}
				}

				if (requestJob) {
					// Runs on this worker thread. The listener writes the status, parameters, and
					// target path to disk as soon as the job's status URL is known, so an
					// interrupted run can resume with useCachedJob.
					gdbStatus = submitGenerateGeodatabaseJobInternal(params,
							new CallbackListener<GeodatabaseStatusInfo>() {

								@Override
								public void onCallback(GeodatabaseStatusInfo gdbStatus) {
									generateGdbRequestRecoveryInfo(
											localRecoveryInfoFilesDir, params, gdbStatus,
											fileName);
								}

								@Override
								public void onError(Throwable e) {
									if (geodatabaseResponseCallback != null) {
										geodatabaseResponseCallback.onError(e);
									}
								}
							});
				}

				// The task is built from either the cached or the new status. Its call returns the
				// server file to download and leaves the final job status available through
				// getStatus.
				PollAndFetchGeodatabaseTask task = new PollAndFetchGeodatabaseTask(gdbStatus,
						_credentials);
				task.setStatusCallback(statusCallback, geodatabaseResponseCallback);

				// If the thread is interrupted here, the Future returns null without polling, and
				// the recovery files stay on disk.
				if (!Thread.currentThread().isInterrupted()) {

					ServerFile downloadedFile = task.call();

					GeodatabaseStatusInfo status = task.getStatus();

					// The recovery folder is removed only when a file exists at the returned path,
					// so a failed download keeps the saved job for a later cached retry.
					if (status.succeeded()) {
						String jobId = gdbStatus != null ? gdbStatus.getJobId() : null;
						generatedGeodatabasePath = downloadGeodatabase(fileName, jobId,
								statusCallback, geodatabaseResponseCallback, downloadedFile);
						File generatedGeodatabaseFile = new File(generatedGeodatabasePath);
						if (generatedGeodatabaseFile.exists()) {
							cleanupRecoveryInfo(localRecoveryInfoFilesDir);
						}
					} else {
						// Save the failed status in the recovery directory.
						writeRecoveryFile(recoveryInfoFilesDir, status.toJson(),
								GEODATABASE_STATUS_RECOVERY_FILENAME);

						if (geodatabaseResponseCallback != null) {
							// The failed status is written first, so a later cached run reads
							// FAILED and submits a new job.
							geodatabaseResponseCallback.onError(status.getError().getThrowable());
						}
					}

				}
				// Null unless a successful job was downloaded; on success this is the target path,
				// or the server file's own path when the rename did not happen.
				return generatedGeodatabasePath;
			}
		});
	}

	/**
	 * The Future yields a map from layer id to edit errors after the server delta is applied. It
	 * yields null on failure, on interruption, when the upload fails, or when the server reports
	 * no edits.
	 */
	public Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncGeodatabase(
			final SyncGeodatabaseParameters params, final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncResponseCallback) {
		// This mirrors generateGeodatabase: the recovery root is taken from the geodatabase's
		// folder only if no earlier call has set it.
		if (_recoveryDir == null) {
			_recoveryDir = new File(geodatabase.getPath()).getParent();
		}
		// The folder is named only by the parameters' hash code. For a hash of 12345, it becomes
		// <recoveryDir>/SyncGdbRequest/12345.
		File recoveryInfoFilesDir = generateRecoveryDirectoryName(params);
		return submitSyncJobAndApplyResults(params, geodatabase, statusCallback,
				syncResponseCallback, recoveryInfoFilesDir);
	}

	/**
	 * Runs the sync stages in order: upload client delta, submit sync job, poll, then apply the
	 * server delta. Each stage consults SyncProcessRecoveryInfo so a resumed run skips work that
	 * was already recorded as done.
	 */
	private Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> submitSyncJobAndApplyResults(
			final SyncGeodatabaseParameters params, final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncResponseCallback,
			final File recoveryInfoFilesDir) {

		return ThreadPools.ioPool
				.submit(new Callable<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {

					@Override
					public Map<Integer, GeodatabaseFeatureTableEditErrors> call() throws Exception {

						Map<Integer, GeodatabaseFeatureTableEditErrors> result = null;

						final File localRecoveryInfoFilesDir = recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
								: recoveryInfoFilesDir;
						File syncRespInfoFile = new File(localRecoveryInfoFilesDir,
								SYNC_PROCESS_RECOVERY_FILENAME);

						// Only a new sync writes the path file; a resumed sync already has its
						// progress file and leaves it untouched.
						if (!syncRespInfoFile.exists()) {
							generateGdbSyncRecoveryInfo(localRecoveryInfoFilesDir, params,
									geodatabase.getPath());
						}

						// This object reads and writes the sync progress file. Its stage flags,
						// covering client delta created, upload done, sync submitted, and upload
						// acknowledged, drive the skips in the helper methods.
						final SyncProcessRecoveryInfo recoveryInfo = new SyncProcessRecoveryInfo(
								syncRespInfoFile);

						if (!Thread.currentThread().isInterrupted()) {

							String syncUploadJobId = null;

							// The upload runs only when some layer, or the whole geodatabase,
							// syncs in a direction other than download-only.
							if (isNotDownloadOnly(params)) {
								syncUploadJobId = submitUploadForSyncJobInternal(geodatabase,
										params, new CallbackListener<String>() {

											@Override
											public void onCallback(String syncUploadJobId) {
											}

											@Override
											public void onError(Throwable e) {
												if (syncResponseCallback != null) {
													syncResponseCallback.onError(e);
												}
											}
										}, recoveryInfo);

								// "Upload Failed" is the marker returned by
								// submitUploadForSyncJobInternal when the client delta could not be
								// created or the upload did not commit; the sync job is not
								// submitted in that case and null is returned.
								if (syncUploadJobId != null
										&& syncUploadJobId.equals("Upload Failed")) {
									return result;
								}
							} else {
								// For download-only syncs, the upload stage is marked done with a
								// null id, so the sync job is submitted with no upload id.
								recoveryInfo.setUploadClientDeltaDone(null);
							}

							if (!Thread.currentThread().isInterrupted()) {

								// Either submits the sync job or rebuilds its status from a
								// recorded status URL. A null result means submission failed; the
								// error was already forwarded, and the Future returns null.
								GeodatabaseStatusInfo gdbStatusInfo = sumbitSyncJobInternal(
										syncUploadJobId, params,
										new CallbackListener<GeodatabaseStatusInfo>() {

											@Override
											public void onCallback(GeodatabaseStatusInfo statusInfo) {
											}

											@Override
											public void onError(Throwable e) {
												if (syncResponseCallback != null) {
													syncResponseCallback.onError(e);
												}
											}
										}, recoveryInfo);

								if (gdbStatusInfo != null && !Thread.currentThread().isInterrupted()) {

									// Waits on the sync job through PollingHelper, with the
									// caller's status and response listeners attached. The
									// returned status decides between reporting an error and
									// applying the server delta.
									PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> syncWatcher = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();
									syncWatcher.setListeners(statusCallback, syncResponseCallback);

									GeodatabaseStatusInfo syncInfo = syncWatcher.poll(1000L,
											gdbStatusInfo.getUpdateUrl(), _credentials,
											GeodatabaseStatusInfo.Status.PENDING,
											new GeodatabaseStatusPollHelper());

									if (!Thread.currentThread().isInterrupted()) {

										// A failed sync is recorded in the progress file. When the
										// server gives no error, the caller receives a generic
										// "Unknown error" Throwable.
										if (!syncInfo.succeeded()) { // emit
																		// error
																		// if
																		// sync
																		// failed.
											if (recoveryInfo != null) {
												recoveryInfo.setSyncFailed();
											}

											if (syncResponseCallback != null) {
												ServerError serverError = syncInfo.getError();
												Throwable throwable = serverError == null ? new Throwable(
														"Unknown error")
														: serverError.getThrowable();

												syncResponseCallback.onError(throwable);
											}
										} else {
											// On success, the temporary client delta file and the
											// progress file are removed before the caller's
											// callback runs, so the next sync with these
											// parameters starts from scratch.
											result = fetchAndSyncServerDelta(params, syncInfo,
													statusCallback,
													new CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {

														@Override
														public void onCallback(
																Map<Integer, GeodatabaseFeatureTableEditErrors> errors) {

															String clientDeltaTempFileName = recoveryInfo
																	.getClientDeltaPath();
															if (clientDeltaTempFileName != null) {
																File clientDeltaTempFile = new File(
																		clientDeltaTempFileName);
																if (clientDeltaTempFile.exists()) {
																	clientDeltaTempFile.delete();
																}
															}

															recoveryInfo.cleanupRecoveryInfo();

															if (syncResponseCallback != null) {
																syncResponseCallback
																		.onCallback(errors);
															}
														}

														@Override
														public void onError(Throwable e) {
															if (syncResponseCallback != null) {
																syncResponseCallback.onError(e);
															}
														}

													}, geodatabase, recoveryInfo);
										}
									}
								}
							}
						}
						// Null on any failure or interruption; otherwise the map returned by
						// fetchAndSyncServerDelta.
						return result;
					}
				});
	}

	/**
	 * Blocking variant: runs the request on the caller's thread and lets exceptions propagate.
	 */
	public FeatureServiceInfo fetchFeatureServiceInfo() throws Exception {
		FeatureServiceInfoTask featureServiceInfoTask = new FeatureServiceInfoTask(_serviceUrl,
				_credentials);
		return featureServiceInfoTask.fetchFeatureServiceInfo();
	}

	/**
	 * Asynchronous variant: the task itself is queued on ioPool, and its listener forwards the
	 * completion data or error to callback.
	 */
	public Future<FeatureServiceInfo> fetchFeatureServiceInfo(
			final CallbackListener<FeatureServiceInfo> callback) {
		FeatureServiceInfoTask featureServiceInfoTask = new FeatureServiceInfoTask(_serviceUrl,
				_credentials, new TaskListener<FeatureServiceInfo>() {

					@Override
					public void onError(Throwable e) {
						if (callback != null) {
							callback.onError(e);
						}
					}

					@Override
					public void onCompletion(short evnt, FeatureServiceInfo evntData) {
						if (callback != null) {
							callback.onCallback(evntData);
						}
					}

				});

		return ThreadPools.ioPool.submit(featureServiceInfoTask);

	}

	/**
	 * Registration reuses the generate job with the geodatabase's own register parameters, then
	 * points the local geodatabase at the new server-side id. If the geodatabase is not
	 * sync-enabled, the Future yields null and no callback fires.
	 */
	public Future<GeodatabaseStatusInfo> registerGeodatabase(final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<GeodatabaseStatusInfo> responseCallback) throws IOException,
			Exception {

		return ThreadPools.ioPool.submit(new Callable<GeodatabaseStatusInfo>() {

			@Override
			public GeodatabaseStatusInfo call() throws Exception {

				GeodatabaseStatusInfo result = null;

				if (geodatabase.isSyncEnabled()) {
					GenerateGeodatabaseParameters registerParams = geodatabase
							.getRegisterParameters();
					// This listener's onError is empty, so a submission error is not forwarded to
					// responseCallback from here. Its onCallback passes the first status to
					// statusCallback.
					GeodatabaseStatusInfo generatedRegisterStatus = submitGenerateGeodatabaseJobInternal(
							registerParams, new CallbackListener<GeodatabaseStatusInfo>() {

								@Override
								public void onCallback(GeodatabaseStatusInfo statusInfo) {
									if (statusCallback != null) {
										statusCallback.statusUpdated(statusInfo);
									}
								}

								@Override
								public void onError(Throwable e) {
								}
							});

					PollAndFetchGeodatabaseTask task = new PollAndFetchGeodatabaseTask(
							generatedRegisterStatus, _credentials);
					task.setStatusCallback(statusCallback, responseCallback);

					task.call();

					result = task.getStatus();

					// On success, the job status is replaced by geodatabase info fetched from the
					// job's result URL, which supplies the new geodatabase id.
					if (result.succeeded()) {
						GeodatabaseInfoTask gdbInfoTask = new GeodatabaseInfoTask(
								result.getResultUrl(), _credentials);
						result = gdbInfoTask.fetch();
						String geodatabaseId = result.getGeodatabaseId();
						// A null or empty id is reported as an error. A missing server error
						// becomes a generic "Unknown error" Throwable.
						if (geodatabaseId != null && geodatabaseId.length() > 0) {
							SyncGeodatabaseParameters syncParams = geodatabase.getSyncParameters();
							syncParams.setGeodatabaseId(geodatabaseId);
							geodatabase.setSyncParameters(syncParams);
							// An empty user name is passed when the task has no credentials.
							String usernameParam = _credentials == null ? "" : _credentials
									.getUserName();
							geodatabase.reRegister(geodatabaseId, usernameParam);

							if (responseCallback != null) {
								responseCallback.onCallback(result);
							}
						} else if (responseCallback != null) {
							ServerError serverError = result.getError();
							responseCallback.onError(serverError == null ? new Throwable(
									"Unknown error") : serverError.getThrowable());
						}
					} else if (responseCallback != null) {
						responseCallback.onError(result.getError().getThrowable());
					}
				}

				return result;
			}

		});
	}

	/**
	 * Reads the stored geodatabase id on the caller's thread, then queues the same work as the
	 * id-based overload.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(Geodatabase geodatabase,
			CallbackListener<GeodatabaseTaskResult> completedCallback) throws Exception {

		return unregisterGeodatabase(geodatabase.getSyncParameters().getGeodatabaseId(),
				completedCallback);
	}

	/**
	 * Unregisters the replica by id on ioPool; the listener forwards the task's result or error to
	 * completedCallback.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(final String geodatabaseId,
			final CallbackListener<GeodatabaseTaskResult> completedCallback) {
		return ThreadPools.ioPool.submit(new Callable<GeodatabaseTaskResult>() {

			@Override
			public GeodatabaseTaskResult call() throws Exception {
				UnregisterGeodatabaseParams params = new UnregisterGeodatabaseParams(geodatabaseId);

				UnregisterGeodatabaseTask task = new UnregisterGeodatabaseTask(params, _serviceUrl,
						_credentials, new TaskListener<GeodatabaseTaskResult>() {

							@Override
							public void onCompletion(short evnt, GeodatabaseTaskResult evntData) {
								if (completedCallback != null) {
									completedCallback.onCallback(evntData);
								}
							}

							@Override
							public void onError(Throwable e) {
								if (completedCallback != null) {
									completedCallback.onError(e);
								}
							}
						});

				GeodatabaseTaskResult result = task.call();
				return result;
			}
		});
	}

	/**
	 * Runs synchronously on the calling thread and returns a status built from the status URL that
	 * the task call returns. The callback gets its own status object only for completion event 1,
	 * and only if no error was reported first.
	 */
	private GeodatabaseStatusInfo submitGenerateGeodatabaseJobInternal(
			GenerateGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> statusUrlCallback) {

		GeodatabaseStatusInfo gdbStatus = null;

		GenerateGeodatabaseJobTask task = new GenerateGeodatabaseJobTask(params, _serviceUrl,
				_credentials, new TaskListener<String>() {

					// Per-task flag that blocks a completion callback after an error has been
					// seen.
					private boolean _errored = false;

					@Override
					public void onError(Throwable e) {
						_errored = true;
						e.printStackTrace();
						if (statusUrlCallback != null) {
							statusUrlCallback.onError(e);
						}
					}

					@Override
					public void onCompletion(short evnt, String evntData) {
						if (!_errored) {
							if (evnt == 1) {
								if (statusUrlCallback != null) {
									statusUrlCallback.onCallback(new GeodatabaseStatusInfo(
											_serviceUrl, evntData));
								}
							}
						}
					}
				});

		String statusUrl = task.call();
		gdbStatus = new GeodatabaseStatusInfo(_serviceUrl, statusUrl);

		return gdbStatus;
	}

	/**
	 * Returns one of three things: the uploaded item id; the marker "Upload Failed" when the delta
	 * could not be created or the upload did not commit; or null when interrupted or when there
	 * was no delta file to upload. A new delta is named client_delta_<current millis>.geodatabase
	 * and placed next to the geodatabase.
	 */
	private String submitUploadForSyncJobInternal(Geodatabase geodatabase,
			SyncGeodatabaseParameters params,
			final CallbackListener<String> syncUploadJobId,
			final SyncProcessRecoveryInfo recoveryInfo) {

		String uploadId = null;

		//Create the Client Delta
		//Get geodatabase parent directory
		File geodatabaseFile = new File(geodatabase.getPath());
		File parentDir = geodatabaseFile.getParentFile();
		File clientDelta = new File(parentDir, "client_delta_"
				+ System.currentTimeMillis() + ".geodatabase");

		if (Thread.currentThread().isInterrupted()) {
			return uploadId;
		}

		// Include old client delta if one was created
		if (recoveryInfo != null && recoveryInfo.createdClientDelta()) {
			if (recoveryInfo != null) {
				clientDelta = new File(recoveryInfo.getClientDeltaPath());
			}
		} else {
			// A delta is created only when there are local edits. The sync parameters are pushed
			// to the geodatabase first, so the delta reflects them.
			if (geodatabase.hasLocalEdits()) {
				try {
					geodatabase.setSyncParameters(params);
					geodatabase.createClientDelta(clientDelta.getAbsolutePath());
				} catch (RuntimeException exc) {
					if (syncUploadJobId != null) {
						syncUploadJobId.onError(exc);
					}
					return "Upload Failed";
				} catch (IOException ioe) {
					if (syncUploadJobId != null) {
						syncUploadJobId.onError(ioe);
					}
					return "Upload Failed";
				}
			}
			// The path is recorded even when no delta was created. No file then exists, no upload
			// task is built, and the upload id stays null.
			if (recoveryInfo != null) {
				recoveryInfo.setCreatedClientDelta(clientDelta.getAbsolutePath());
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			return uploadId;
		}

		ItemUploadTask uploadTask = null;
		// An upload task is built only if the upload has not already been recorded as done and the
		// delta file is on disk.
		if (!(recoveryInfo != null && recoveryInfo.uploadClientDeltaDone())) {
			if (clientDelta.exists()) {
				ItemUploadParams clientDeltaParams = new ItemUploadParams(clientDelta,
						"application/octet-stream");

				//Upload to Server
				uploadTask = new ItemUploadTask(clientDeltaParams, _serviceUrl, _credentials,
						new TaskListener<ItemUploadResult>() {

							private boolean _errored = false;

							@Override
							public void onError(Throwable e) {
								_errored = true;
								e.printStackTrace();
								if (syncUploadJobId != null) {
									syncUploadJobId.onError(e);
								}
							}

							@Override
							public void onCompletion(short evnt, ItemUploadResult evntData) {

								if (!_errored) {
									if (syncUploadJobId != null) {
										syncUploadJobId.onCallback(evntData.getItemId());
									}
								}
							}
						});
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			return uploadId;
		}

		// A resumed sync takes the item id saved by the earlier successful upload and skips
		// uploading.
		if (recoveryInfo != null && recoveryInfo.uploadClientDeltaDone()) {
			if (recoveryInfo != null) {
				uploadId = recoveryInfo.getUploadId();
			}
		} else {

			if (uploadTask != null) {
				ItemUploadResult uploadResult = uploadTask.call();

				if (uploadResult != null) {
					// The item id is used only if the upload both succeeded and was committed;
					// anything else, including a null result, becomes the failure marker.
					uploadId = (uploadResult.isSuccess() && uploadResult.isCommitted()) ? uploadResult.getItemId()
							: "Upload Failed";
				} else {
					uploadId = "Upload Failed";
				}
			}

			// A null id, meaning nothing was uploaded, and the "Upload Failed" marker are not
			// recorded, so a later run retries the upload step.
			if (recoveryInfo != null && uploadId != null && !uploadId.equals("Upload Failed")) {
				recoveryInfo.setUploadClientDeltaDone(uploadId);
			}
		}

		return uploadId;
	}

	/**
	 * Downloads into the target's folder, then deletes any existing target file and renames the
	 * download to the target path. It returns the target path, or the downloaded file's own path
	 * when the target could not be replaced. Errors are reported to the callback rather than
	 * thrown.
	 */
	private String downloadGeodatabase(String gdbTargetPath, final String jobId,
			final GeodatabaseStatusCallback statusCallback,
			CallbackListener<String> gdbResponseCallback, ServerFile serverFile) {

		String localFilePath = gdbTargetPath;
		// When interrupted, nothing is downloaded; the caller then finds no file at the returned
		// path and keeps the recovery folder.
		if (Thread.currentThread().isInterrupted()) {
			return gdbTargetPath;
		}

		try {
			// Setup file for download
			File fgdb = new File(gdbTargetPath);

			if (statusCallback != null) {
				// Progress is reported as a status that carries the downloaded and total byte
				// counts and the job id.
				serverFile.setProgressListener(new ServerFile.ProgressListener() {

					@Override
					public void reportProgress(String fname, long downloaded, long total) {
						statusCallback.statusUpdated(new GeodatabaseStatusInfo(downloaded, total,
								jobId));

					}
				});
			}
			// Download file
			serverFile.download(fgdb.getParentFile());

			// An existing target is deleted before the rename. If it cannot be deleted, the
			// returned path switches to the downloaded file, and the error is reported.
			if (fgdb.exists() && !fgdb.delete()) {
				localFilePath = serverFile.getPath();
				RuntimeException exc = new RuntimeException("File " + fgdb.getPath()
						+ " already exists and could not be deleted.");
				gdbResponseCallback.onError(exc);
			}

			// Rename to original geodatabase name
			if (!new File(serverFile.getPath()).renameTo(fgdb) && gdbResponseCallback != null) {
				localFilePath = serverFile.getPath();
				RuntimeException exc = new RuntimeException(
						"Failed to rename downloaded geodatabase file (" + serverFile.getPath()
								+ ") to " + fgdb.getPath() + ".");
				gdbResponseCallback.onError(exc);
			}
			if (gdbResponseCallback != null) {
				gdbResponseCallback.onCallback(localFilePath);
			}
		} catch (IOException exc) {
			if (gdbResponseCallback != null) {
				gdbResponseCallback.onError(exc);
			}
		} catch (EsriSecurityException exc) {
			if (gdbResponseCallback != null) {
				gdbResponseCallback.onError(exc);
			}
		} catch (Exception exc) {
			if (gdbResponseCallback != null) {
				gdbResponseCallback.onError(exc);
			}
		}

		return localFilePath;
	}

	/**
	 * Finishes a sync after the job has been polled. It polls again if the status is not terminal,
	 * acknowledges the upload once, and then either advances generation numbers (no edits) or
	 * downloads and applies the server delta. The resulting error map is passed to
	 * callbackListener and also returned.
	 */
	private Map<Integer, GeodatabaseFeatureTableEditErrors> fetchAndSyncServerDelta(
			SyncGeodatabaseParameters params, final GeodatabaseStatusInfo syncRespInfo,
			final GeodatabaseStatusCallback statusCallback,
			CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> callbackListener,
			Geodatabase originatingGeodatabase, SyncProcessRecoveryInfo recoveryInfo)
			throws Exception {

		Map<Integer, GeodatabaseFeatureTableEditErrors> syncErrors = null;

		GeodatabaseStatusInfo syncStatus = syncRespInfo;
		// COMPLETED, COMPLETED_WITH_ERRORS, and FAILED count as terminal; any other status is
		// polled again until it settles.
		if (!(GeodatabaseStatusInfo.Status.COMPLETED.equals(syncRespInfo.getStatus())
				|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(syncRespInfo
						.getStatus()) || GeodatabaseStatusInfo.Status.FAILED.equals(syncRespInfo
				.getStatus()))) {
			PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> syncWatcher = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();
			if (statusCallback != null) {
				syncWatcher.setListeners(statusCallback, callbackListener);
			}
			syncStatus = syncWatcher.poll(1000L, syncRespInfo.getUpdateUrl(), _credentials,
					GeodatabaseStatusInfo.Status.PENDING, new GeodatabaseStatusPollHelper());

			if (!syncStatus.succeeded() && callbackListener != null) {
				callbackListener.onError(syncStatus.getError().getThrowable());
			}
		}

		SyncGeodatabaseParameters syncGdbParams = originatingGeodatabase.getSyncParameters();

		// The acknowledgment is guarded by the recovery flag, so a resumed sync does not
		// acknowledge the same upload twice.
		if (recoveryInfo == null || !recoveryInfo.acknowledgedUpload()) {
			if (GeodatabaseStatusInfo.Status.COMPLETED.equals(syncStatus.getStatus())
					|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(syncStatus
							.getStatus())) {
				if (isNotDownloadOnly(params)) {
					if (Thread.currentThread().isInterrupted()) {
						return syncErrors;
					}
					try {
						// Acknowledging changes the geodatabase's sync parameters, so they are
						// reread before the generation numbers are updated below.
						if (originatingGeodatabase.hasLocalEdits()) {
							originatingGeodatabase.acknowledgeUpload(syncGdbParams);
							syncGdbParams = originatingGeodatabase.getSyncParameters();
						}
						if (recoveryInfo != null) {
							recoveryInfo.setAcknowledgedUpdload();
						}
					} catch (RuntimeException exc) {
						if (callbackListener != null) {
							callbackListener.onError(exc);
						}
					}
				}
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			return syncErrors;
		}

		// With no edits there is no delta file, and only server generation numbers move forward.
		// Under the GEODATABASE model, one replica generation is stored. Otherwise, each layer
		// takes its own generation from the status map, and layers missing from the map keep
		// theirs. For example, a map {0: 42} with layers 0 and 1 sets only layer 0 to 42.
		if (syncStatus.getResponseType() == GeodatabaseStatusInfo.ResponseType.NO_EDITS) {
			try {
				if (SyncModel.GEODATABASE.equals(syncGdbParams.getSyncModel())) {
					syncGdbParams.setGeodatabaseServerGen(syncStatus.getReplicaServerGen());
				} else {
					Map<Integer, Long> statusLayerServerGens = syncStatus
							.getLayerServerGens();
					List<LayerSyncInfo> syncLayerList = syncGdbParams.getSyncLayers();
					for (LayerSyncInfo layerSyncInfo : syncLayerList) {
						Integer integer = new Integer(layerSyncInfo.getLayerId());
						if (statusLayerServerGens.containsKey(integer)) {
							layerSyncInfo.setServerGen(statusLayerServerGens.get(integer));
						}
					}
				}
				originatingGeodatabase.setSyncParameters(syncGdbParams);
			} catch (IOException exc) {
				if (callbackListener != null) {
					callbackListener.onError(exc);
				}
			} catch (Exception exc) {
				if (callbackListener != null) {
					callbackListener.onError(exc);
				}
			}
			// In the no-edits branch the callback receives a null map, since no delta was applied.
			if (callbackListener != null) {
				callbackListener.onCallback(syncErrors);
			}
		} else {
			try {
				ServerFile serverFile = new ServerFile(syncStatus.getResultUrl());
				File localPath = new File(originatingGeodatabase.getPath());
				File serverDeltaPath = localPath.getParentFile();
				JsonParser jp = null;
				try {
					File downloadedFile = File.createTempFile("server_delta", "geodatabase",
							serverDeltaPath);
					//ensure the name wasn't used
					downloadedFile.delete();
					//and create the folder for the downloaded file
					downloadedFile.mkdir();
					if (statusCallback != null) {
						serverFile.setProgressListener(new ServerFile.ProgressListener() {

							@Override
							public void reportProgress(String fileName, long bytes,
									long totalbytes) {
								statusCallback.statusUpdated(new GeodatabaseStatusInfo(bytes,
										totalbytes,
										syncRespInfo != null ? syncRespInfo.getJobId() : null));
							}
						});
					}
					// The delta is downloaded next to the geodatabase and applied. The returned
					// JSON of per-feature errors is parsed into the layer map, and then the delta
					// file is deleted.
					File deltaFile = serverFile.download(serverDeltaPath);
					String syncResp = originatingGeodatabase.syncServerDelta(deltaFile
							.getAbsolutePath());
					jp = EsriJsonUtils.createParser(syncResp);
					syncErrors = generateEditErrorsMap(jp);
					if (deltaFile.exists()) {
						deltaFile.delete();
					}
					if (callbackListener != null) {
						callbackListener.onCallback(syncErrors);
					}
				} catch (IOException ioe) {
					if (callbackListener != null) {
						ioe.printStackTrace();
						callbackListener.onError(ioe);
					}
				} catch (Exception exc) {
					if (callbackListener != null) {
						exc.printStackTrace();
						callbackListener.onError(exc);
					}
				} finally {
					// The parser is closed in every case once it has been created.
					if (jp != null) {
						jp.close();
					}
				}
			} catch (MalformedURLException exc) {
				exc.printStackTrace();
				if (callbackListener != null) {
					callbackListener.onError(exc);
				}
			}

		}

		return syncErrors;
	}

	/**
	 * Reads tokens until the closing array token. Each JSON object becomes one
	 * GeodatabaseEditError, grouped by layer id into attachment or feature errors. For example,
	 * [layer 0 feature, layer 0 attachment, layer 2 feature] gives {0: one feature error and one
	 * attachment error, 2: one feature error}. An empty array gives an empty map.
	 */
	private Map<Integer, GeodatabaseFeatureTableEditErrors> generateEditErrorsMap(JsonParser jp)
			throws JsonParseException, IOException, Exception {

		Map<Integer, GeodatabaseFeatureTableEditErrors> syncErrors = new HashMap<Integer, GeodatabaseFeatureTableEditErrors>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				GeodatabaseEditError error = GeodatabaseEditError.fromJson(jp);
				if (error != null) {
					int layerId = error.getLayerId();
					GeodatabaseFeatureTableEditErrors tableErrors = syncErrors.get(layerId);
					if (tableErrors == null) {
						tableErrors = new GeodatabaseFeatureTableEditErrors();
						syncErrors.put(layerId, tableErrors);
					}
					if (error.isAttachment()) {
						tableErrors.addAttachmentError(error);
					} else if (error != null) {
						tableErrors.addFeatureError(error);
					}
				}
			}
		}

		return syncErrors;
	}

	/**
	 * Under per-layer models, this is true if any layer's direction is not DOWNLOAD; an empty
	 * layer list gives false. Under the GEODATABASE model, only the geodatabase-wide direction
	 * counts. For example, layers set to DOWNLOAD and BIDIRECTIONAL give true.
	 */
	private boolean isNotDownloadOnly(SyncGeodatabaseParameters params) throws Exception {
		if (params.getSyncModel() != SyncModel.GEODATABASE) {
			List<LayerSyncInfo> syncLayers = params.getSyncLayers();

			LayerSyncInfo uploadAllowed = null;
			for (LayerSyncInfo layerSyncInfo : syncLayers) {
				SyncDirection syncDirection = layerSyncInfo.getSyncDirection();

				if (syncDirection != SyncDirection.DOWNLOAD) {
					uploadAllowed = layerSyncInfo;
					break;
				}
			}

			if (uploadAllowed == null) {
				return false;
			} else {
				return true;
			}
		} else {
			SyncDirection syncDirection = params.getSyncDirection();
			if (syncDirection != SyncDirection.DOWNLOAD) {
				return true;
			} else {
				return false;
			}

		}
	}

	/**
	 * Names a folder <recoveryDir>/GenerateGdbRequest/<params hash>_<URL hash>, for example
	 * "17_-5". A repeat request finds its saved job only if both hash codes come out the same.
	 */
	private File generateRecoveryDirectoryName(GenerateGeodatabaseParameters params) {
		return new File(new File(_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR), 
				Integer.valueOf(params.hashCode()).toString() + "_" + Integer.valueOf(_serviceUrl.hashCode()));
	}

	private File generateRecoveryDirectoryName(SyncGeodatabaseParameters params) {
		return new File(new File(_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR), 
				Integer.valueOf(params.hashCode()).toString());
	}

	/**
	 * Saves the job status, request parameters, and target path, creating the folder if needed.
	 * Errors are printed and not rethrown, so generation continues without recovery files.
	 */
	private void generateGdbRequestRecoveryInfo(File recoveryInfoFilesDir, GenerateGeodatabaseParameters requestParams,
			GeodatabaseStatusInfo status, String fileName) {

		try {
			if (!recoveryInfoFilesDir.exists()) {
				recoveryInfoFilesDir.mkdirs();
			}

			writeRecoveryFile(recoveryInfoFilesDir, status.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);

			writeRecoveryFile(recoveryInfoFilesDir, requestParams.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);

			writeRecoveryFile(recoveryInfoFilesDir, fileName, GEODATABASE_PATH_RECOVERY_FILENAME);

		} catch (IOException ioExc) {
			ioExc.printStackTrace();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Overwrites the named file with the content. A missing folder or an unwritable path is
	 * printed and swallowed, leaving that file unwritten.
	 */
	private void writeRecoveryFile(File recoveryInfoFilesDir, String content,
			String filename) {
		PrintStream writer = null;
		try {
			writer = new PrintStream(new File(recoveryInfoFilesDir, filename));
			writer.print(content);
		} catch (FileNotFoundException exc) {
			exc.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Creates the sync recovery folder and records only the geodatabase path; the stage flags are
	 * written by SyncProcessRecoveryInfo.
	 */
	private void generateGdbSyncRecoveryInfo(File localRecoveryInfoFilesDir, SyncGeodatabaseParameters params,
			String fileName) {

		try {
			if (!localRecoveryInfoFilesDir.exists()) {
				localRecoveryInfoFilesDir.mkdirs();
			}

			writeRecoveryFile(localRecoveryInfoFilesDir, fileName, GEODATABASE_PATH_RECOVERY_FILENAME);

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Deletes only the files directly inside the folder, then the folder itself, then the parent
	 * request-type folder once it is empty. Nothing is deleted while the thread is interrupted, so
	 * recovery data survives a cancelled run.
	 */
	private void cleanupRecoveryInfo(File recoveryInfoFilesDir) {
		if (recoveryInfoFilesDir == null) {
			return;
		}
		if (recoveryInfoFilesDir.exists() && !Thread.currentThread().isInterrupted()) {
			File[] cachedFiles = recoveryInfoFilesDir.listFiles();

			if (cachedFiles != null) {
				for (File file : cachedFiles) {
					file.delete();
				}
			}
			recoveryInfoFilesDir.delete();

			File parentFile = recoveryInfoFilesDir.getParentFile();
			File[] files = parentFile.listFiles();
			if (files.length == 0) {
				parentFile.delete();
			}
		}
	}

	/**
	 * Sets the upload id on the caller's parameters, which is null for download-only syncs. If an
	 * earlier run already submitted the job, the status is rebuilt from the saved URL without
	 * resubmitting. Returns null when submission throws.
	 */
	private GeodatabaseStatusInfo sumbitSyncJobInternal(String clientDeltaUploadId,
			SyncGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> syncStatusCallback,
			SyncProcessRecoveryInfo recoveryInfo) {

		GeodatabaseStatusInfo gdbStatus = null;

		params.setUploadId(clientDeltaUploadId);

		if (recoveryInfo != null && recoveryInfo.syncComplete()) {

			if (recoveryInfo != null) {
				String syncStatusUrl = recoveryInfo.getSyncStatusUrl();
				gdbStatus = new GeodatabaseStatusInfo(_serviceUrl, syncStatusUrl);
			}

		} else {

			SyncGeodatabaseJobTask syncGdbTask = new SyncGeodatabaseJobTask(params, _serviceUrl,
					_credentials, new TaskListener<String>() {

						@Override
						public void onError(Throwable e) {
							if (syncStatusCallback != null) {
								syncStatusCallback.onError(e);
							}
						}

						@Override
						public void onCompletion(short evnt, String evntData) {
						}
					});

			try {
				String syncJobStatusUrl = syncGdbTask.call();
				gdbStatus = new GeodatabaseStatusInfo(_serviceUrl, syncJobStatusUrl);
				if (syncStatusCallback != null) {
					syncStatusCallback.onCallback(gdbStatus);
				}
				if (recoveryInfo != null) {
					// The status URL is recorded only after submission succeeds, so a failed
					// submission is retried on the next run.
					recoveryInfo.setSyncComplete(syncJobStatusUrl);
				}
			} catch (Exception exc) {
				if (syncStatusCallback != null) {
					syncStatusCallback.onError(exc);
				}
			}
		}
		return gdbStatus;
	}
}
