// Stand-in for the Crosswalk XWalkResourceClient: the callbacks XWalkView's WebViewClient hands on to.
package org.xwalk.core;

public class XWalkResourceClient {

	public XWalkResourceClient(XWalkView view) {
	}

	/** Returns true when the app handles the URL itself; by default the view loads it. */
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}
}
