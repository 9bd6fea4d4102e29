/*
 * Builds XML request bodies. Its value converter XML-escapes string values, writes '$' as a
 * numeric character reference, and registers the escaped form as sensitive when the raw form was.
 * Missing placeholders are cleared by deleting their $name$ tokens. A form-data map body is
 * rejected, and a default XML Content-Type is set when none is given.
 */
package connector.sdk.webservices.request;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

class XmlRequestBuilder extends BaseHttpRequestBuilder {

	private static final Class<XmlRequestBuilder> CLASS = XmlRequestBuilder.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	private static final String XML_CHARACTER_DOLLAR = "&#36;";

	public XmlRequestBuilder() {
		super();
		valueConverter = new ValueConverter(){
			@Override
			Object convert(Object value) {
				if(value instanceof String) {
					String escapedValue = StringEscapeUtils.escapeXml11(value.toString());
					// Handle $ sign for body
					if (escapedValue.contains("$")) {
						// Runs after escaping, so the reference itself is not escaped again; e.g.
						// "a<$b" becomes "a&lt;&#36;b".
						escapedValue = escapedValue.replace("$", XML_CHARACTER_DOLLAR);
					}
					LogContext logContext = LogContext.get();
					// The escaped text is what appears in the built body, so it is masked too
					// whenever the raw value was already registered as sensitive in the current
					// log context.
					if (!value.equals(escapedValue) && logContext.sensitive().contains(value)) {
						logContext.sensitive().add(escapedValue);
					}
					value = escapedValue;
				}
				return value;
			}
			@Override
			Object cleanupMissingPlaceholders(String value, Set<String> placeholdersToCleanup) {
				LoggingUtil.entering(CLASS, "cleanupMissingPlaceholders", value, placeholdersToCleanup);

				String valueForLogging = value;
				LOGGER.debug("Removing placeholders {0} with empty values in {1}.", ()->placeholdersToCleanup, ()->valueForLogging);
				// Each name is removed only as the exact token $name$; e.g. "<id>$id$</id>" with
				// {id} becomes "<id></id>", and the element itself stays.
				for (String key : placeholdersToCleanup) {
					value = value.replace("$" + key + "$", "");
				}
				String returnValueForLogging = value;
				LOGGER.debug(()-> "XML body after cleaning up placeholders with missing values: " + returnValueForLogging);
				LoggingUtil.exiting(CLASS, "cleanupMissingPlaceholders", new Object[]{value, placeholdersToCleanup}, value);

				return value;
			}
		};
	}

	@Override
	protected Object buildBody() {
		LoggingUtil.entering(CLASS, "buildBody", (Object[]) null);

		Object bodyObject = requestConfig.getBody();
		// Map bodies are refused with an exception. Any other value is cast to String, so a body
		// that is neither a map nor a string fails the cast.
		if(bodyObject instanceof Map){
			throw new WebServicesSdkException("Request body of type 'Form Data' not supported for XML based request.");
		}

		String rawBody = prepareRawBody((String)bodyObject);

		LoggingUtil.exiting(CLASS, "buildBody", null, rawBody);
		return rawBody;
	}

	@Override
	protected Map<String, String> buildHeaders() {
		// Fills Content-Type only when it is absent or empty, so a type set by the caller is kept.
		if (Util.isEmpty(requestConfig.getHeaders().get("Content-Type"))) {
			LOGGER.debug(() -> "Adding missing header: Content-Type=application/xml");
			requestConfig.getHeaders().put("Content-Type", "application/xml");
		}

		return super.buildHeaders();
	}

}
