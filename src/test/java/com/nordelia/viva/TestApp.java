package com.nordelia.viva;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.VivaServer;

/**
 * Shared by the job tests: the stand-in server, the started app, the page's side of the bridge
 * and what the page was sent. Test classes use @Config(shadows = TestApp.RecordingWebView.class).
 */
public final class TestApp {

	/** Every script evaluated in a web view, in order. */
	public static final List<String> scripts = new ArrayList<>();

	public static VivaServer server;
	public static ActivityController<AppDelegate> app;

	private TestApp() {
	}

	/** Starts the stand-in server and points the app at it with its known token. */
	public static VivaServer startServer() throws java.io.IOException {
		scripts.clear();
		server = VivaServer.start(0, Paths.get("stubs/server/data.json"));
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		AppUtils.putStringPreference(ctx, "endpoint.api", server.getEndpoint());
		AppUtils.setToken(ctx, "test-token");
		return server;
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Launches AppDelegate as the launcher would. */
	public static AppDelegate launch() {
		scripts.clear();
		app = Robolectric.buildActivity(AppDelegate.class).setup();
		return app.get();
	}

	/** Sends a viva:// command the way the page does, then runs what it posted. */
	public static void send(String url) {
		XWalkView webView = (XWalkView) app.get().findViewById(com.telekomaustria.smart.home.R.id.webview);
		XWalkView.Bridge bridge = (XWalkView.Bridge) shadowOf(webView).getJavascriptInterface("vivaNative");
		bridge.shouldStartLoadWithRequest(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scripts that contain the given text. */
	public static List<String> sent(String text) {
		List<String> found = new ArrayList<>();
		for (String script : scripts)
			if (script.contains(text))
				found.add(script);
		return found;
	}

	/** The server's request lines that contain the given text. */
	public static List<String> requests(String text) {
		List<String> found = new ArrayList<>();
		for (String line : server.getRequestLog())
			if (line.contains(text))
				found.add(line);
		return found;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits until what AsyncTask's serial executor holds now has run. */
	public static void awaitSerialExecutor() throws InterruptedException {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS))
			throw new AssertionError("serial executor did not run in time");
	}

	/** Waits until the server has logged a request containing the text. */
	public static String awaitRequest(final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !requests(text).isEmpty();
			}
		});
		return requests(text).get(0);
	}

	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}
}
