package connector.sdk.webservices.codegen.input.impl;

import connector.common.LoggingUtil;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.codegen.input.EndpointConfigBuilderInputParser;
import connector.sdk.webservices.exception.WebServicesSdkInputParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for reading given cURL command and converting it to
 * EndpointConfigBuilder
 */
public class CurlCommandEndpointInputParser implements
		EndpointConfigBuilderInputParser<String> {

	private static final Class<CurlCommandEndpointInputParser> CLASS = CurlCommandEndpointInputParser.class;

	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	// Define Supported cURL options with values
	private static final String OPTION_HTTP_METHOD = "-X";
	private static final String OPTION_HTTP_METHOD_VERBOSE = "--request";

	private static final String OPTION_FORM_DATA = "-F";
	private static final String OPTION_FORM_DATA_VERBOSE = "--form";

	private static final String OPTION_RAW_BODY = "-d";
	private static final String OPTION_RAW_BODY_VERBOSE = "--data-raw";

	private static final String OPTION_HEADER = "-H";
	private static final String OPTION_HEADER_VERBOSE = "--header";

	// Matches a supported cURL option (eg; -H, --header, -X, etc.) surrounded
	// by whitespace; group 1 captures the option itself
	private static final String CURL_COMMAND_PARAM_REGEX = "\\s(-[HXFd]|--header|--request|--form|--data-raw)\\s";

	@Override
	public EndpointConfigBuilder parse(String curlCommand, String uniqueName, String operationType)
			throws WebServicesSdkInputParseException {
		// Make sure we have valid cURL command
		curlCommand = (null != curlCommand && !curlCommand.trim().isEmpty()) ? curlCommand
				.trim() : null;
		// Null, empty or whitespace-only input ends here with a NullPointerException, not a parse
		// exception.
		Objects.requireNonNull(curlCommand, "cURL command is required.");

		// Extract url from curl command. Always keep case sensitivity
		// (http/https).
		int urlStartIndex = curlCommand.contains("https://") ? curlCommand
				.indexOf("https://") : curlCommand.indexOf("http://");

		if (urlStartIndex == -1) {
			throw new WebServicesSdkInputParseException(
					"cURL command is missing url.");
		}

		String commandToLog = curlCommand;
		// Copy needed because curlCommand is reassigned above, so the lambda cannot capture it.
		LOGGER.debug(() -> "Processing cURL command: " +commandToLog);

		// Search for a quote or whitespace, post this index
		Matcher urlEndMatcher = Pattern.compile("['\"\\s]").matcher(curlCommand);
		int urlEndIndex = urlEndMatcher.find(urlStartIndex) ? urlEndMatcher.start() : -1;
		String url = urlEndIndex > 0 ? curlCommand.substring(urlStartIndex,
				urlEndIndex) : curlCommand.substring(urlStartIndex);

		// DEFAULTS (GET, or POST for a body, unless a method option is given)
		String httpMethod = null;
		Map<String, String> headers = new HashMap<String, String>();
		String rawBody = null;
		Map<String, String> formData = new HashMap<String, String>();

		// 0 means no body, 1 raw body, 2 form data; this picks the default method and which body
		// is passed on.
		int bodyTypeFound = 0; // 1=rawData, 2=formData

		// Starting to parse the cURL command options
		Matcher matcher = Pattern.compile(CURL_COMMAND_PARAM_REGEX).matcher(
				curlCommand);

		// Collect all matching group indexes and its starting position
		Map<Integer, Integer> groupIndexAndStartPositionMap = new HashMap<>();
		// First pass numbers each option match from 1 and keeps its start, so a value can end
		// where the next option begins.
		int index = 0;
		while (matcher.find()) {
			index = index + 1;
			final int start = matcher.start();
			groupIndexAndStartPositionMap.put(index, start);
		}
		// Reset so the second pass sees the same matches in the same order as the numbered map.
		matcher.reset();

		index = 0;

		// Look over each match
		while (matcher.find()) {
			// curl command option is the trimmed entire match
			index = index + 1;
			final String group = matcher.group().trim();

			// get end index of the group
			final int end = matcher.end();
			
			LOGGER.trace(() -> "cURL matcher group: " +group+", End index: "+end);

			// process group
			if (OPTION_HEADER.equals(group)
					|| OPTION_HEADER_VERBOSE.equals(group)
					|| OPTION_RAW_BODY.equals(group)
					|| OPTION_RAW_BODY_VERBOSE.equals(group)
					|| OPTION_FORM_DATA.equals(group)
					|| OPTION_FORM_DATA_VERBOSE.equals(group)) {
				// process header
				// process body

				// Next char after option specifier (-d, --data-raw, -H, etc.) must be
				// ' or "
				if (curlCommand.charAt(end) == '\"'
						|| curlCommand.charAt(end) == '\'') {

					int nextEnd = 0;
					String valueString = null;

					// With a later option, the value ends at the last opening-quote character
					// before it, e.g. "-H 'Accept: a' -X GET" gives "Accept: a".
					if (groupIndexAndStartPositionMap.get(index + 1) != null) {
						// get next end
						nextEnd = groupIndexAndStartPositionMap.get(index + 1);
						valueString = curlCommand.substring(end + 1, nextEnd);
						// get index of matching ' or " from this string
						int lastIndex = valueString.lastIndexOf(curlCommand
								.charAt(end));
						// No closing quote before the next option keeps the whole stretch.
						if (lastIndex == -1) {
							lastIndex = valueString.length();
						}
						// substring again with lastIndex, excluding the closing quote
						valueString = valueString.substring(0, lastIndex);
					} else {
						// end at the last matching ' or ", excluding the text after it
						nextEnd = curlCommand.lastIndexOf(curlCommand.charAt(end));
						// For the last option, the value ends at the last matching quote in the
						// command, or runs to the end if none follows.
						valueString = curlCommand.substring(end + 1, nextEnd > end ? nextEnd : curlCommand.length());
					}

					// Splits at the first colon, so "Host: a:8080" gives key Host and value
					// a:8080; a repeated header name replaces the earlier value.
					if (OPTION_HEADER.equals(group)
							|| OPTION_HEADER_VERBOSE.equals(group)) {
						// Process Header
						int splitIndex = valueString.indexOf(":");
						if (splitIndex < 0) {
							throw new WebServicesSdkInputParseException(
									"Malformed header encountered: "
											+ valueString);
						}
						String headerKey = valueString.substring(0, splitIndex)
								.trim();
						String headerValue = valueString.substring(
								splitIndex + 1).trim();
						LOGGER.debug(() -> "cURL request header: " +headerKey);
						headers.put(headerKey, headerValue);
					} else if (OPTION_RAW_BODY.equals(group)
							|| OPTION_RAW_BODY_VERBOSE.equals(group)) {

						// Process raw body

						if (bodyTypeFound == 2) {
							// A raw body excludes form data and may appear only once, while -F may
							// repeat.
							throw new WebServicesSdkInputParseException(
									"Form data already configured. Unable to process raw body.");
						} else if (bodyTypeFound == 1) {
							throw new WebServicesSdkInputParseException(
									"Duplicate '-d' option encountered.");
						}
						// Log
						String logValueString = valueString;
						LOGGER.debug(() -> "cURL request body: " +logValueString);
						rawBody = valueString;
						bodyTypeFound = 1;
					} else if (OPTION_FORM_DATA.equals(group)
							|| OPTION_FORM_DATA_VERBOSE.equals(group)) {

						// Process Form Data

						if (bodyTypeFound == 1) {
							throw new WebServicesSdkInputParseException(
									"Raw body already configured. Unable to process form data.");
						}

						// Splits at the first '=', so the value may contain '='; a repeated key
						// replaces the earlier value.
						int splitIndex = valueString.indexOf("=");
						if (splitIndex < 0) {
							throw new WebServicesSdkInputParseException(
									"Malformed form data encountered: "
											+ valueString);
						}
						String formDataKey = valueString
								.substring(0, splitIndex).trim();
						String formDataValue = valueString.substring(
								splitIndex + 1).trim();
						LOGGER.debug(() -> "cURL form data key: " +formDataKey);
						formData.put(formDataKey, formDataValue);
						bodyTypeFound = 2;
					}
				} else {
					// An option must be followed by a quoted value; "-d @file" or unquoted headers
					// are rejected.
					throw new WebServicesSdkInputParseException(
							"Invalid sequence after: " + group);
				}

			} else if (OPTION_HTTP_METHOD.equals(group)
					|| OPTION_HTTP_METHOD_VERBOSE.equals(group)) {

				// process http method
				Pattern patternOp = Pattern.compile(
						"(GET|POST|PUT|PATCH|DELETE|HEAD)");
				// The text after the option is upper-cased, so "-X post" gives POST; the first
				// listed name found there is used, and a later -X replaces it.
				Matcher matcherOp = patternOp.matcher(curlCommand.substring(
						end).toUpperCase());

				if (matcherOp.find()) {
					httpMethod = matcherOp.group();
					String httpMethodToLog = httpMethod;
					LOGGER.debug(() -> "cURL HTTP method: " +httpMethodToLog);
				} else {
					throw new WebServicesSdkInputParseException(
							"Supported HTTP method are: GET, POST, PUT, PATCH, DELETE, HEAD");
				}
			}
		}

		// Without -X, the method is GET with no body and POST with either body; the form map,
		// possibly empty, is passed unless a raw body was found.
		EndpointConfigBuilder epBuilder = new EndpointConfigBuilder(uniqueName, operationType)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.valueOf(null != httpMethod ? httpMethod
						: bodyTypeFound == 0 ? "GET" : "POST")).url(url)
				.headers(headers)
				.body(bodyTypeFound == 1 ? rawBody : formData);
		return epBuilder;
	}
}
