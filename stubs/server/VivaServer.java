// Stand-in for the smart-home REST server the app talks to. It answers the app's form posts on this
// machine's loopback address from a data file (data.json beside this file) and prints each request
// it takes, so a run can read what the app sent.
//
//   java stubs/server/VivaServer.java [port] [data file]      (the app's endpoint.api: http://127.0.0.1:<port>/)
//
// Tests in the same JVM: VivaServer.start(0, Paths.get("stubs/server/data.json")), getEndpoint(),
// getRequestLog(), stop().
//
// data.json: "tokens" (the tokens it accepts), "app/info" and "gateway/info" (the bodies of those
// answers; actions change the "states" of "gateway/info"), "poll" (the pending envelopes, handed out
// once). Each request is printed as one line:
//   <METHOD> /<path>[?<query>] [<form params, sorted by name, form-encoded>] -> <status>
//   <METHOD> /<path> audio/basic <n> bytes -> 200
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VivaServer {

	private HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private Map<String, Object> data;
	private final List<String> requestLog = new ArrayList<String>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String source = System.getProperty("jdk.launcher.sourcefile");
		Path dataFile = args.length > 1 ? Paths.get(args[1])
				: source != null ? Paths.get(source).resolveSibling("data.json") : Paths.get("stubs/server/data.json");
		VivaServer viva = start(port, dataFile);
		System.out.println("VivaServer: " + viva.getEndpoint() + " from " + dataFile);
	}

	/** Starts a server on port (0 picks a free one) answering from dataFile. */
	@SuppressWarnings("unchecked")
	public static VivaServer start(int port, Path dataFile) throws IOException {
		VivaServer viva = new VivaServer();
		viva.data = (Map<String, Object>) new Json(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).value();
		viva.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		viva.server.createContext("/", viva::handle);
		viva.server.setExecutor(viva.executor);
		viva.server.start();
		return viva;
	}

	/** The value for the app's "endpoint.api" preference, ending with a slash. */
	public String getEndpoint() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The lines printed so far, one per request. */
	public List<String> getRequestLog() {
		synchronized (requestLog) {
			return new ArrayList<String>(requestLog);
		}
	}

	@SuppressWarnings("serial")
	private static final class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());

		// Microphone streams carry no token: they are only counted.
		if ("POST".equals(method) && contentType != null && contentType.toLowerCase().startsWith("audio/basic")) {
			log(method + " " + path + " audio/basic " + body.length + " bytes -> 200");
			reply(exchange, 200, "{}");
			return;
		}

		Map<String, String> params = new TreeMap<String, String>();
		readForm(query, params);
		Map<String, String> form = new TreeMap<String, String>();
		readForm(new String(body, StandardCharsets.UTF_8), form);
		params.putAll(form);

		int status = 200;
		String answer;
		try {
			if (!((List<?>) data.get("tokens")).contains(params.get("token"))) {
				throw new Refused(401, "unknown token");
			}
			synchronized (this) {
				answer = answer(path.substring(1), params);
			}
		} catch (Refused e) {
			status = e.status;
			answer = "{\"error\":" + Json.write(e.getMessage()) + "}";
		}
		log(method + " " + path + (query != null ? "?" + query : "") + (form.isEmpty() ? "" : " " + encode(form))
				+ " -> " + status);
		reply(exchange, status, answer);
	}

	@SuppressWarnings("unchecked")
	private String answer(String path, Map<String, String> params) throws Refused {
		Map<String, Object> gateway = (Map<String, Object>) data.get("gateway/info");
		if (path.equals("app/info") || path.equals("gateway/info")) {
			return Json.write(data.get(path));
		} else if (path.equals("poll")) {
			String pending = Json.write(data.get("poll"));
			data.put("poll", new ArrayList<Object>());
			return pending;
		} else if (path.matches("actions/(on|off|lock|unlock)")) {
			String id = params.get("device");
			if (find((List<Object>) gateway.get("devices"), id) == null) {
				throw new Refused(404, "unknown device " + id);
			}
			String command = path.substring("actions/".length());
			boolean lock = command.endsWith("lock");
			setState(id, lock ? "LOCKED" : "ON_OFF", command.equals("on") || command.equals("lock") ? "1" : "0");
		} else if (path.equals("actions/LIGHTS_ON") || path.equals("actions/LIGHTS_OFF")) {
			for (Object item : (List<Object>) gateway.get("devices")) {
				Map<String, Object> device = (Map<String, Object>) item;
				Map<String, Object> product = (Map<String, Object>) device.get("product");
				boolean light = "SMART_LIGHT".equals(device.get("functionType"))
						|| (product != null && ((List<?>) product.get("types")).contains("LIGHT"));
				if (light) {
					setState((String) device.get("id"), "ON_OFF", path.endsWith("ON") ? "1" : "0");
				}
			}
		} else if (path.startsWith("presets/")) {
			String id = path.substring("presets/".length());
			if (!"apply".equals(params.get("do"))) {
				throw new Refused(400, "presets/<id> takes do=apply");
			}
			if (find((List<Object>) gateway.get("presets"), id) == null) {
				throw new Refused(404, "unknown preset " + id);
			}
		} else if (!path.matches("app/gps/location|app/push/update_token|app/receipt|app/log")) {
			throw new Refused(404, "unknown path " + path);
		}
		return "{}";
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> find(List<Object> items, String id) {
		for (Object item : items) {
			if (((Map<String, Object>) item).get("id").equals(id)) {
				return (Map<String, Object>) item;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void setState(String deviceId, String key, String value) {
		List<Object> states = (List<Object>) ((Map<String, Object>) data.get("gateway/info")).get("states");
		for (Object item : states) {
			Map<String, Object> state = (Map<String, Object>) item;
			if (deviceId.equals(state.get("deviceId")) && key.equals(state.get("key"))) {
				state.put("value", value);
				return;
			}
		}
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		state.put("deviceId", deviceId);
		state.put("key", key);
		state.put("value", value);
		states.add(state);
	}

	private void log(String line) {
		synchronized (requestLog) {
			requestLog.add(line);
		}
		System.out.println(line);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void readForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static String encode(Map<String, String> form) throws UnsupportedEncodingException {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return b.toString();
	}

	/** Just enough JSON: objects to LinkedHashMap, arrays to ArrayList, numbers to BigDecimal. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				if (!next('}')) {
					do {
						space();
						String key = string();
						space();
						expect(':');
						map.put(key, value());
					} while (next(','));
					expect('}');
				}
				return map;
			} else if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				if (!next(']')) {
					do {
						list.add(value());
					} while (next(','));
					expect(']');
				}
				return list;
			} else if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (start == i) {
				throw new IllegalArgumentException("bad JSON at " + i);
			}
			return new BigDecimal(s.substring(start, i));
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if ("bfnrt".indexOf(c) >= 0) {
						c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				}
				b.append(c);
			}
			return b.toString();
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean next(char c) {
			space();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		private static void write(Object v, StringBuilder b) {
			if (v instanceof Map || v instanceof List) {
				boolean map = v instanceof Map;
				b.append(map ? '{' : '[');
				String comma = "";
				for (Object item : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
					b.append(comma);
					comma = ",";
					if (map) {
						write(((Map.Entry<?, ?>) item).getKey(), b);
						b.append(':');
						item = ((Map.Entry<?, ?>) item).getValue();
					}
					write(item, b);
				}
				b.append(map ? '}' : ']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			} else {
				b.append(v);
			}
		}
	}
}
