/*
 * Tests ExecutionMediator and ThrottledExecutionMediator against a fresh TestServer per test.
 * Endpoints are built with EndpointConfigBuilder against the server's URLs and run through the
 * mediator's process with a plan map. Each test then compares the resulting resources and the
 * requests the server recorded. The cases cover placeholders from the plan, the application and
 * earlier responses; JSON, XML and form bodies; child endpoints and resolution strategies;
 * processors; paging steps; rate-limit waits; and success codes.
 */
package connector.sdk.webservices;

import static connector.TestServer.map;
import static connector.TestServer.ok;
import static connector.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connector.TestServer;
import connector.TestServer.Request;
import connector.TestServer.Response;
import connector.common.JsonUtil;
import connector.common.http.exception.HttpException;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.mediator.ThrottledExecutionMediator;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.MergeResourceByIdStrategy;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.SimpleMergeResourceStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExecutionMediatorTest {

	/**
	 * A provider whose authenticate call always returns null, so no endpoint needs credentials.
	 */
	private static final AuthenticationProvider<Object> NO_AUTH = () -> null;

	/**
	 * The application attributes; tenant fills $application.tenant$ as "acme".
	 */
	private final Map<String, Object> app = map("tenant", "acme");
	private TestServer server;

	@BeforeEach
	void start() throws Exception {
		// A new server per test, so routes and request logs do not carry over between tests.
		server = new TestServer();
	}

	@AfterEach
	void stop() {
		server.close();
	}

	/**
	 * Every endpoint shares the same context name and NO_AUTH; callers add the method, headers,
	 * body and mapping.
	 */
	private EndpointConfigBuilder endpoint(String name, String pathAndQuery) {
		return new EndpointConfigBuilder(name, "Account Aggregation").url(server.url(pathAndQuery))
				.authenticationProvider(NO_AUTH);
	}

	private List<Resource> run(ExecutionMediator mediator, Map<String, Object> plan, EndpointConfig... endpoints)
			throws Exception {
		// Try-with-resources closes the mediator even when process throws. The partition passed is
		// null.
		try (mediator) {
			return mediator.process(List.of(endpoints), plan, null);
		}
	}

	private List<Object> ids(List<Resource> resources) {
		return resources.stream().map(r -> r.get("id")).collect(Collectors.toList());
	}

	@Test
	void planOfJsonXmlAndFormEndpointsResolvesTheirResources() throws Exception {
		// The role for userId 9 matches no user and must not appear in the result. The /mail route
		// echoes the id from the request body: <id>1</id> answers 1@x.
		server.on("/users", ok("{\"data\":{\"users\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]}}"))
				.on("/roles", ok("{\"roles\":[{\"userId\":2,\"role\":\"dev\"},{\"userId\":1,\"role\":\"admin\"},"
						+ "{\"userId\":9,\"role\":\"ghost\"}]}"))
				.on("/mail", r -> ok("<d:result xmlns:d=\"urn:d\"><d:user><d:mail>" + r.body().replaceAll(".*<id>(\\d+)</id>.*", "$1")
						+ "@x</d:mail></d:user></d:result>"))
				.on("/groups", ok("[{\"gid\":\"g1\"},{\"gid\":\"g2\"}]"));
		// A JSON body whose $plan.dept$ and $application.tenant$ must become eng and acme, as the
		// assertion on /users checks. The roles child merges onto the users by id.
		EndpointConfig users = endpoint("users", "/users").httpMethod(HTTP_METHOD.POST)
				.headers(map("Content-Type", "application/json"))
				.body("{\"dept\":\"$plan.dept$\",\"tenant\":\"$application.tenant$\"}")
				.rootPath("$.data.users").attributeMapping(map("id", "$.id", "name", "$.name"))
				.addChildEndpoint(endpoint("roles", "/roles").rootPath("$.roles")
						.attributeMapping(map("id", "$.userId", "role", "$.role"))
						.resourceResolutionStrategy(new MergeResourceByIdStrategy("id")))
				.build();
		// The body uses $response.id$, so one request is sent per user already resolved. The two
		// bodies are checked below. SimpleMergeResourceStrategy adds each mail to its user.
		EndpointConfig mail = endpoint("mail", "/mail").httpMethod(HTTP_METHOD.POST)
				.headers(map("Content-Type", "application/xml"))
				.body("<user><id>$response.id$</id><dept>$plan.dept$</dept></user>")
				.rootPath("//d:user").attributeMapping(map("mail", "d:mail"))
				.resourceResolutionStrategy(new SimpleMergeResourceStrategy()).build();
		// A map body with a form Content-Type is sent url-encoded; form() decodes it for the
		// assertion.
		EndpointConfig groups = endpoint("groups", "/groups").httpMethod(HTTP_METHOD.POST)
				.headers(map("Content-Type", "application/x-www-form-urlencoded"))
				.body(map("dept", "$plan.dept$", "tenant", "$application.tenant$"))
				.attributeMapping(map("group", "$.gid")).resourceResolutionStrategy(new AppendResourceStrategy()).build();

		List<Resource> resources = run(new ExecutionMediator(app), map("dept", "eng"), users, mail, groups);

		// The merged users come first, then the groups appended as separate resources.
		assertEquals(List.of(Map.of("id", 1, "name", "Ann", "role", "admin", "mail", "1@x"),
				Map.of("id", 2, "name", "Bob", "role", "dev", "mail", "2@x"), Map.of("group", "g1"),
				Map.of("group", "g2")), resources);
		assertEquals(Map.of("dept", "eng", "tenant", "acme"), JsonUtil.toMap(server.requests("/users").get(0).body()));
		assertEquals(List.of("<user><id>1</id><dept>eng</dept></user>", "<user><id>2</id><dept>eng</dept></user>"),
				server.requests("/mail").stream().map(Request::body).collect(Collectors.toList()));
		assertEquals(Map.of("dept", "eng", "tenant", "acme"), server.requests("/groups").get(0).form());
	}

	@Test
	void processorsAndResponseParserOfAnEndpointGetTheirInputsAndAreApplied() throws Exception {
		server.on("/users", ok("{\"id\":1}"));
		Partition partition = new Partition();
		List<Object> seen = new ArrayList<>();
		// The query placeholder is filled from the map that the before-request processor returns,
		// not from the empty plan, which gives dept=ops.
		EndpointConfig users = endpoint("users", "/users?dept=$plan.dept$")
				.responseParser((raw, root, mapping) -> List.of(new Resource())).namespaceMappings(map("d", "urn:d")).build();
		users.setBeforeRequestProcessor((previous, application, plan, part) -> {
			seen.add(part);
			return Map.of("dept", "ops");
		});
		users.setAfterResponseProcessor((resources, application, part) -> {
			seen.addAll(Arrays.asList(resources, application.get("tenant"), part));
			return Map.of();
		});
		try (ExecutionMediator mediator = new ExecutionMediator(app)) {
			mediator.process(List.of(users), Map.of(), partition);
		}
		assertEquals("dept=ops", server.requests("/users").get(0).uri().getQuery());
		// The expected order is the before-request partition first, then the after-response
		// resources, tenant and partition.
		assertEquals(List.of(partition, List.of(Map.of()), "acme", partition), seen);
	}

	@Test
	void jsonPagingStepsMoveTheOffsetUntilNoRecords() throws Exception {
		// Pages are keyed by query. The offset starts at 0 and the limit is the page size 2. Each
		// step adds the limit, so the offset goes 0, 2, 4, 6, and the empty page at offset 6 ends
		// paging.
		Map<String, String> pages = Map.of("offset=0&limit=2", "{\"items\":[{\"id\":1},{\"id\":2}]}",
				"offset=2&limit=2", "{\"items\":[{\"id\":3},{\"id\":4}]}", "offset=4&limit=2", "{\"items\":[{\"id\":5}]}",
				"offset=6&limit=2", "{\"items\":[]}");
		server.on("/items", r -> ok(pages.get(r.uri().getQuery())));
		EndpointConfig items = endpoint("items", "/items?offset=$offset$&limit=$limit$").pageSize(2)
				.paginationSteps(List.of("TERMINATE_IF $NO_RECORDS$ == TRUE", "$offset$ = $offset$ + $limit$"))
				.rootPath("$.items").attributeMapping(map("id", "$.id")).build();

		assertEquals(List.of(1, 2, 3, 4, 5), ids(run(new ExecutionMediator(app), Map.of(), items)));
		assertEquals(List.of("offset=0&limit=2", "offset=2&limit=2", "offset=4&limit=2", "offset=6&limit=2"),
				server.requests("/items").stream().map(r -> r.uri().getQuery()).collect(Collectors.toList()));
	}

	@Test
	void xmlPagingStepsFollowTheNextLinkUntilTheResponseSaysStop() throws Exception {
		server.on("/feed", r -> {
			// The page number is read after "page=" (5 characters); no query means page 1.
			int page = null == r.uri().getQuery() ? 1 : Integer.parseInt(r.uri().getQuery().substring(5));
			// Page N holds ids 2N-1 and 2N; more stays true while N < 3, so page 3 says stop.
			String body = "<feed><entry><id>" + (2 * page - 1) + "</id></entry><entry><id>" + 2 * page
					+ "</id></entry><paging><more>" + (page < 3) + "</more></paging></feed>";
			// Pages 1 and 2 carry a rel="next" Link header; page 3 has none.
			return page < 3 ? ok(body, "Link", "<" + server.url("/feed?page=" + (page + 1)) + ">; rel=\"next\"") : ok(body);
		});
		// Paging ends when paging.more is false; otherwise the next request goes to the URL from
		// the Link header. This gives 3 requests and the ids 1 to 6 as XML text.
		EndpointConfig feed = endpoint("feed", "/feed").headers(map("Accept", "application/xml"))
				.paginationSteps(List.of("TERMINATE_IF $response.paging.more$ == FALSE",
						"$endpoint.url$ = $responseHeaders.Link.next$"))
				.rootPath("//entry").attributeMapping(map("id", "id")).build();

		assertEquals(List.of("1", "2", "3", "4", "5", "6"), ids(run(new ExecutionMediator(app), Map.of(), feed)));
		assertEquals(3, server.requests("/feed").size());
	}

	@Test
	void throttledMediatorWaitsAsTheRateLimitHeadersSay() throws Exception {
		AtomicInteger page = new AtomicInteger();
		AtomicLong reset = new AtomicLong();
		server.on("/limited", r -> {
			// Page 1 sends Retry-After 1. Page 2 sends no remaining requests and a reset one
			// second ahead. Page 3 has 7 requests left, so the mediator must not wait for its
			// reset 60 seconds away. Page 4 says more=false.
			int current = page.incrementAndGet();
			String body = "{\"items\":[{\"id\":" + current + "}],\"more\":" + (current < 4) + "}";
			long now = System.currentTimeMillis() / 1000;
			switch (current) {
			case 1:
				return ok(body, "Retry-After", "1");
			case 2:
				reset.set(now + 1);
				return ok(body, "X-RateLimit-Remaining", "0", "X-RateLimit-Reset", String.valueOf(now + 1));
			case 3:
				return ok(body, "X-RateLimit-Remaining", "7", "X-RateLimit-Reset", String.valueOf(now + 60));
			default:
				return ok(body);
			}
		});
		// The page size is 1 and the offset advances by it, until a page says more=false.
		EndpointConfig limited = endpoint("limited", "/limited?page=$offset$").pageSize(1)
				.paginationSteps(List.of("TERMINATE_IF $response.more$ == FALSE", "$offset$ = $offset$ + $limit$"))
				.rootPath("$.items").attributeMapping(map("id", "$.id")).build();

		assertEquals(List.of(1, 2, 3, 4), ids(run(new ThrottledExecutionMediator(app), Map.of(), limited)));
		List<Request> requests = server.requests("/limited");
		assertTrue(requests.get(1).receivedAt() - requests.get(0).receivedAt() >= 1000, "waits after Retry-After");
		assertTrue(requests.get(2).receivedAt() >= reset.get() * 1000, "waits until X-RateLimit-Reset");
		// The 5000 ms bound shows the 60-second reset was not waited for, because requests remain.
		assertTrue(requests.get(3).receivedAt() - requests.get(2).receivedAt() < 5000, "no wait while requests remain");
	}

	@Test
	void aStatusOutsideTheSuccessCodesFails() throws Exception {
		// /missing answers 404 with a JSON error; /accepted answers 202, which is a success code
		// only under the default set.
		server.on("/missing", status(404, "{\"error\":\"gone\"}")).on("/accepted", new Response(202, "{\"id\":1}", Map.of()));

		WebServicesSdkException failure = assertThrows(WebServicesSdkException.class,
				() -> run(new ExecutionMediator(app), Map.of(), endpoint("missing", "/missing").build()));
		// The cause carries the status code, and the response body as its message.
		HttpException cause = assertInstanceOf(HttpException.class, failure.getCause());
		assertEquals(404, cause.getErrorCode());
		assertEquals("{\"error\":\"gone\"}", cause.getMessage());

		// With 4** among the success codes, the 404 body is mapped like any other response.
		String[] patterns = { "2**", "4**" };
		assertEquals(List.of(Map.of("error", "gone")), run(new ExecutionMediator(app), Map.of(), endpoint("missing",
				"/missing").successCodes(patterns).attributeMapping(map("error", "$.error")).build()));
		// Listing only 201 makes the 202 answer fail.
		assertThrows(WebServicesSdkException.class, () -> run(new ExecutionMediator(app), Map.of(),
				endpoint("accepted", "/accepted").successCodes(new String[] { "201" }).build()));
	}
}
