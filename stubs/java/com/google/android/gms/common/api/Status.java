// Stand-in for Google Play services' Status: the outcome of a call through a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Status {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == CommonStatusCodes.SUCCESS;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The stand-in's statuses carry no message. */
	public String getStatusMessage() {
		return null;
	}
}
