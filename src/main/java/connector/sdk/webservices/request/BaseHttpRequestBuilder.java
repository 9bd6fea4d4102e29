/*
 * Builds an HttpRequestWrapper from an endpoint's request configuration by replacing $key$
 * placeholders in the URL, headers and body with values from application attributes, plan
 * attributes, the previous response or the paging processor. buildRequest first stores those
 * sources and the request config in instance fields, then calls buildUrl, buildHeaders and
 * buildBody in that order. Each of those reads the fields through determinePlaceholderValue, so
 * they depend on buildRequest having set them, and each call overwrites the state left by the
 * previous one. Subclasses install a ValueConverter, which formats substituted raw-body values and
 * removes placeholders left unresolved.
 */
package connector.sdk.webservices.request;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.client.HttpRequestWrapper;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;
import connector.sdk.webservices.paging.BasePagingProcessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base implementation for a HTTP request builder.
 *
 */
public abstract class BaseHttpRequestBuilder implements HttpRequestBuilder {

	private static final Class<BaseHttpRequestBuilder> CLASS = BaseHttpRequestBuilder.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	/**
	 * Message pattern with {0} and {1} slots; the JSON subclass logs it with the unresolved
	 * placeholder set and the body text.
	 */
	protected static final String MSG_REMOVING_PLACEHOLDER_NOT_FOUND = "Removing placeholders {0} with empty values in {1}.";
	protected static final String MSG_SKIPPING_INVALID_PLACEHOLDER = "Skipping invalid placeholder value: {0}";

	/**
	 * Set on every buildRequest call from the endpoint config; the URL, header and body builders
	 * all read it.
	 */
	protected RequestConfig requestConfig;

	/**
	 * Pager, used to calculate request offset and limit
	 */
	protected BasePagingProcessor pagingProcessor;

	/**
	 * Configuration information for third party application
	 */
	protected Map<String, Object> applicationAttributes;

	/**
	 * Attributes from plan configuration
	 */
	protected Map<String, Object> planAttributes;

	/**
	 * Last response from service if endpoint is previous in workflow
	 */
	protected Map<String, Object> previousResponse;

	/**
	 * Converts an object value to a object value according HTTP content type.
	 */
	protected ValueConverter valueConverter;

	/**
	 * Returns a wrapper carrying the resolved URL, headers and body plus the success codes and
	 * expected error codes and messages from the endpoint's response config.
	 */
	@Override
	public HttpRequestWrapper buildRequest(EndpointConfig endpointConfig, Map<String, Object> applicationAttributes,
			Map<String, Object> planAttributes, Map<String, Object> previousResponse, Partition partition)
			throws WebServicesSdkRequestException {
		// Only the key sets of the attribute maps are logged, so attribute values do not appear in
		// the entry trace.
		LoggingUtil.entering(CLASS, "buildRequest", new Object[]{endpointConfig,
				Util.isEmpty(applicationAttributes) ? null : applicationAttributes.keySet(),
				Util.isEmpty(planAttributes) ? null : planAttributes.keySet(),
				previousResponse});
		// These assignments must run before buildUrl, buildHeaders and buildBody, which resolve
		// placeholders from these fields.
		this.applicationAttributes = applicationAttributes;
		this.planAttributes = planAttributes;
		this.previousResponse = previousResponse;
		requestConfig = endpointConfig.getRequestConfig();
		pagingProcessor = endpointConfig.getPagingProcessor();
		String url;
		try {
			// URLEncoder's UnsupportedEncodingException is rethrown as the SDK's request
			// exception, so callers handle a single failure type.
			url = buildUrl();
		} catch (UnsupportedEncodingException e) {
			throw new WebServicesSdkRequestException("Exception while preparing endpoint URL.", e);
		}
		Map<String, String> headers = buildHeaders();
		Object body = buildBody();

        // create request...
		ResponseConfig responseConfig = endpointConfig.getResponseConfig();
		Set<String> successCodes = responseConfig.getSuccessCodes();
		// The configured HTTP method's name must match an HttpRequestWrapper.Type constant;
		// otherwise valueOf throws IllegalArgumentException. A null or empty success-code set is
		// passed as null rather than an empty array.
		HttpRequestWrapper httpRequestWrapper = new HttpRequestWrapper(
				HttpRequestWrapper.Type.valueOf(requestConfig.getHttpMethod().toString()), url, headers,
				body, Util.isEmpty(successCodes) ? null : successCodes.toArray(new String[0]),
				responseConfig.getPossibleHttpErrorCodes(),
				responseConfig.getPossibleHttpErrorMessages());
		LoggingUtil.exiting(CLASS, "buildRequest", new Object[]{endpointConfig,
				Util.isEmpty(applicationAttributes) ? null : applicationAttributes.keySet(),
				Util.isEmpty(planAttributes) ? null : planAttributes.keySet(),
				previousResponse}, httpRequestWrapper);
		return httpRequestWrapper;
	}

	/* *************
	 * URL handling:
	 ****************/
	/**
	 * Build request URL
	 * 
	 * @throws UnsupportedEncodingException
	 */
	protected String buildUrl() throws UnsupportedEncodingException {
		LoggingUtil.entering(CLASS, "buildUrl", null);
		// XML entities are decoded before placeholders are searched, so a configured "&amp;"
		// becomes a literal "&" query separator.
		String url = StringEscapeUtils.unescapeXml(requestConfig.getUrl().toString());
		Set<String> placeholderKeys = extractPlaceholderKeys(url);
		if (!Util.isEmpty(placeholderKeys)) {
			LOGGER.debug("Attempting to replace placeholders ''{0}'' in request URL...", ()->placeholderKeys);
			for (String placeholderKey : placeholderKeys) {
				Object value = determinePlaceholderValue(placeholderKey);
				// A null value leaves the $key$ text in the URL. Otherwise the value is
				// form-encoded, so a plan value "a b" for $plan.q$ becomes "a+b".
				if (null != value) {
					url = url.replace("$" + placeholderKey + "$", URLEncoder.encode(
							value.toString(), StandardCharsets.UTF_8.name()));
				}
			}
		}
		LoggingUtil.exiting(CLASS, "buildUrl", null, url);
		return url;
	}

	/* *************
	 * Headers handling:
	 ****************/

	protected Map<String, String> buildHeaders() {
		LoggingUtil.entering(CLASS, "buildHeaders", null);
		// This is the config's own map: the unescaping step below writes decoded values back into
		// it through setValue.
		Map<String, String> headersMap = requestConfig.getHeaders();
		LOGGER.debug("Building request headers using: {0}", ()->headersMap);
		Map<String, String> processedHeadersMap = new HashMap<String, String>();
		if (Util.isEmpty(headersMap)) {
			return processedHeadersMap;
		}

		headersMap.entrySet().stream().forEach(entry -> { entry.setValue( StringEscapeUtils.unescapeXml(entry.getValue())); });

		// Filtering before toMap removes null and empty values, which Collectors.toMap would
		// otherwise reject or pass on.
		Map<String, String> filteredHeadersMap = headersMap.entrySet().stream().filter(entry -> !Util.isEmpty(entry.getValue())).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

		Iterator<Map.Entry<String, String>> headerIterator = filteredHeadersMap.entrySet().iterator();
		while(headerIterator.hasNext()){
			Map.Entry<String, String> headerEntry = headerIterator.next();
			String headerValue = headerEntry.getValue();
			// Only values containing "$" go through substitution; all other headers are copied
			// unchanged.
			if (headerValue.contains("$")) {
				//Get the value of placeholder from plan/application attribute
				Object tokenValue = null;
				Set<String> placeholderKeys = extractPlaceholderKeys(headerValue);
				if (!Util.isEmpty(placeholderKeys)) {
					LOGGER.debug("Attempting to replace placeholders ''{0}'' in request header...", ()->placeholderKeys);
					// For Authorization, a single placeholder is resolved, taken first in the
					// set's iteration order. If the trimmed header has no space, the resolved
					// value becomes the whole header.
					if ("Authorization".equals(headerEntry.getKey())) {
						headerValue = headerEntry.getValue().trim();
							String placeholder = placeholderKeys.iterator().next();
							tokenValue =  determinePlaceholderValue(placeholder);
							// For "Bearer $application.accesstoken$" and a value of "Bearer abc",
							// the split yields two parts and "abc" is substituted, giving "Bearer
							// abc". A value of "abc" gives the same result.
							if(tokenValue != null && headerValue.contains(" ")) {//Separate the value for Bearer or OAuth
								String[] internalSplit = tokenValue.toString().split(" ");
								String replaceWith = internalSplit.length == 2 ? internalSplit[1]: internalSplit[0];
								tokenValue = headerValue.replace("$"+placeholder+"$", replaceWith);
							}

					} else {
						// For other headers every placeholder is replaced, missing ones with "",
						// and then runs of whitespace collapse. For example, "$plan.a$ $plan.b$"
						// with b missing becomes "x " and then "x".
						tokenValue = headerValue;
						for (String placeholder : placeholderKeys) {
							Object determinedValue = determinePlaceholderValue(placeholder);
							if (isObjectNotNullorEmptyString(determinedValue)) {
								tokenValue = tokenValue.toString().replace("$" + placeholder + "$", determinedValue.toString());
							} else {
								tokenValue = tokenValue.toString().replace("$" + placeholder + "$", "");
							}
						}
						tokenValue = tokenValue.toString().replaceAll("\\s+", " ").trim();
					}
				}

				// The cast holds because every resolved value here is a String. When the value
				// contains "$" but no complete placeholder, tokenValue stays null, the header maps
				// to "" and the filter below drops it.
				processedHeadersMap.put(headerEntry.getKey(), !Util.isEmpty((String) tokenValue) ? tokenValue.toString() : "");
			} else {
				processedHeadersMap.put(headerEntry.getKey(), headerEntry.getValue());
			}
		}

		//Drop headers with empty values
		processedHeadersMap = processedHeadersMap.entrySet().stream().filter(entry -> (null!=entry.getValue() && (!entry.getValue().isEmpty()))).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		LoggingUtil.exiting(CLASS, "buildHeaders", null, processedHeadersMap);
		return processedHeadersMap;
	}

	/* *******************************
	 * Body handling:
	 *********************************/
	
	/**
	 * Build request body
	 */
	protected Object buildBody() {
		LoggingUtil.entering(CLASS, "buildBody", null);
		// The configured body is either a Map (form data) or a String (raw). Any other type fails
		// the String cast, and an empty map yields a null body.
		Object body = requestConfig.getBody();
		Object processedBody = null;
		if (null != body) {
			if (body instanceof Map<?, ?>) {
				if (!Util.isEmpty((Map<?, ?>) body)) {
					LOGGER.debug("Preparing request body of type form data...");
					@SuppressWarnings("unchecked")
					Map<String, Object> formData = (Map<String, Object>) body;
					processedBody = prepareFormData(formData);
				}
			} else {
				LOGGER.debug("Preparing request body of type raw...");
				processedBody = prepareRawBody((String) body);
			}
		}
		LoggingUtil.exiting(CLASS, "buildBody", null, processedBody);
		return processedBody;
	}

	/**
	 * Prepares form data body from given map
	 * 
	 * @param unprocessedFormData
	 * 
	 * @return Processed form data map with body parameter values
	 */
	private Map<String, Object> prepareFormData(final Map<String, Object> unprocessedFormData) {
		// Returns null for empty input. Otherwise each value is resolved, and entries whose final
		// value is exactly "" are removed.
		LoggingUtil.entering(CLASS, "prepareFormData", new Object[]{unprocessedFormData});
		Map<String, Object> attributeMap = null;

		if (!Util.isEmpty(unprocessedFormData)) {
			attributeMap = new HashMap<String, Object>(unprocessedFormData.size());
			Iterator<Map.Entry<String, Object>> formDataEntryIterator = unprocessedFormData.entrySet().iterator();
			
			while (formDataEntryIterator.hasNext()) {
				Map.Entry<String, Object> entry = formDataEntryIterator.next();
				Object entryValue = entry.getValue();
				// Null or blank values are stored as "" so that the final filter removes them.
				if (!isObjectNotNullorEmptyString(entryValue)) {
					LOGGER.debug("Value is 'null' for body parameter: {0}", ()->entry.getKey());
					attributeMap.put(entry.getKey(), "");
					continue;
				}
				
				Set<String> placeholders = extractPlaceholderKeys(entryValue.toString());
				if (placeholders.isEmpty()) {
					LOGGER.debug("No placeholder to evaluate for body parameter: {0}", ()->entry.getKey());
					// Values without placeholders keep their original object type; resolved values
					// become Strings.
					attributeMap.put(entry.getKey(), entryValue);
					continue;
				}

				String resolvedValue = entryValue.toString();
				for (String placeholder : placeholders) {
					LOGGER.debug("Attempting to resolve placeholder: {0}", ()->placeholder);
					Object value = determinePlaceholderValue(placeholder);
					// A missing value becomes "", so "$plan.a$" alone resolves to "" and is
					// dropped, while "id=$plan.a$" resolves to "id=" and is kept.
					if (!isObjectNotNullorEmptyString(value)) {
						LOGGER.debug("Value is 'null' for palceholder: {0}", ()->placeholder);
						value = "";
					}

					// An access token such as "Bearer xyz" is reduced to "xyz", but only when it
					// splits into exactly two space-separated parts.
					if (placeholder.contains("application.accesstoken") && !Util.isEmpty(value.toString())) {
						final String[] split = ((String) value).split(" ");
						if (split.length == 2) {
							value = split[1];
						}
					}
					resolvedValue = resolvedValue.replace("$" + placeholder + "$", value.toString());
				}

				LOGGER.debug("Placeholder ''{0}'' value resovled.", ()->placeholders);
				attributeMap.put(entry.getKey(), resolvedValue);
			}

			// remove attributes with empty values
			Map<String, Object> attributeMapToLog = attributeMap;
			LoggingUtil.debug(BaseHttpRequestBuilder.CLASS, "Attempting to remove empty values from: {0}", attributeMapToLog);
			// Null values were replaced by "" earlier, so toMap does not receive a null value
			// here.
			attributeMap = attributeMap.entrySet().stream().filter(e -> !"".equals(e.getValue()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}

		LoggingUtil.exiting(CLASS, "prepareFormData", new Object[]{unprocessedFormData}, attributeMap);
		return attributeMap;
	}

	/**
	 * Replaces the placeholders in a raw body string
	 * 
	 * @param rawBody raw body string
	 * 
	 * @return Body with resolved placeholders
	 */
	protected String prepareRawBody(String rawBody) {
		LoggingUtil.entering(CLASS, "prepareRawBody", new Object[]{rawBody});
		// Null or empty input is returned unchanged.
		if (Util.isNotNullOrEmpty(rawBody)) {
			String rawBodyForLogging = rawBody;
			LOGGER.debug("Attempting to extract placeholders from {0}", ()->rawBodyForLogging);
			Set<String> placeholders = extractPlaceholderKeys(rawBody);
			if (!Util.isEmpty(placeholders)) {
				LOGGER.debug("Placeholders extracted are: {0}", ()->placeholders);
				Iterator<String> placeholderIterator = placeholders.iterator();
				while (placeholderIterator.hasNext()) {
					String placeholder = placeholderIterator.next();
					Object value = determinePlaceholderValue(placeholder);
					// Unresolved placeholders stay in both the body text and the set, so the
					// cleanup step below can handle them.
					if (!isObjectNotNullorEmptyString(value)) {
						LOGGER.debug("Value for placeholder ''{0}'' is empty. Skipping...", ()->placeholder);
						continue;
					}
					Object valueForLogging = value;
					LOGGER.debug("Value for placeholder ''{0}'' is ''{1}''.", ()->placeholder, ()->valueForLogging);

					// The access token gets the same two-part split as in form data and skips the
					// converter; other values are formatted by the subclass converter, which in
					// the JSON builder returns Strings unchanged.
					if (placeholder.contains("application.accesstoken") && !Util.isEmpty((String) value)) {
						String[] split = ((String) value).split(" ");
						if (split.length == 2) {
							value = split[1];
						}
					}else if (isObjectNotNullorEmptyString(value)) {
						value = valueConverter.convert(value);
					}
					Object valueReplacedForLogging = value;
					LOGGER.debug("Replacing placeholder ''{0}'' with value ''{1}''.", ()->placeholder, ()->valueReplacedForLogging);
					rawBody = rawBody.replace("$" + placeholder + "$", value.toString());
					// Removing resolved keys leaves the set holding only the placeholders whose
					// values were blank or missing.
					placeholderIterator.remove();
				}

				// Without a converter, unresolved $key$ tokens stay in the body text.
				if (!placeholders.isEmpty() && null != valueConverter) {
					LOGGER.debug("Attempting to cleanup missing placeholders: {0}...", ()->placeholders);
					rawBody = (String) valueConverter.cleanupMissingPlaceholders(rawBody, placeholders);
				}
			}
		}
		LoggingUtil.exiting(CLASS, "prepareRawBody", new Object[]{rawBody}, rawBody);
		return rawBody;
	}

	/**
	 * Extract all unique placeholders in a string input
	 * 
	 * @param value string input
	 * 
	 * @return Set of extracted unique placeholder keys
	 */
	static protected Set<String> extractPlaceholderKeys(final String value) {
		LoggingUtil.entering(CLASS, "extractPlaceholderKeys", new Object[]{value});
		Set<String> placeholderKeys = new HashSet<String>();
		// Matches are non-overlapping "$...$" spans made only of the listed characters, and every
		// "$" is stripped from a match to form the key. A lone earlier "$" pairs with the next
		// one: "$5 off $plan.x$" yields the key "5 off " and no key "plan.x". Duplicates collapse
		// in the set.
		Matcher matcher = Pattern.compile("\\$[a-zA-Z0-9\\.\\_\\s\\/@\\(\\)\\[\\]<>=\\:\'\\*|-]*\\$").matcher(value);
		while (matcher.find()) {
			final String placeholder = matcher.group().replace("$", "");
			LOGGER.debug(()->"Placeholder found: " + placeholder);
			placeholderKeys.add(placeholder);
		}
		LoggingUtil.exiting(CLASS, "extractPlaceholderKeys", new Object[]{value}, placeholderKeys);
		return placeholderKeys;
	}

	/**
	 * Determine the dynamic value for a placeholder
	 * 
	 * @param placeholderKey
	 *            $application.xyz$ $plan.xyz$
	 * 
	 * @return Dynamic value of given placeholder's key
	 */
	protected Object determinePlaceholderValue(String placeholderKey) {
		LoggingUtil.entering(CLASS, "determinePlaceholderValue", new Object[]{placeholderKey});
		String attributeName = null;
		// "plan.file.04.csv" splits into four tokens, and the loop rejoins everything after the
		// first token into "file.04.csv". A key without a dot, such as "offset", leaves
		// attributeName null.
		String[] tokens = placeholderKey.split("\\.");
		if (tokens.length == 0) {
			LOGGER.debug(MSG_SKIPPING_INVALID_PLACEHOLDER, ()->placeholderKey);
		} else if (tokens.length != 2) { // need to do this when the name of the
												// attribute has '.' character
												// for e.g. attribute_name_fileName.04122018.csv
			int i = 0;
			for (String strToken : tokens) {
				if (i > 0) {
					if (i == 1) {
						attributeName = strToken;
					} else {
						attributeName += "." + strToken;
					}
				}
				i++;
			}
		} else {
			attributeName = tokens[1];
		}

		Object newValue = null;
		String lowerCaseValue= placeholderKey.toLowerCase();
		// The prefix test ignores case, but the attribute name keeps its case. Application lookups
		// go through objectToString, which turns a missing attribute into "" rather than null.
		if (lowerCaseValue.startsWith("application.")) {
			newValue = objectToString(applicationAttributes.get(attributeName));
		} else {
			if (lowerCaseValue.startsWith("response.")) {
				// The result is null when there is no previous response, which leaves the
				// placeholder text in the URL.
				newValue = Util.isEmpty(previousResponse) ? null : objectToString(previousResponse.get(attributeName));
			} else if ("offset".equalsIgnoreCase(lowerCaseValue) || "limit".equalsIgnoreCase(lowerCaseValue)) {
				if (null != pagingProcessor) {
					Object val = pagingProcessor.getVariableMap().get(lowerCaseValue);
					if (null != val) {
						newValue = objectToString(val);
					} else {
						newValue = "offset".equalsIgnoreCase(lowerCaseValue) ?
								String.valueOf(pagingProcessor.getInitialPageOffset()):
								String.valueOf(pagingProcessor.getPageSize());
					}
				} else {
					newValue = String.valueOf(0);
				}
			} else {
				// Any other key, with or without a "plan." prefix, is looked up in the plan
				// attributes by the text after the first dot. The result is null when the plan map
				// is empty.
				if (!Util.isEmpty(planAttributes)) {
					newValue = objectToString(planAttributes.get(attributeName));
				}
			}
		}

		LoggingUtil.exiting(CLASS, "determinePlaceholderValue", new Object[]{placeholderKey}, newValue);
		return newValue;
	}

	/**
	 * Convert an object to string.
	 * 
	 * @param object
	 * 
	 * @return String representation of given object
	 */
	protected String objectToString(Object object) {
		// Null becomes "", lists and maps become JSON, and Boolean, Integer, Float and Long have
		// their own conversions; all other types go through Util.otos.
		LoggingUtil.entering(CLASS, "objectToString", new Object[]{object});
		String strValue = "";
		if (null != object) {
			if (object instanceof Boolean) {
				strValue = String.valueOf(object);
			} else if (object instanceof Integer) {
				strValue = Util.itoa((Integer) object);
			} else if (object instanceof Float) {
				strValue = Util.ftoa((Float) object);
			} else if (object instanceof Long) {
				strValue = Util.ltoa((Long) object);
			} else if (object instanceof List<?> || object instanceof Map<?, ?>) {
				strValue = JsonUtil.toJson(object);
			} else {
				strValue = Util.otos(object);
			}
		}
		LoggingUtil.exiting(CLASS, "objectToString", new Object[]{object}, strValue);
		return strValue;
	}

	/**
	 * Works through toString(), so whitespace-only strings, and any object whose text is blank,
	 * count as empty.
	 */
	protected static boolean isObjectNotNullorEmptyString(Object tokenValue) {
		return (null != tokenValue && !tokenValue.toString().trim().isEmpty());
	}

	/**
	 * Responsible for converting a value to a specific representation, according
	 * to request message content type.
	 *
	 */
	abstract protected class ValueConverter {

		/**
		 * Convert an object to an specific representation
		 * 
		 * @param value
		 *            Object to be converted
		 * 
		 * @return Expected representation of value parameter, according to request
		 *         message content type.
		 */
		abstract Object convert(Object value);

		/**
		 * Remove all placeholders from a payload expression, according to request
		 * message content type (json, csv and etc). If a placeholder is set in
		 * payload representation whose correlated value is empty and you want to
		 * keep sending that payload, you need to remove that placeholder from
		 * payload expression before sending it to third party application,
		 * otherwise third party application will receive payload with that
		 * placeholder instead of an empty value.
		 * 
		 * @param value
		 *            payload
		 * @param placeholdersToCleanup
		 *            placeholders to be removed from payload
		 * 
		 * @return A payload representation with all placeholdersToCleanup removed
		 */
		abstract Object cleanupMissingPlaceholders(String value,
				Set<String> placeholdersToCleanup);
	}
}
