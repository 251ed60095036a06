/*
 * Robolectric tests of the failure and retry rules of BaseRestRequest and of how ApiRequest reads
 * each response type. The send helper builds a request that expects no response body, counts each
 * call of send and collects errors. It then clears both tallies and sends synchronously, so the
 * counts belong to that one command when send returns. One test walks the cases in order: no
 * endpoint, no token, a refused connection, a 503 and a 404. The other passes bodies straight to
 * parseNetworkResponse.
 */
package com.nordelia.viva.REST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.gateway.GatewayResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestRulesTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<VolleyError> errors = new ArrayList<>();
	/**
	 * The number of send calls for the last command: 1 for the first attempt, plus 1 for each
	 * retry.
	 */
	private int sends;

	/** Sends command synchronously, counting the sends (the first and each retry). */
	private void send(String command) {
		BaseRestRequest request = new BaseRestRequest(ctx, Void.class) {
			@Override
			protected void send() {
				// Counted before the real send, so the retries that call send again are counted
				// too.
				sends++;
				super.send();
			}
		};
		request.command = command;
		// When synchronous, the errors list is complete by the time send returns.
		request.setSynchronous(true);
		request.addListener(new ResponseCallback<Object>() {
			public void onSuccess(Object result) {
			}

			public void onError(VolleyError error) {
				errors.add(error);
			}
		});
		sends = 0;
		errors.clear();
		request.send();
	}

	@Test
	public void missingEndpointOrTokenAndRetries() throws Exception {
		send("app/log");
		// No "endpoint.api" preference is set yet, so the endpoint check fails first.
		assertEquals("VivaRest error: Cannot retrieve endpoint", errors.get(0).getMessage());
		AppUtils.putStringPreference(ctx, "endpoint.api", "http://127.0.0.1:1/");
		AppUtils.clearToken(ctx); // the token cache outlives earlier tests
		send("app/log");
		assertEquals("VivaRest error: Missing token", errors.get(0).getMessage());
		// One send means the missing-token failure is not retried.
		assertEquals(1, sends);

		AppUtils.setToken(ctx, "test-token");
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The port was just bound and closed, so connecting to it is refused; two sends mean one
		// retry before the NoConnectionError.
		closed.close();
		AppUtils.putStringPreference(ctx, "endpoint.api", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		send("app/log");
		assertEquals(2, sends);
		assertTrue(errors.size() == 1 && errors.get(0) instanceof NoConnectionError);

		// Answers each path with the status it names.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A request to /503 is answered with status 503. The length 2 declared here matches
			// the two bytes of "{}".
			exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		try {
			AppUtils.putStringPreference(ctx, "endpoint.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			send("503");
			// A 503 is retried once, and the error kept is a ServerError carrying that status.
			assertEquals(2, sends);
			assertEquals(503, ((ServerError) errors.get(0)).networkResponse.statusCode);
			send("404");
			// A 404 is not retried, and it gives a single error.
			assertEquals(1, sends);
			assertEquals(1, errors.size());
		} finally {
			server.stop(0);
		}
	}

	private Response<Object> parse(Class<?> type, String body) {
		// The listeners are null because parseNetworkResponse delivers nothing. The response has
		// no headers, so the charset falls back to UTF-8.
		return new ApiRequest(Request.Method.GET, "http://127.0.0.1/", type, null, null, null)
				.parseNetworkResponse(new NetworkResponse(body.getBytes()));
	}

	@Test
	public void responseTypes() {
		// For Void the body is not read at all, so even "{}" gives a null result.
		assertNull(parse(Void.class, "{}").result);
		assertEquals(2, ((JSONArray) parse(JSONArray.class, "[1, 2]").result).length());
		GatewayResponse gateways = (GatewayResponse) parse(GatewayResponse.class, "{\"gateways\": [{}], \"action\": {\"cmd\": \"x\"}}").result;
		assertEquals(1, gateways.getGatewayCount());
		assertTrue(gateways.hasAction());
		// Each mismatch gives a ParseError: an object read as a JSONArray throws a JSONException,
		// and an array read by Gson as GatewayResponse throws a JsonSyntaxException.
		assertTrue(parse(JSONArray.class, "{}").error instanceof ParseError);
		assertTrue(parse(GatewayResponse.class, "[1]").error instanceof ParseError);
	}
}
