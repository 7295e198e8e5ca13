/*
 * Stand-in for Facebook's Graph server, which these machines can't reach. A small HTTP server on
 * 127.0.0.1 that answers what the Facebook SDK asks during the jobs, from the user and friends it
 * is given, and to which every https address the SDK opens is routed, so the real SDK runs
 * unchanged and nothing reaches Facebook.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphStandIn {

	private static final String PORT = "standin.graph.port";

	private final HttpServer server;
	private final String userId;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	/** Permissions the user granted the app, whichever token asked for them. */
	private final Set<String> granted = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Friends of the user, id to name, for me/friends and me/invitable_friends. */
	public final Map<String, String> friends = new LinkedHashMap<String, String>();
	public final Map<String, String> invitableFriends = new LinkedHashMap<String, String>();
	/** Path of every request received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public GraphStandIn(String userId) throws IOException {
		this.userId = userId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
		try {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Routing() : null);
		} catch (Error alreadySet) {
			// once per JVM; the routing reads the port of the newest stand-in
		}
	}

	/** Makes token a valid token of the user, who has granted these permissions. */
	public void grant(String token, String... permissions) {
		tokens.add(token);
		granted.addAll(Arrays.asList(permissions));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		String body = "";
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			body = new String(read(in), "UTF-8");
		}
		int status = 200;
		String answer;
		try {
			String batch = parameter(body, "batch");
			if (path.equals("/") && batch != null) {
				JSONArray parts = new JSONArray(batch);
				JSONArray answers = new JSONArray();
				for (int i = 0; i < parts.length(); i++) {
					String[] url = parts.getJSONObject(i).getString("relative_url").split("\\?", 2);
					String part = answer(url[0], url.length > 1 ? url[1] : "");
					// Each batch part here carries only code and body, unlike the Graph API's
					// batch answers, which also have headers. A part's token is read only from its
					// own relative_url, whereas the Graph API falls back to the batch's
					// access_token.
					answers.put(new JSONObject().put("code", part == null ? 400 : 200)
							.put("body", part == null ? invalidToken() : part));
				}
				answer = answers.toString();
			} else {
				// A plain request's token is read only from the URL query, never from a POST body,
				// though the Graph API accepts it in either place.
				answer = answer(path, exchange.getRequestURI().getRawQuery());
				if (answer == null) {
					status = 400;
					answer = invalidToken();
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The answer to one Graph path, or null when a me/ path comes with no valid token. */
	private String answer(String path, String query) throws JSONException, IOException {
		path = path.replaceFirst("^/*(v2\\.2/+)?", "");
		// Every path outside me gets an empty object here with no token check, where the Graph API
		// returns the requested node or an error.
		if (!path.startsWith("me"))
			return "{}";
		if (!tokens.contains(parameter(query, "access_token")))
			return null;
		if (path.equals("me"))
			return new JSONObject().put("id", userId).toString();
		JSONArray data = new JSONArray();
		if (path.equals("me/permissions")) {
			for (String permission : granted.toArray(new String[0]))
				data.put(new JSONObject().put("permission", permission).put("status", "granted"));
		} else {
			Map<String, String> list = path.equals("me/friends") ? friends
					: path.equals("me/invitable_friends") ? invitableFriends : Collections.<String, String>emptyMap();
			for (Map.Entry<String, String> friend : list.entrySet())
				data.put(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue())
						.put("picture", new JSONObject().put("data", new JSONObject()
								.put("url", "https://graph.facebook.com/" + friend.getKey() + "/picture"))));
		}
		return new JSONObject().put("data", data).toString();
	}

	private static String invalidToken() {
		return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
	}

	private static String parameter(String query, String name) throws IOException {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Opens every https address as plain HTTP to the stand-in, path and query kept. */
	private static class Routing extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return new Routed(url);
		}
	}

	/**
	 * Passes each call on to an HTTP connection to the stand-in. The JDK refuses a GET in chunked
	 * streaming mode, which the SDK sets on every request and Android allows, so that is ignored.
	 */
	private static class Routed extends HttpURLConnection {
		private final HttpURLConnection to;

		Routed(URL url) throws IOException {
			super(url);
			to = (HttpURLConnection) new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
		}

		@Override public void setChunkedStreamingMode(int chunkLength) {}
		@Override public void setRequestMethod(String method) throws ProtocolException { to.setRequestMethod(method); }
		@Override public String getRequestMethod() { return to.getRequestMethod(); }
		@Override public void setRequestProperty(String key, String value) { to.setRequestProperty(key, value); }
		@Override public String getRequestProperty(String key) { return to.getRequestProperty(key); }
		@Override public void setDoOutput(boolean doOutput) { to.setDoOutput(doOutput); }
		@Override public void setConnectTimeout(int timeout) { to.setConnectTimeout(timeout); }
		@Override public void setReadTimeout(int timeout) { to.setReadTimeout(timeout); }
		@Override public void setInstanceFollowRedirects(boolean follow) { to.setInstanceFollowRedirects(follow); }
		@Override public void connect() throws IOException { to.connect(); }
		@Override public void disconnect() { to.disconnect(); }
		@Override public boolean usingProxy() { return false; }
		@Override public OutputStream getOutputStream() throws IOException { return to.getOutputStream(); }
		@Override public InputStream getInputStream() throws IOException { return to.getInputStream(); }
		@Override public InputStream getErrorStream() { return to.getErrorStream(); }
		@Override public int getResponseCode() throws IOException { return to.getResponseCode(); }
		@Override public String getHeaderField(String name) { return to.getHeaderField(name); }
	}
}
