package connector.sdk.webservices.paging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connector.common.http.client.HttpResponseWrapper;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PagingExpressionEvaluatorTest {

	private final DefaultPagingExpressionEvaluator evaluator;

	PagingExpressionEvaluatorTest() {
		// The tests read $limit$ as this page size of 10 and $offset$ as starting from 0.
		EndpointConfig endpoint = new EndpointConfigBuilder("e", "Test").url("http://127.0.0.1/x").rootPath("$.items")
				.pageSize(10).build();
		// The fields count 5, name "abc" and more true feed the expressions below, and the empty
		// items array at the root path makes $NO_RECORDS$ TRUE and $RECORDS_COUNT$ 0.
		endpoint.setRawResponse(new HttpResponseWrapper(200,
				"{\"count\":5,\"name\":\"abc\",\"more\":true,\"items\":[]}", Map.of()));
		evaluator = new DefaultPagingExpressionEvaluator(new WebServicesJsonVariableResolver(endpoint));
	}

	/** Evaluates each expression, given in turn with the value it must yield. */
	private void assertValues(Object... expressionsAndValues) {
		// The arguments must come in expression and value pairs, or the last index read overruns
		// the array.
		for (int i = 0; i < expressionsAndValues.length; i += 2) {
			String expression = (String) expressionsAndValues[i];
			assertEquals(expressionsAndValues[i + 1], evaluator.evaluate(expression).getValue(), expression);
		}
	}

	@Test
	void arithmeticFollowsPrecedenceAndBrackets() {
		// "10 - 4 - 3" giving 3 and "20 / 2 / 5" giving 2 show left-to-right grouping, and 5 * (10
		// - 8) gives 10, while + on text joins it.
		assertValues("3 + 4 * 2", 11, "2 * 3 + 4", 10, "(3 + 4) * 2", 14, "10 - 4 - 3", 3, "20 / 2 / 5", 2,
				"$response.count$ * ($limit$ - 8)", 10, "$response.name$ + def", "abcdef");
		// An assignment returns its target key with the right side's value, here 0 + 10.
		PagingExpressionEvaluator.EvaluationResult assignment = evaluator.evaluate("$offset$ = $offset$ + $limit$");
		assertEquals("$offset$", assignment.getVariableKey());
		assertEquals(10, assignment.getValue());
	}

	@Test
	void comparisonsAndLogicalOperators() {
		// Unquoted text such as abc compares as a string, and a quoted " TRUE" is expected to read
		// as true.
		assertValues("$response.count$ > 4", true, "$response.count$ >= 6", false, "$response.count$ < 6", true,
				"$response.count$ <= 4", false, "$response.name$ == abc", true, "$response.name$ != abc", false,
				"$response.more$ == TRUE", true, "$NO_RECORDS$ == TRUE", true, "$RECORDS_COUNT$ == 0", true,
				"($response.count$ > 4) && ($response.more$ == TRUE)", true,
				"($response.count$ > 9) && ($response.more$ == TRUE)", false,
				"($response.count$ > 9) || ($response.name$ == abc)", true, "TRUE || FALSE", true,
				"($response.name$ == \"abc\") && ($response.more$ == TRUE)", true, "\" TRUE\"", true);
	}

	@Test
	void comparisonsWithNull() {
		// A missing path equals NULL, and ordering it against a number gives false rather than an
		// error.
		assertValues("$response.missing$ == NULL", true, "$response.name$ == NULL", false,
				"$response.missing$ != NULL", false, "NULL == NULL", true, "$response.missing$ > 1", false);
	}

	@Test
	void comparisonsBindLooserThanArithmeticAndTighterThanLogicalOperators() {
		assertValues("$response.count$ + 1 > 5", true, "$response.count$ > 4 && $response.more$ == TRUE", true);
	}

	/** Runs the paging steps once on an endpoint with the given Content-Type, request body and last response. */
	private static EndpointConfig page(String contentType, String body, String response, String... steps) {
		// A HashMap rather than Map.of, which rejects changes, since the steps assign X-Cursor.
		EndpointConfig endpoint = new EndpointConfigBuilder("p", "Test").url("http://127.0.0.1/x").body(body)
				.headers(new HashMap<>(Map.of("Content-Type", contentType, "X-Cursor", "a")))
				.paginationSteps(List.of(steps)).build();
		endpoint.setRawResponse(new HttpResponseWrapper(200, response, Map.of()));
		endpoint.getPagingProcessor().process();
		return endpoint;
	}

	@Test
	void pagingStepsOnTheLastPage() {
		EndpointConfig json = page("application/json", null, "{\"items\":[]}",
				"$requestHeaders.X-Cursor$ = $response.next$", "TERMINATE_IF $response.next$ == NULL");
		// With no next in the response the cursor header is cleared and the TERMINATE_IF condition
		// holds.
		assertTrue(json.getPagingProcessor().isTerminate());
		assertNull(json.getRequestConfig().getHeaders().get("X-Cursor"));

		// REMOVE of the absent element size passes, while the page attribute is stripped and token
		// is emptied by $cursor$.
		EndpointConfig xml = page("application/xml", "<q page=\"1\"><token>a</token></q>", "<r/>", "REMOVE $request.q.size$",
				"REMOVE $request.q.@page$", "$request.q.token$ = $cursor$", "TERMINATE_IF $RECORDS_COUNT$ < 2");
		assertTrue(xml.getPagingProcessor().isTerminate());
		assertTrue(xml.getRequestConfig().getBody().toString().endsWith("<q><token/></q>"));
		// Assigning to an element that the body lacks throws, unlike REMOVE.
		assertThrows(WebServicesSdkException.class, () -> page("application/xml", "<q/>", "<r/>", "$request.q.size$ = 2"));
	}
}
