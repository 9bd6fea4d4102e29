package connector.sdk.webservices.codegen;

import static connector.TestServer.map;
import static connector.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connector.TestServer;
import connector.TestServer.Request;
import connector.common.JsonUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.codegen.adapter.WebServicesConfigBasedEndpointAdapter;
import connector.sdk.webservices.codegen.input.impl.CurlCommandEndpointInputParser;
import connector.sdk.webservices.exception.WebServicesSdkEndpointGeneratorException;
import connector.sdk.webservices.exception.WebServicesSdkInputParseException;
import connector.sdk.webservices.resource.Resource;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EndpointGenerationTest {

	private static final AuthenticationProvider<Object> NO_AUTH = () -> null;

	private final Map<String, Object> app = map("tenant", "acme");
	private TestServer server;

	@BeforeEach
	void start() throws Exception {
		server = new TestServer();
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private static String descriptor(String baseUrl, String... endpoints) {
		return "<Map>" + entry("version", "v2") + entry("genericWebServiceBaseUrl", baseUrl)
				+ "<entry key=\"connectionParameters\"><value><List>" + String.join("", endpoints)
				+ "</List></value></entry></Map>";
	}

	/** An endpoint of a descriptor: name, parent (or null), context URL, root path, then mapped names and paths. */
	private static String endpoint(String name, String parent, String contextUrl, String rootPath, String... mapping) {
		StringBuilder xml = new StringBuilder("<Map>").append(entry("uniqueNameForEndPoint", name))
				.append(entry("operationType", "Account Aggregation")).append(entry("contextUrl", contextUrl))
				.append(entry("rootPath", rootPath)).append(null == parent ? "" : entry("parentEndpointName", parent))
				.append("<entry key=\"header\"><value><Map>").append(entry("X-Tenant", "$application.tenant$"))
				.append("</Map></value></entry><entry key=\"resMappingObj\"><value><Map>");
		for (int i = 0; i < mapping.length; i += 2) {
			xml.append(entry(mapping[i], mapping[i + 1]));
		}
		return xml.append("</Map></value></entry></Map>").toString();
	}

	private static String entry(String key, String value) {
		return "<entry key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	private List<Resource> run(List<EndpointConfig> endpoints, Map<String, Object> plan) throws Exception {
		endpoints.forEach(endpoint -> endpoint.setAuthenticationProvider(NO_AUTH));
		try (ExecutionMediator mediator = new ExecutionMediator(app)) {
			return mediator.process(endpoints, plan, null);
		}
	}

	@Test
	void descriptorParentAndChildRunAndMergeTheirResources() throws Exception {
		server.on("/users", ok("{\"users\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]}"))
				.on("/users/1/details", ok("{\"title\":\"CTO\"}")).on("/users/2/details", ok("{\"title\":\"Dev\"}"));
		List<EndpointConfig> endpoints = new WebServicesConfigBasedEndpointAdapter().generate(descriptor(server.url(""),
				endpoint("Users", null, "/users", "$.users", "id", "$.id", "name", "$.name"),
				endpoint("Details", "Users", "/users/$response.id$/details", "$", "title", "$.title")));

		assertEquals(List.of(Map.of("id", 1, "name", "Ann", "title", "CTO"), Map.of("id", 2, "name", "Bob", "title", "Dev")),
				run(endpoints, Map.of()));
		assertEquals(List.of("/users", "/users/1/details", "/users/2/details"), server.paths());
		assertEquals("acme", server.requests("/users/2/details").get(0).header("X-Tenant"));
	}

	@Test
	void curlCommandBecomesTheRequestTheServerReceives() throws Exception {
		server.on("/api/users", ok("{\"id\":7}"));
		String curl = "curl -X POST '" + server.url("/api/users?source=curl") + "' -H 'Content-Type: application/json'"
				+ " --header 'X-Tenant: $application.tenant$' --data-raw '{\"name\":\"$plan.name$\",\"active\":true}'";
		EndpointConfig endpoint = new CurlCommandEndpointInputParser().parse(curl, "Create", "Create Account")
				.attributeMapping(map("id", "$.id")).build();

		assertEquals(List.of(Map.of("id", 7)), run(List.of(endpoint), map("name", "Ann")));
		Request received = server.requests("/api/users").get(0);
		assertEquals("POST", received.method());
		assertEquals("source=curl", received.uri().getQuery());
		assertEquals("application/json", received.header("Content-Type"));
		assertEquals("acme", received.header("X-Tenant"));
		assertEquals(Map.of("name", "Ann", "active", true), JsonUtil.toMap(received.body()));
	}

	@Test
	void curlCommandWithDataAndNoMethodPostsIt() throws Exception {
		server.on("/api/users", ok("{\"id\":7}"));
		String url = server.url("/api/users");
		for (String curl : List.of("curl \"" + url + "\" -H 'Content-Type: application/json' --data-raw '{\"name\":\"Ann\"}'",
				"curl -d '{\"name\":\"Ann\"}' -H 'Content-Type: application/json' " + url)) {
			run(List.of(new CurlCommandEndpointInputParser().parse(curl, "Create", "Create Account")
					.attributeMapping(map("id", "$.id")).build()), Map.of());
		}
		assertEquals(List.of("/api/users", "/api/users"), server.paths());
		for (Request received : server.requests("/api/users")) {
			assertEquals("POST", received.method());
			assertEquals("application/json", received.header("Content-Type"));
			assertEquals(Map.of("name", "Ann"), JsonUtil.toMap(received.body()));
		}
	}

	@Test
	void malformedCurlCommandsAreRefused() {
		CurlCommandEndpointInputParser parser = new CurlCommandEndpointInputParser();
		String url = "'http://127.0.0.1/x'";
		Map<String, String> commandToError = Map.of(
				"curl -X GET -H 'Accept: application/json'", "missing url",
				"curl " + url + " -H 'Accept application/json'", "Malformed header",
				"curl -X POST " + url + " -F 'a=1' -d '{}'", "Form data already configured",
				"curl -X POST " + url + " -d '{}' -F 'a=1'", "Raw body already configured");
		commandToError.forEach((command, error) -> assertTrue(assertThrows(WebServicesSdkInputParseException.class,
				() -> parser.parse(command, "e", "op")).getMessage().contains(error), command));
	}

	@Test
	void descriptorWithDuplicateNamesOrUnknownParentsIsRefused() {
		WebServicesConfigBasedEndpointAdapter adapter = new WebServicesConfigBasedEndpointAdapter();
		String base = "http://127.0.0.1";
		String users = endpoint("Users", null, "/users", "$", "id", "$.id");

		assertTrue(assertThrows(WebServicesSdkEndpointGeneratorException.class,
				() -> adapter.generate(descriptor(base, users, users))).getMessage().contains("Duplicate name"));
		assertTrue(assertThrows(WebServicesSdkEndpointGeneratorException.class, () -> adapter.generate(descriptor(base,
				users, endpoint("Roles", "Nobody", "/roles", "$", "id", "$.id")))).getMessage()
				.contains("No parent endpoint found with name 'Nobody'"));
	}
}
