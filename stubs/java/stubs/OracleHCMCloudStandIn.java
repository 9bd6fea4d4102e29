/*
 * Stand-in for the Oracle HCM Cloud REST API: the Workers resource (PersonNumber query, effectiveDate, expand, offset
 * and limit) and the employee Atom feeds (updated-min, page-size, page), behind Basic authentication. Every answer is
 * computed from a data file of workers and feed entries, whose dates may be written relative to the day it runs
 * ("today", "today+N", "today-N").
 */
package stubs;

import connector.common.JsonUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OracleHCMCloudStandIn implements Closeable {

	private static final String WORKERS_PATH = "/hcmRestApi/resources/11.13.18.05/workers";
	private static final String FEED_PATH = "/hcmRestApi/atomservlet/employee/";
	private static final String END_OF_TIME = "4712-12-31";
	private static final Pattern RELATIVE_DATE = Pattern.compile("today([+-]\\d+)?");
	private static final Pattern PERSON_NUMBER_QUERY = Pattern.compile("PersonNumber\\s*=\\s*'?([^']*)'?");

	private final HttpServer server;
	private final Map<String, Object> data;
	private final String authorization;

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, or 0 for one that the system hands out
	 */
	@SuppressWarnings("unchecked")
	public OracleHCMCloudStandIn(int port, Path dataFile, String username, String password) throws IOException {
		data = (Map<String, Object>) resolveDates(JsonUtil.toMap(Files.readString(dataFile)));
		authorization = "Basic "
				+ Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(WORKERS_PATH, exchange -> handle(exchange, false));
		server.createContext(FEED_PATH, exchange -> handle(exchange, true));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange, boolean feed) throws IOException {
		try (exchange) {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"hcm\"");
				send(exchange, 401, Map.of("title", "Unauthorized", "status", "401"));
				return;
			}
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String parameter : null == rawQuery ? new String[0] : rawQuery.split("&")) {
				String[] pair = parameter.split("=", 2);
				query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			if (feed) {
				feed(exchange, exchange.getRequestURI().getPath().substring(FEED_PATH.length()), query);
			} else {
				send(exchange, 200, workers(query));
			}
		}
	}

	/**
	 * The workers whose person number the query names (all when none), as of the effective date (today when none):
	 * the work relationships started by then and the assignment rows in effect then, with the children that expand
	 * names; one page of limit (25 when none) from offset.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> workers(Map<String, String> query) {
		Matcher personNumber = PERSON_NUMBER_QUERY.matcher(query.getOrDefault("q", ""));
		String personNumberValue = personNumber.find() ? personNumber.group(1) : null;
		String date = query.getOrDefault("effectiveDate", LocalDate.now().toString());
		Set<String> expanded = new HashSet<>();
		for (String path : query.getOrDefault("expand", "").split(",")) {
			for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
				expanded.add(path.substring(0, dot));
			}
			expanded.add(path);
		}
		List<Object> items = new ArrayList<>();
		for (Object worker : (List<Object>) data.get("workers")) {
			Map<String, Object> copy = (Map<String, Object>) JsonUtil.parseJson(JsonUtil.toJson(worker));
			if (null != personNumberValue && !personNumberValue.equals(copy.get("PersonNumber"))) {
				continue;
			}
			List<Map<String, Object>> relationships = (List<Map<String, Object>>) copy.get("workRelationships");
			relationships.removeIf(relationship -> date.compareTo((String) relationship.get("StartDate")) < 0);
			if (relationships.isEmpty()) {
				continue;
			}
			for (Map<String, Object> relationship : relationships) {
				((List<Map<String, Object>>) relationship.get("assignments")).removeIf(assignment ->
						date.compareTo((String) assignment.get("EffectiveStartDate")) < 0
								|| date.compareTo((String) assignment.getOrDefault("EffectiveEndDate", END_OF_TIME)) > 0);
			}
			prune(copy, "", expanded);
			items.add(copy);
		}
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
		List<Object> page = items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()));
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("items", page);
		response.put("count", page.size());
		response.put("hasMore", offset + limit < items.size());
		response.put("limit", limit);
		response.put("offset", offset);
		return response;
	}

	/**
	 * Leaves out the child collections that are not expanded.
	 */
	@SuppressWarnings("unchecked")
	private static void prune(Map<String, Object> node, String prefix, Set<String> expanded) {
		node.entrySet().removeIf(entry -> entry.getValue() instanceof List
				&& !expanded.contains(prefix + entry.getKey()));
		node.forEach((key, value) -> {
			if (value instanceof List) {
				((List<Object>) value).forEach(child -> prune((Map<String, Object>) child, prefix + key + ".", expanded));
			}
		});
	}

	/**
	 * The entries of a feed updated after updated-min, oldest first, one page of page-size (25 when none) at a
	 * time; a Link header points at the next page.
	 */
	@SuppressWarnings("unchecked")
	private void feed(HttpExchange exchange, String name, Map<String, String> query) throws IOException {
		List<Map<String, Object>> entries = ((Map<String, List<Map<String, Object>>>) data.get("feeds")).get(name);
		if (null == entries) {
			send(exchange, 404, Map.of("title", "Not Found", "status", "404"));
			return;
		}
		Instant updatedMin = Instant.parse(query.getOrDefault("updated-min", "1970-01-01T00:00:00Z"));
		int pageSize = Integer.parseInt(query.getOrDefault("page-size", "25"));
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		List<Map<String, Object>> changed = entries.stream()
				.filter(entry -> updated(entry).isAfter(updatedMin))
				.sorted(Comparator.comparing(OracleHCMCloudStandIn::updated))
				.collect(Collectors.toList());
		List<Map<String, Object>> pageEntries = new ArrayList<>();
		for (int i = (page - 1) * pageSize; i < Math.min(changed.size(), page * pageSize); i++) {
			Map<String, Object> entry = changed.get(i);
			Map<String, Object> atomEntry = new LinkedHashMap<>();
			atomEntry.put("id", name + ":" + entries.indexOf(entry));
			atomEntry.put("updated", updated(entry).toString());
			atomEntry.put("summary", entry.get("summary"));
			atomEntry.put("content", JsonUtil.toJson(entry.get("content")));
			pageEntries.add(atomEntry);
		}
		if (page * pageSize < changed.size()) {
			exchange.getResponseHeaders().add("Link", "<http://" + exchange.getRequestHeaders().getFirst("Host")
					+ FEED_PATH + name + "?updated-min=" + URLEncoder.encode(updatedMin.toString(), StandardCharsets.UTF_8)
					+ "&page-size=" + pageSize + "&page=" + (page + 1) + ">; rel=\"next\"");
		}
		// In this stub the feed goes out as a JSON object under a "feed" key with Content-Type
		// application/json, whereas the Oracle HCM Cloud Atom feeds answer with Atom XML.
		send(exchange, 200, Map.of("feed", Map.of("title", name, "entry", pageEntries)));
	}

	private static Instant updated(Map<String, Object> entry) {
		return LocalDate.parse((String) entry.get("updated")).atStartOfDay(ZoneOffset.UTC).toInstant();
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = JsonUtil.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Replaces the relative dates of the data with the dates they stand for.
	 */
	@SuppressWarnings("unchecked")
	private static Object resolveDates(Object value) {
		if (value instanceof Map) {
			((Map<String, Object>) value).replaceAll((key, child) -> resolveDates(child));
		} else if (value instanceof List) {
			((List<Object>) value).replaceAll(OracleHCMCloudStandIn::resolveDates);
		} else if (value instanceof String && RELATIVE_DATE.matcher((String) value).matches()) {
			String offset = ((String) value).substring("today".length());
			return LocalDate.now().plusDays(offset.isEmpty() ? 0 : Long.parseLong(offset)).toString();
		}
		return value;
	}
}
