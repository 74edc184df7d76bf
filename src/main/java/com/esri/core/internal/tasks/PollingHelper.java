/*
 * Polls a status URL until a caller-supplied StatusCallback reports completion or the thread is
 * interrupted. Each fetched status object goes to the optional PollingStatusCallback set through
 * setListeners. The StatusCallback does the fetching, status extraction and failure mapping, while
 * this class only decides when to fetch and when to stop.
 */
package com.esri.core.internal.tasks;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/**
 * Provides support for handing long running status polling. Need to specify
 * call listeners for polling status callbacks and completion callbacks.
 */
public class PollingHelper<T, U> {
	private static final int ERROR_RETRY_WINDOW_MS = 600000;
	private PollingStatusCallback<T> statusCallback;
	private CallbackListener<?> completionListener;

	public void setListeners(PollingStatusCallback<T> statusCallback, CallbackListener<?> completionListener) {
		this.statusCallback = statusCallback;
		this.completionListener = completionListener;

	}

	/**
	 * Poll the service by spacing out requests based on elapsed time since starting,
	 * and since the last request.
	 */
	public T poll(long interval, String statusURL, UserCredentials credentials, U initialStatus, StatusCallback<T, U> statusCallback) {
		boolean notComplete = true;
		long startTime = System.currentTimeMillis();
		long lastUpdateTime = System.currentTimeMillis();
		long errorStartMillis = 0L;
		T mStatusObject = null;
		U mStatus = initialStatus;
		try {
			mStatusObject = statusCallback.getStatusObject(statusURL, credentials);
			mStatus = statusCallback.getStatus(mStatusObject);
			notifyStatusUpdated(mStatusObject);
		} catch (Exception e) {
			// A failed first fetch is only printed: the status stays initialStatus, the status
			// object stays null, and polling continues.
			e.printStackTrace();
		}

		while (notComplete) {
			notComplete = (!statusCallback.isComplete(mStatus)) && (!Thread.currentThread().isInterrupted());
			if (!notComplete) {
				continue;
			}

			//determine interval based on elapsed time.
			long now = System.currentTimeMillis();
			// lastUpdateTime is never reassigned, so diff is the time since polling began. The
			// caller's interval holds for the first 15 s, then 5000 ms applies, then 30000 ms
			// after 2 min and 60000 ms after 5 min.
			long diff = now - lastUpdateTime;
			if (diff > 5 * 60000) {
				interval = 6 * 10000;
			} else if (diff > 2 * 60000) {
				interval = 5 * 6000;
			} else if (diff > 15000L) {
				interval = 5000L;
			}

			// startTime is reset after each fetch, so this compares the time since the previous
			// request with the current interval.
			boolean isEnd = now - startTime >= interval;
			if (isEnd) {
				try {
					mStatusObject = statusCallback.getStatusObject(statusURL, credentials);
					mStatus = statusCallback.getStatus(mStatusObject);
					notifyStatusUpdated(mStatusObject);
					errorStartMillis = 0;
				} catch (Exception e) {
					boolean failedTooLong = false;
					// An EsriServiceException keeps polling: the first one records
					// errorStartMillis, and later ones keep polling while they fall within 600000
					// ms of it. Any other exception, or a service failure after that window, ends
					// polling with determineFailedStatus and the completion listener's onError.
					if ((e instanceof EsriServiceException)) {
						if (errorStartMillis == 0) {
							failedTooLong = true;
							errorStartMillis = now;
						} else if (now - errorStartMillis < 600000L) {
							failedTooLong = true;
						}
					}
					if (!failedTooLong) {
						notComplete = false;
						mStatusObject = statusCallback.determineFailedStatus(e);
						if (completionListener != null) {
							completionListener.onError(e);
						}
					}
				}
				startTime = System.currentTimeMillis();
				if (!notComplete) {
					continue;
				}

			}

		}

		return mStatusObject;
	}

	public static abstract interface PollingStatusCallback<T> {
		public abstract void statusUpdated(T status);
	}

	public static abstract interface StatusCallback<T, U> {
		public abstract boolean isComplete(U status);

		public abstract U getStatus(T statusObject);

		public abstract T determineFailedStatus(Exception exception);

		public abstract T getStatusObject(String statusURL, UserCredentials credentials) throws Exception;
	}

	void notifyStatusUpdated(T statusObject) {
		if (statusCallback != null) {
			statusCallback.statusUpdated(statusObject);
		}
	}
}
