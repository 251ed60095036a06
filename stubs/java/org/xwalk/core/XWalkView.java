// Stand-in for the Crosswalk XWalkView: hands on to android.webkit.WebView.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class XWalkView extends WebView {

	public XWalkView(Context context) {
		super(context);
		init();
	}

	public XWalkView(Context context, Activity activity) {
		super(context);
		init();
	}

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Pages run with JavaScript and DOM storage on, and talk to the app through the bridge.
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}

	/** Loads url, or shows content with url as its base when content is given. */
	public void load(String url, String content) {
		if (content != null) {
			loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		} else {
			loadUrl(url);
		}
	}

	public void setUserAgentString(String userAgent) {
		getSettings().setUserAgentString(userAgent);
	}

	public void onHide() {
		onPause();
	}

	public void onShow() {
		onResume();
	}

	public void onDestroy() {
		destroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void setResourceClient(final XWalkResourceClient client) {
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(XWalkView.this, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
			}
		});
	}

	/**
	 * The platform view only lets the page call methods marked with android.webkit.JavascriptInterface,
	 * while the app marks its methods with org.xwalk.core.JavascriptInterface. So a Bridge goes in the
	 * object's place under the same name and hands the page's calls on to the object.
	 */
	@Override
	public void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(new Bridge(object), name);
	}

	/** What the page sees: the bridge methods the page calls, on vivaNative and on android. */
	public static final class Bridge {
		private final Object target;

		Bridge(Object target) {
			this.target = target;
		}

		@android.webkit.JavascriptInterface
		public boolean shouldStartLoadWithRequest(String url) {
			return (Boolean) call("shouldStartLoadWithRequest", url);
		}

		@android.webkit.JavascriptInterface
		public void receiveLog(String log) {
			call("receiveLog", log);
		}

		private Object call(String name, String arg) {
			try {
				Method method = target.getClass().getMethod(name, String.class);
				if (!method.isAnnotationPresent(JavascriptInterface.class)) {
					throw new IllegalStateException(name + " is not a JavascriptInterface method");
				}
				return method.invoke(target, arg);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
		}
	}
}
