/*
 * Stand-in for the game's content server, which these machines can't reach: a small HTTP server on
 * 127.0.0.1 that answers AsyncTaskForFB's request for a share code with the JSON array it holds
 * for that code ([own-wall post, post for a friend]), and 404 for a code it doesn't hold.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentStandIn {

	private final HttpServer server;
	/** Share code to the content for it. */
	public final Map<String, String> contents = new ConcurrentHashMap<String, String>();

	public ContentStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String code = query != null && query.startsWith("shareCode=")
					? URLDecoder.decode(query.substring("shareCode=".length()), "UTF-8") : "";
			String content = contents.get(code);
			byte[] body = (content == null ? "no content for " + code : content).getBytes("UTF-8");
			exchange.sendResponseHeaders(content == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** The address for AsyncTaskForFB.contentUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/share/content";
	}

	public void stop() {
		server.stop(0);
	}
}
