/*
 * Resolves paging variable strings such as "$response.paging.next$" to values. resolveInternal
 * removes "$", splits the rest on "." and branches on the first lexeme. "response" runs an XPath
 * over the raw response text and "responseHeaders" reads the raw headers. "application.baseUrl"
 * and "endpoint.url" read the endpoint config, and the request-side prefixes resolve to null.
 * NO_RECORDS and RECORDS_COUNT count the nodes at the configured root path. Any other lexeme is
 * looked up in the paging processor's variable map.
 */
package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebServicesXmlVariableResolver extends VariableResolver {

	private static final Class<WebServicesXmlVariableResolver> CLASS = WebServicesXmlVariableResolver.class;

	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	/**
	 * XPath "/" selects only the document node.
	 */
	private static final String DEFAULT_ROOT_PATH = "/";

	public WebServicesXmlVariableResolver(EndpointConfig endpointConfig) {
		super(endpointConfig);
	}

	@Override
	protected Object resolveInternal(String oprString) {

		LoggingUtil.entering(CLASS, "resolveInternal", oprString);

		String oprStringForLogging = oprString;

		LOGGER.debug("resolveInternal: Attempting to resolve: {0}", () -> oprStringForLogging);

		// remove the placeholder
		oprString = oprString.replace("$", "");

		String oprReplacedForLogging = oprString;

		LOGGER.debug("resolveInternal: After removing placeholder delimiter: {0}", () -> oprReplacedForLogging);

		Object value = null;

		// the delimiter '.' must be escaped in the regex
		String lexemeSplit[] = oprString.split("\\.");

		LOGGER.debug("resolveInternal: Lexeme split over '.' length: {0}", () -> lexemeSplit.length);

		if (lexemeSplit.length > 0) {

			// Prefix matching is case-sensitive, so "Response.x" falls through to the variable map
			// lookup.
			if ("response".equals(lexemeSplit[0])) {
				// if the opr is response message

				// get response from config
				String response = endpointConfig.getRawResponse().getResponse();

				LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
						() -> oprReplacedForLogging,
						() -> response);

				// pass to helper method
				value = extractFromResponseBody(response, lexemeSplit);

			} else if ("responseHeaders".equals(lexemeSplit[0])) {

				Map<String, String> responseHeaders = endpointConfig.getRawResponse().getHeaders();

				LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response headers: {1}",
						() -> oprReplacedForLogging,
						() -> responseHeaders);

				value = extractFromResponseHeaders(responseHeaders, lexemeSplit);

			} else if ("application".equals(lexemeSplit[0])) {

				value = "baseUrl".equalsIgnoreCase(lexemeSplit[1])
						? endpointConfig.getAttribute("baseUrl")
						: null;

				Object valueForLogging = value;

				LOGGER.debug("resolveInternal: Attempting to resolve application's base URL: {0}", () -> valueForLogging);

			} else if ("endpoint".equals(lexemeSplit[0])) {

				value = "url".equalsIgnoreCase(lexemeSplit[1])
						? endpointConfig.getRequestConfig().getUrl()
						: null;

				Object valueForLogging = value;

				LOGGER.debug("resolveInternal: Attempting to resolve endpoint URL: {0}", () -> valueForLogging);

			} else if ("request".equals(lexemeSplit[0])) {

				// Request-side prefixes are only logged, and value stays null.
				LOGGER.debug(() -> "PAGING: Variable resolution not supported for request body.");

			} else if ("requestHeaders".equals(lexemeSplit[0])) {

				LOGGER.debug(() -> "PAGING: Variable resolution not supported for request body.");

			} else if ("NO_RECORDS".equals(lexemeSplit[0])
					|| "RECORDS_COUNT".equals(lexemeSplit[0])) {

				// get response from config
				String response = endpointConfig.getRawResponse().getResponse();

				try {

					LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
							() -> oprReplacedForLogging,
							() -> response);

					NodeList nodes = null;

					// An empty response leaves nodes null, which both counters below treat as
					// having no records.
					if (!Util.isEmpty(response)) {

						nodes = extractRecordsFromRoot(response);
					}

					if ("NO_RECORDS".equals(lexemeSplit[0])) {
						// Yields a Boolean: true when nothing matched the root path.
						value = null == nodes || 0 == nodes.getLength();

						Object valueForLogging = value;

						LOGGER.debug("resolveInternal: Resolved value for NO_RECORDS found: {0}", () -> valueForLogging);

					} else {

						// Yields an Integer, e.g. 3 matched record nodes give 3; no matches or an
						// empty response give 0.
						value = null == nodes || 0 == nodes.getLength() ? 0 : nodes.getLength();

						Object valueForLogging = value;

						LOGGER.debug("resolveInternal: Resolved value for  RECORDS_COUNT: {0}", () -> valueForLogging);
					}

				} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
					throw new WebServicesSdkException("Unable to resolve " + oprString + ": " + e.getMessage(), e);
				}

			} else {

				// otherwise resolve from the paging variable map
				value = endpointConfig.getPagingProcessor().getVariableMap().get(lexemeSplit[0]);

				// The configured defaults apply only when the map holds no value for "offset" or
				// "limit".
				if (null == value && "offset".equals(lexemeSplit[0])) {
					value = endpointConfig.getPagingProcessor().getInitialPageOffset();

				} else if (null == value && "limit".equals(lexemeSplit[0])) {
					value = endpointConfig.getPagingProcessor().getPageSize();
				}

				Object valueForLogging = value;

				LOGGER.debug("resolveInternal: Resolved value from variable map for ''{0}'': {1}",
						() -> oprReplacedForLogging,
						() -> valueForLogging);
			}
		}

		LoggingUtil.exiting(CLASS, "resolveInternal", new Object[] { oprString }, value);

		return value;
	}

	/**
	 * Evaluates the response config's root path as a node set over the response. A missing path or
	 * "//" is replaced by "/", which matches only the document node, so any parseable response
	 * then counts as one record.
	 */
	protected NodeList extractRecordsFromRoot(String response)
			throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {

		String rootElementPath = endpointConfig.getResponseConfig().getRootPath();

		if (Util.isNullOrEmpty(rootElementPath) || "//".equals(rootElementPath)) {

			rootElementPath = DEFAULT_ROOT_PATH;

			LOGGER.debug(() -> "resolveInternal: Setting default root path: '/'");
		}

		Document doc = XmlUtil.getDocument(response);

		NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, rootElementPath,
				SdkUtils.extractNamespaces(response), XPathConstants.NODESET);

		return nodes;
	}

	/**
	 * Builds "//" followed by the lexemes after index 0 joined with "/", e.g. response.paging.next
	 * gives "//paging/next". Evaluating as STRING returns the text of the first match, or an empty
	 * string when nothing matches. Parse and XPath failures are wrapped in
	 * WebServicesSdkException.
	 */
	private static Object extractFromResponseBody(String response, String[] lexemeSplit) {

		LoggingUtil.entering(CLASS, "extractFromResponseBody", response,
				Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit));

		Object value = null;

		try {

			// NOTE: When compiling the Xpath, we start with "//" that is all nodes from the
			// root, we skip the first lexeme (denotes ResponseBody).

			StringBuilder rootElementPath = new StringBuilder("//");

			for (int index = 1; index < lexemeSplit.length; index++) {
				if (index > 1) {
					rootElementPath.append("/");
				}
				rootElementPath.append(lexemeSplit[index]);
			}

			Document doc = XmlUtil.getDocument(response);

			value = XmlUtil.evaluateXpath(doc, rootElementPath.toString(), SdkUtils.extractNamespaces(response),
					XPathConstants.STRING);

		} catch (SAXException | IOException | ParserConfigurationException
				| XPathExpressionException e) {

			throw new WebServicesSdkException(e);
		}

		LoggingUtil.exiting(CLASS, "extractFromResponseBody",
				new Object[] { response, Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit) }, value);

		return value;
	}
}
