/*
 * Runs a local HTTP server for tests. It records each request with lower-cased headers, body and
 * arrival time, then answers it by the route registered for its exact path. A missing route gives
 * 404, and a route that throws gives 500. Tests register routes with on, build URLs with url and
 * afterwards inspect the recorded requests through requests and paths.
 */
package connector;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A JDK HTTP server on 127.0.0.1 and a port of the system's choosing. It answers each path by a route and records
 * every request it receives.
 */
public final class TestServer implements AutoCloseable {

	/**
	 * Holds the headers keyed in lower case, so header(name) finds them whatever case the caller
	 * uses. receivedAt is in epoch milliseconds.
	 */
	public record Request(String method, URI uri, Map<String, String> headers, String body, long receivedAt) {

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** The body read as url-encoded form data. */
		public Map<String, String> form() {
			// Splits on '&' and then on the first '='. It needs a non-empty body in which every
			// pair has '=', and it throws on a repeated key.
			return Arrays.stream(body.split("&")).map(pair -> pair.split("=", 2)).collect(Collectors
					.toMap(pair -> URLDecoder.decode(pair[0], UTF_8), pair -> URLDecoder.decode(pair[1], UTF_8)));
		}
	}

	public record Response(int status, String body, Map<String, String> headers) {
	}

	private final HttpServer server;
	/**
	 * Concurrent collections, because the server's threads add requests while the test thread
	 * registers routes and reads the log.
	 */
	private final Map<String, Function<Request, Response>> routes = new ConcurrentHashMap<>();
	private final List<Request> requests = new CopyOnWriteArrayList<>();

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at "/" catches every path; handle does the routing by exact path.
		server.createContext("/", this::handle);
		server.start();
	}

	public static Response ok(String body, String... headers) {
		return new Response(200, body, map(headers));
	}

	public static Response status(int status, String body) {
		return new Response(status, body, Map.of());
	}

	/** A mutable map of the given keys and values, in turn. */
	@SafeVarargs
	public static <V> Map<String, V> map(V... keysAndValues) {
		Map<String, V> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Even indexes are cast to String keys, and the odd-indexed value after each one
			// becomes its value.
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public TestServer on(String path, Function<Request, Response> route) {
		routes.put(path, route);
		return this;
	}

	/** Answers the requests to the path with the responses in turn, and with the last one after that. */
	public TestServer on(String path, Response... script) {
		AtomicInteger next = new AtomicInteger();
		// With responses A and B, the requests get A, B, B, B…: the index stops at the last entry.
		return on(path, request -> script[Math.min(next.getAndIncrement(), script.length - 1)]);
	}

	public String url(String pathAndQuery) {
		// The port actually bound, which is known only after the server has started.
		return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
	}

	public List<Request> requests(String path) {
		return requests.stream().filter(r -> r.uri().getPath().equals(path)).collect(Collectors.toList());
	}

	/** The paths of all requests received, in turn. */
	public List<String> paths() {
		return requests.stream().map(r -> r.uri().getPath()).collect(Collectors.toList());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> headers = new HashMap<>();
		// Only the first value of each header name is kept.
		exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(), headers,
				new String(exchange.getRequestBody().readAllBytes(), UTF_8), System.currentTimeMillis());
		requests.add(request);
		Response response;
		try {
			// Routes match on the path alone, so /items?offset=2 is answered by the /items route.
			response = routes.getOrDefault(request.uri().getPath(), r -> status(404, "no route")).apply(request);
		} catch (RuntimeException | AssertionError e) {
			response = status(500, String.valueOf(e));
		}
		response.headers().forEach(exchange.getResponseHeaders()::add);
		byte[] body = response.body().getBytes(UTF_8);
		// A length of -1 tells HttpExchange there is no body; otherwise it is the exact byte count
		// of the UTF-8 body.
		exchange.sendResponseHeaders(response.status(), body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
