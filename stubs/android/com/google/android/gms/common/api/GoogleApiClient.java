/*
 * Stand-in for the Google API client (a sign-in/indexing service that is not rebuilt).
 * Connecting and disconnecting do nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	/**
	 * Does nothing; the real client begins connecting to Google Play services.
	 */
	public void connect() {
	}

	public void disconnect() {
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
