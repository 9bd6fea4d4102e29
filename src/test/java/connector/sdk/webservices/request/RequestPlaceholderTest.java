package connector.sdk.webservices.request;

import static connector.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import connector.common.JsonUtil;
import connector.common.http.client.HttpRequestWrapper;
import connector.sdk.webservices.builder.EndpointConfigBuilder;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestPlaceholderTest {

	private final Map<String, Object> app = map("tenant", "acme", "accesstoken", "Bearer tok");
	/**
	 * The values hold blanks, ampersands and angle brackets, so that URL, form and XML encoding
	 * can be checked.
	 */
	private final Map<String, Object> plan = map("name", "Ann", "query", "a b&c", "count", 5, "note", "R&D <1>");

	private HttpRequestWrapper build(String contentType, Object body, String... headers) throws Exception {
		Map<String, String> headerMap = map(headers);
		headerMap.put("Content-Type", contentType);
		return RequestFactory.getRequestBuilder(contentType).buildRequest(new EndpointConfigBuilder("e", "Test")
				.url("http://127.0.0.1/users/$plan.name$?q=$plan.query$&t=$application.tenant$&o=$offset$")
				.headers(headerMap).body(body).build(), app, plan, Map.of("id", 7), null);
	}

	@Test
	void jsonBodyHeadersAndUrlAreFilledAndMissingValuesCleanedUp() throws Exception {
		HttpRequestWrapper request = build("application/json",
				"{\"name\":\"$plan.name$\",\"id\":\"$response.id$\",\"dept\":\"$plan.missing$\",\"count\":$plan.count$,"
						+ "\"tags\":[\"$plan.missing$\",\"x\"],\"nested\":{\"a\":\"$plan.missing$\"}}",
				"X-Tenant", "$application.tenant$", "X-Missing", "$plan.missing$", "X-Trace", "$plan.name$ $plan.missing$",
				"Authorization", "Bearer $application.accesstoken$");

		// The blank becomes + and the & becomes %26 in the query, and the unset $offset$ gives 0.
		assertEquals("http://127.0.0.1/users/Ann?q=a+b%26c&t=acme&o=0", request.getUrl());
		// A header whose value is only a missing placeholder is dropped, while in X-Trace only the
		// missing part goes, leaving "Ann".
		assertEquals(Map.of("Content-Type", "application/json", "X-Tenant", "acme", "X-Trace", "Ann", "Authorization",
				"Bearer tok"), request.getHeaders());
		// Missing fields vanish from objects and arrays, and nested, left empty, goes too; the
		// unquoted count stays the number 5 while the quoted id becomes "7".
		assertEquals(Map.of("name", "Ann", "id", "7", "count", 5, "tags", List.of("x")),
				JsonUtil.toMap((String) request.getBody()));
	}

	@Test
	void xmlAndUrlEncodedBodiesAreFilledAndMissingValuesCleanedUp() throws Exception {
		// In XML the element of a missing value stays, empty.
		assertEquals("<q><name>Ann</name><dept></dept></q>",
				build("application/xml", "<q><name>$plan.name$</name><dept>$plan.missing$</dept></q>").getBody());
		String form = "application/x-www-form-urlencoded";
		assertEquals("name=Ann&tenant=acme",
				build(form, "name=$plan.name$&dept=$plan.missing$&tenant=$application.tenant$").getBody());
		// A charset parameter still selects the form encoding, and repeated keys are kept.
		assertEquals("s=a&s=b", build(form + "; charset=UTF-8", "s=a&s=b&dept=$plan.missing$").getBody());
		assertEquals(Map.of("name", "Ann", "fixed", "1"),
				build(form, map("name", "$plan.name$", "dept", "$plan.missing$", "fixed", "1")).getBody());
	}

	@Test
	void xmlBodyValuesAreEscaped() throws Exception {
		assertEquals("<q><note>R&amp;D &lt;1&gt;</note></q>",
				build("application/xml", "<q><note>$plan.note$</note></q>").getBody());
	}
}
