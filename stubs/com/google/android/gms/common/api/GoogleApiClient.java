// Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt): it
// connects locally, with no account or server.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean connected;

	/**
	 * Connects at once with no callbacks, unlike the library's asynchronous connect.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
