/*
 * Stand-in for the app-indexing service's AppIndex (a sign-in/indexing service that is not rebuilt).
 * Starting and ending a view does nothing.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
	public static final Object API = new Object();

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	public static final class AppIndexApi {
		/**
		 * Does nothing and returns nothing; the real start and end return a PendingResult.
		 */
		public void start(GoogleApiClient client, Action action) {
		}

		public void end(GoogleApiClient client, Action action) {
		}
	}
}
