/*
 * Shared constants for paging: defaults for the first offset and the page size, keyword names, and
 * the operator spellings that the expression evaluator matches token by token.
 */
package connector.sdk.webservices.paging;

import java.util.Arrays;
import java.util.List;

/**
 * Common constants for WebServices Paging
 */
public class PagingConstants {

	public enum PaginatorType {
		JSON, XML
	}

	/**
	 * Used by BasePagingProcessor and its builder when no valid offset or size is given.
	 */
	public static final int DEFAULT_PAGE_INITIAL_OFFSET = 0;
	public static final int DEFAULT_PAGE_SIZE = 50;
	// Paging process keywords
	public static final String KEYWORD_APPLICATION = "application";
	public static final String KEYWORD_BASE_URL = "baseUrl";
	public static final String KEYWORD_ENDPOINT = "endpoint";
	public static final String KEYWORD_ENDPOINT_URL = "url";
	public static final String KEYWORD_REQUEST_BODY = "request";
	public static final String KEYWORD_REQUEST_HEADERS = "requestHeaders";
	public static final String KEYWORD_RESPONSE_BODY = "response";
	public static final String KEYWORD_RESPONSE_HEADERS = "responseHeaders";

	public static final String KEYWORD_TERMINATE = "TERMINATE_IF";
	public static final String KEYWORD_REMOVE = "REMOVE";
	public static final String KEYWORD_NO_RECORDS = "NO_RECORDS";
	public static final String KEYWORD_RECORDS_COUNT = "RECORDS_COUNT";
	public static final String KEYWORD_PAGE_OFFSET = "offset";
	public static final String KEYWORD_PAGE_LIMIT = "limit";

	// Paging process operators
	public static final String OPERATOR_NOT = "!";
	/**
	 * Single characters here are also the first halves of the two-character operators below. The
	 * evaluator builds those by appending a trailing = or by repeating & or |.
	 */
	public static final String OPERATOR_ASSIGNMENT = "=";
	public static final String OPERATOR_PLUS = "+";
	public static final String OPERATOR_MINUS = "-";
	public static final String OPERATOR_MULTIPLY = "*";
	public static final String OPERATOR_DIVIDE = "/";
	public static final String OPERATOR_BRACKET_OPEN = "(";
	public static final String OPERATOR_BRACKET_CLOSE = ")";
	public static final String OPERATOR_GREATER_THAN = ">";
	public static final String OPERATOR_LESS_THAN = "<";
	public static final String OPERATOR_GREATER_THAN_EQUAL = ">=";
	public static final String OPERATOR_LESS_THAN_EQUAL = "<=";
	public static final String OPERATOR_NOT_EQUALS = "!=";
	public static final String OPERATOR_EQUALS = "==";
	public static final String OPERATOR_LOGICAL_OR = "||";
	public static final String OPERATOR_LOGICAL_AND = "&&";

	/**
	 * Operators for which applyOperator tries to turn string values into integers before applying
	 * them. Equality and logical operators are left out, so their operands stay as resolved.
	 */
	public static final List<String> NUMERIC_OP_LIST = Arrays.asList(new String[] { OPERATOR_PLUS, OPERATOR_MINUS,
			OPERATOR_MULTIPLY, OPERATOR_DIVIDE, OPERATOR_GREATER_THAN, OPERATOR_LESS_THAN, OPERATOR_GREATER_THAN_EQUAL,
			OPERATOR_LESS_THAN_EQUAL });

	/**
	 * Backslash-escaped so that regex-based APIs such as String.split match a literal dot.
	 */
	public static final String SEPERATOR_DOT = "\\.";

}
