// Stand-in for Google Play services' PendingResult: the stand-in's calls finish before they
// return, so it holds the result and hands it to the callback when one is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
