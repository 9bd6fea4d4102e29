/*
 * Turns an XML web-services descriptor into a list of endpoint configurations. The document is
 * parsed once, and the descriptor version decides how sequence numbers are checked and how parent
 * endpoints are found. Base URL, SSL options and HTTP error codes and messages are read once for
 * the whole document and given to every endpoint. Each connectionParameters map then becomes an
 * EndpointConfigBuilder, built from a cURL command when one is present and from separate fields
 * otherwise. Last, resolveBuilders attaches each child builder to its parent, and only the root
 * builders are built into the returned list.
 */
package connector.sdk.webservices.codegen.adapter;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.http.client.HttpConfigConstants;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.codegen.EndpointGenerator;
import connector.sdk.webservices.codegen.input.impl.CurlCommandEndpointInputParser;
import connector.sdk.webservices.exception.WebServicesSdkEndpointGeneratorException;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.MergeResourceByIdStrategy;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;
import connector.sdk.webservices.resource.SimpleMergeResourceStrategy;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adapter for converting endpoint configuration provided by web services descriptor file to {@link EndpointConfig}.<br/>
 *
 */
public class WebServicesConfigBasedEndpointAdapter  implements EndpointGenerator<String> {

	private static final Class<WebServicesConfigBasedEndpointAdapter> CLASS = WebServicesConfigBasedEndpointAdapter.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	/**
	 * Name pattern for endpoints with no unique name: operation type "Account Aggregation" and the
	 * second unnamed endpoint give "Account Aggregation Ep 2".
	 */
	private static final String EMPTY_EP_NAME_FORMAT = "{0} Ep {1}";
	private static final String XML_TAG_ATTR_KEY = "key";
	private static final String XML_TAG_ATTR_VALUE = "value";
	/**
	 * Value of the bodyFormat entry that selects a raw string body, read from the jsonBody entry.
	 */
	private static final String XML_TAG_ATTR_RAW = "raw";
	/**
	 * Value of the bodyFormat entry that selects a key/value form body.
	 */
	private static final String XML_TAG_ATTR_FORMDATA = "formData";

	///Looks for an entry node whose attribute is equal to a value provided in parameter.
	//Searches are relative to the given node.
	private static final String XPATH_DIRECT_ATTRIBUTE = "entry[@key=''{0}'']";

	///Looks for an entry node whose attribute is equal to a value provided in parameter.
	//Searches are not restricted to a "base" node.
	private static final String XPATH_ANY_FIRST_ATTRIBUTE = "//entry[@key=''{0}'']";
	
	///Target the version attribute of the root element
	private static final String XPATH_VERSION = "//entry[@key='version']/@value";

	///Target all connection parameter nodes : root element
	private static final String XPATH_EP_CONNECTION_PARAMS = "//entry[@key='connectionParameters']/value/List/Map";

	///Target base Url  : root element attribute
	private static final String XPATH_EP_BASE_URL = "//entry[@key='genericWebServiceBaseUrl']/@value";

	///Target sequence number : base on root element
	private static final String XPATH_EP_SEQUENCE = "entry[@key='sequenceNumberForEndpoint']/@value";

	///Target unique name for endpoint : base on root element
	private static final String XPATH_EP_UNIQUE_NAME = "entry[@key='uniqueNameForEndPoint']/@value";

	///Target operation type : base on root element
	private static final String XPATH_EP_OP_TYPE = "entry[@key='operationType']/@value";

	///Target http method type : base on root element
	private static final String XPATH_EP_HTTP_METHOD = "entry[@key='httpMethodType']/@value";

	///Target context url : base on root element
	private static final String XPATH_EP_CONTEXT_URL = "entry[@key='contextUrl']/@value";

	///Target custom authentication url : base on root element
	private static final String XPATH_EP_CUSTOM_AUTH_URL = "entry[@key='customAuthUrl']/@value";

	///Target paging initial offset : base on root element 
	private static final String XPATH_EP_PAGING_INITIAL_OFFSET = "entry[@key='pagingInitialOffset']/value/Integer/text()";
	
	///Target paging size : base on root element 
	private static final String XPATH_EP_PAGE_SIZE = "entry[@key='pagingSize']/value/Integer/text()";
	
	///Target Xpath namespaces for the response mapping : base on root element 
	private static final String XPATH_EP_NAMESPACES = "entry[@key='xpathNamespaces']/value/Map/entry";

	///Target response mapping attribute : base on root element 
	private static final String XPATH_EP_RESPONSE_MAPPING = "entry[@key='resMappingObj']/value/Map/entry";

	///Target headers : base on root element
	private static final String XPATH_EP_HEADERS = "entry[@key='header']/value/Map/entry";

	///Target body format : base on root element
	private static final String XPATH_EP_BODY_FORMAT = "entry[@key='body']/value/Map/entry[@key='bodyFormat']";

	///Target body as a JSON : base on root element
	private static final String XPATH_EP_BODY_JSON = "entry[@key='body']/value/Map/entry[@key='jsonBody']";

	///Target form fields of 'url-encoded' body : base on root element
	private static final String XPATH_EP_BODY_FORMDATA = "entry[@key='body']/value/Map/entry[@key='bodyFormData']/value/Map/entry";

	///Target paging steps : base on root element 
	private static final String XPATH_EP_PAGING_STEPS = "entry[@key='paginationSteps']/@value";

	///Target root path : base on root element 
	private static final String XPATH_EP_ROOT_PATH = "entry[@key='rootPath']/@value";

	///Target cURL command
	private static final String XPATH_CURL_COMMAND = "entry[@key='curlCommand']/@value";

	///Target error codes of the endpoint : anywhere in the document
	private static final String XPATH_EP_ERROR_CODES = "//entry[@key='possibleHttpErrors']/value/Map/entry[@key='errorCodes']/value/List/Integer/text()";

	///Target error messages of the endpoint : anywhere in the document
	private static final String XPATH_EP_ERROR_MSGS = "//entry[@key='possibleHttpErrors']/value/Map/entry[@key='errorMessages']/value/List/String/text()";

	private static final String ATTR_PARENT_ENDPOINT_NAME = "parentEndpointName";
	
	public WebServicesConfigBasedEndpointAdapter() {
	}

	/**
	 * Parses the descriptor string and delegates to prepareEndpoints. Checked XML and XPath errors
	 * are wrapped in WebServicesSdkEndpointGeneratorException. Unchecked errors pass through
	 * unwrapped, such as NumberFormatException from numeric fields and IllegalArgumentException
	 * from an unknown HTTP method.
	 */
	@Override
	public List<EndpointConfig> generate(String source) {
		
		List<EndpointConfig> epConfigs;
		try {
			Document doc = XmlUtil.getDocument(source);
			epConfigs = prepareEndpoints(doc);
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
			throw new WebServicesSdkEndpointGeneratorException(e.getMessage(),e);
		} 
		return epConfigs;
	}

	private static List<EndpointConfig> prepareEndpoints(final Document doc)
			throws XPathExpressionException {

		// The XPath instance has no namespace mappings, so every expression below matches plain,
		// unprefixed element names.
		final XPath xpath = XmlUtil.getXpath(Collections.emptyMap());
		final String version = (String) xpath.compile(XPATH_VERSION).evaluate(doc, XPathConstants.STRING);

		// A missing version or "v1" counts as an old source, which skips the duplicate sequence
		// check. Only "v2" turns on name-based parent lookup. Any other version, such as "v3",
		// gets the sequence check but uses the first-endpoint-per-operation parent rule.
		final boolean oldSource = Util.isEmpty(version) || "v1".equals(version);
		final boolean isV2 = "v2".equals(version);

		XPathExpression xpathExpr = xpath.compile(XPATH_EP_CONNECTION_PARAMS);

		// Each matched Map node is one endpoint definition, processed below in document order.
		final NodeList nodes = (NodeList) xpathExpr.evaluate(doc, XPathConstants.NODESET);
		LOGGER.debug(() -> "Total Endpoints: " + nodes.getLength());

		// With no endpoint nodes this immutable empty list is returned, and the document-wide
		// values are never read.
		List<EndpointConfig> epConfigs = Collections.emptyList();

		final int length = nodes.getLength();

		if (length > 0) {

			// Prepare endpoints
			Node endpointNode = null;
			EndpointConfigBuilder epBuilder = null;

			// An XPath STRING evaluation yields "" when nothing matches, so baseUrl is never null.
			final String baseUrl = (String) xpath.compile(XPATH_EP_BASE_URL).evaluate(doc, XPathConstants.STRING);

			// These three values come from the whole document, and the same instances are passed
			// to every endpoint builder.
			final Map<String, Object> sslOptions = extractSslOptions(xpath, doc);
			final Set<Integer> errorCodes = extractErrorCodes(xpath, doc);
			final Set<String> errorMessages = extractErrorMessages(xpath, doc);

			///Order matters: using LinkedHashMap for generating endpoint configs in the right order - useful to preserve the source parent-child relation by correct merge (append) sequence.
			final Map<String,EndpointConfigBuilder> nameToEndpointBuilderMap = new LinkedHashMap<>();
			// Holds an entry for every endpoint, in document order: its name mapped to its
			// parent's name, or to null for a root.
			final Map<String,String> parentEpMappings = new LinkedHashMap<>();
			// Used only by the non-v2 rule: each operation type mapped to the name of the first
			// endpoint seen for that type.
			final Map<String,String> v1CompatibleRootOpToEpMappings = new HashMap<>();
			
			String operationType;
			String uniqueName;
			String sequenceNumber;
			// One counter shared by all operation types, so unnamed endpoints get numbers 1, 2, 3
			// across the whole document.
			int emptyNameCount = 0;
			Set<String> sequences = new HashSet<>();
			Set<String> uniqueNames = new HashSet<>();
			// One parser instance is reused for every endpoint that has a cURL command.
			CurlCommandEndpointInputParser curlCommandParser = new CurlCommandEndpointInputParser();
			for (int index = 0; index < length; index++) {

				// Reset so a builder from the previous iteration cannot carry over.
				epBuilder = null;
				endpointNode = nodes.item(index);

				// Get object type before unique name for empty name resolution
				operationType = (String) xpath.compile(XPATH_EP_OP_TYPE).evaluate(endpointNode, XPathConstants.STRING);

				uniqueName = (String) xpath.compile(XPATH_EP_UNIQUE_NAME).evaluate(endpointNode, XPathConstants.STRING);
				if (Util.isEmpty(uniqueName)) {
					// operationType is read before the name so it can go into the generated name.
					// If the operation type is empty the name starts with an empty segment.
					uniqueName = MessageFormat.format(EMPTY_EP_NAME_FORMAT,operationType,++emptyNameCount);
				}
				else {
					// Names are trimmed before the duplicate check, so " A" and "A" collide.
					uniqueName = uniqueName.trim();
				}

				//Two EPs cannot have same name, even if they are on different operations.
				if(!uniqueNames.add(uniqueName)) {
					// Name uniqueness is checked across all operation types. Generated names take
					// part in the check too, so an explicit name equal to a generated one also
					// fails.
					throw new WebServicesSdkEndpointGeneratorException(
							MessageFormat.format("Duplicate name encountered for endpoint ''{0}'' of type ''{1}''. Please change the name and / or check for leading and tailing spaces."
									, uniqueName
									, operationType
							));
				}
				
				// Stop EP conversion of duplicate sequence number for non-v1 descriptors.
				sequenceNumber = (String) xpath.compile(XPATH_EP_SEQUENCE).evaluate(endpointNode, XPathConstants.STRING);
				// Empty sequence numbers are never recorded, so any number of endpoints may leave
				// the sequence out.
				if(!oldSource && !Util.isEmpty(sequenceNumber) && !sequences.add(sequenceNumber)) {
					throw new WebServicesSdkEndpointGeneratorException(
							MessageFormat.format("Duplicate sequence number ''{0}'' encountered for endpoint ''{1}'' of type ''{2}''."
									, sequenceNumber
									, uniqueName
									, operationType
							));
				}

				// Curl command takes precedence over other attributes
				String curlCommand = (String) xpath.compile(XPATH_CURL_COMMAND).evaluate(endpointNode, XPathConstants.STRING);
				// With no cURL command the endpoint is assembled from the separate method, URL,
				// header and body entries.
				if (Util.isEmpty(curlCommand)) {

					LOGGER.debug(() -> "Preparing endpoint information using basic configuration...");
					// httpMethod
					String httpMethod = (String) xpath.compile(XPATH_EP_HTTP_METHOD).evaluate(endpointNode,
							XPathConstants.STRING);
					// A missing method defaults to GET.
					if (Util.isNullOrEmpty(httpMethod)) {
						httpMethod = WebServicesSdkConstants.HTTP_METHOD.GET.toString();
					}

					// context url
					String contextUrl = (String) xpath.compile(XPATH_EP_CONTEXT_URL).evaluate(endpointNode,
							XPathConstants.STRING);
					// custom authentication url
					String customAuthUrl = (String) xpath.compile(XPATH_EP_CUSTOM_AUTH_URL).evaluate(endpointNode,
							XPathConstants.STRING);

					// final endpoint url
					String endPointUrl = "Custom Authentication".equals(operationType) ? customAuthUrl: baseUrl + contextUrl;

					// Header mapping
					Map<String, String> headers = extractHeaders(xpath, endpointNode);

					// body mapping
					Object body = extractBody(xpath, endpointNode);

					// HTTP_METHOD.valueOf throws IllegalArgumentException for a value that is not
					// exactly an enum constant name, and that exception is not caught here.
					epBuilder = new EndpointConfigBuilder(uniqueName, operationType)
							.httpMethod(WebServicesSdkConstants.HTTP_METHOD.valueOf(httpMethod))
							.url(endPointUrl)
							.headers(headers)
							.body(body);
				}else {
					LOGGER.debug(() -> "Preparing endpoint information using cURL command...");

					// The attribute value is unescaped once more, so entities escaped twice in the
					// descriptor become real characters before parsing.
					curlCommand = StringEscapeUtils.unescapeXml(curlCommand);

					// When baseUrl is "", contains always returns true and no warning is logged. A
					// mismatch only logs and does not stop processing.
					if(! curlCommand.contains(baseUrl)) {
						LOGGER.warn("Base url ''{0}'' not found in the cURL command",() -> baseUrl);
					}

					try {
						// Any parse failure is caught, so a bad cURL command never aborts
						// generation. The endpoint falls back to a GET on the base URL with no
						// headers and no body.
						epBuilder = curlCommandParser.parse(curlCommand, uniqueName, operationType);
					}catch(Exception e) {
						// Uses the exception's own message, unless that message is null and there
						// is a cause, in which case the cause's message is used.
						String errorMessage = e.getMessage() != null || e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
						// Copied into a final local so the lambda below can use it, since
						// uniqueName is reassigned on each loop iteration.
						final String uniqueNameForEP = uniqueName;
						LOGGER.error(() -> "Error while parsing the Curl Command for endpoint : " + uniqueNameForEP + ". Error Message - " + errorMessage );
						epBuilder = new EndpointConfigBuilder(uniqueName, operationType)
								.httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
								.url(baseUrl)
								.headers(new HashMap<>())
								.body(null);
					}
				} 

				// root path
				String rootPath = (String) xpath.compile(XPATH_EP_ROOT_PATH).evaluate(endpointNode, XPathConstants.STRING);

				//response mapping
				Map<String, String> responseMapping = extractResponseMapping(xpath, endpointNode);
				// successcodes
				String[] successCodes = extractSuccessCodes(xpath, endpointNode);

				// xpath namespaces
				Map<String, String> xpathNamespaces = extractXmlNamespaces(xpath, endpointNode);

				// Paging initial offset
				String initialOffset = (String) xpath.compile(XPATH_EP_PAGING_INITIAL_OFFSET).evaluate(endpointNode,
						XPathConstants.STRING);
				// Integer.parseInt throws NumberFormatException for non-numeric text. generate
				// does not wrap it, so one bad value stops the whole conversion.
				int pageInitialOffset = Util.isEmpty(initialOffset) ? PagingConstants.DEFAULT_PAGE_INITIAL_OFFSET : Integer.parseInt(initialOffset);

				// Paging size
				String pageSizeValue = (String) xpath.compile(XPATH_EP_PAGE_SIZE).evaluate(endpointNode,
						XPathConstants.STRING);
				// A missing page size falls back to the default, while a present value is parsed
				// strictly, as for the offset.
				int pageSize = Util.isEmpty(pageSizeValue) ? PagingConstants.DEFAULT_PAGE_SIZE
						: Integer.parseInt(pageSizeValue);

				// Paging steps
				List<String> paginationSteps = extractPagingSteps(xpath, endpointNode);

				// parent stays null for root endpoints. Root endpoints are built into the result,
				// while the others are attached as children.
				String parent = null;
				final Node parentIdEntry = (Node) xpath.compile(MessageFormat.format(XPATH_DIRECT_ATTRIBUTE, ATTR_PARENT_ENDPOINT_NAME)).evaluate(endpointNode, XPathConstants.NODE);
				ResourceResolutionStrategy resourceResolutionStrategy = null;
				// The parent entry is used only for v2 descriptors. For other versions it is
				// ignored even when present.
				if (isV2 && null != parentIdEntry) {
					
					//V2 descriptor posits parent - it is identification by name.
					final Node parentValueNode = parentIdEntry.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE);
					if(null != parentValueNode) {
						// A parentEndpointName entry without a value attribute leaves the endpoint
						// as a root.
						parent = parentValueNode.getNodeValue().trim();
					}

				} else if(!isV2 && (operationType.contains("Aggregation") || operationType.contains("Get Object"))) {

					//V1 descriptor : First endpoint of a specific operation being the parent.
					if(null != v1CompatibleRootOpToEpMappings.putIfAbsent(operationType, uniqueName)) {
						// putIfAbsent returns the name already stored for this operation type, so
						// every later endpoint of the type gets the first one as parent. The first
						// endpoint itself stays a root. Operation types containing neither
						// "Aggregation" nor "Get Object" never get a parent.
						parent = v1CompatibleRootOpToEpMappings.get(operationType);
					}
				}

				// A parent must be defined earlier in the document, because a builder is only
				// added at the end of its own iteration. For the same reason an endpoint that
				// names itself as parent fails here.
				if(!Util.isEmpty(parent) && ! nameToEndpointBuilderMap.containsKey(parent)) {
					throw new WebServicesSdkEndpointGeneratorException(MessageFormat.format("No parent endpoint found with name ''{0}''.", parent));
				}
				// Stored even when parent is null, so resolveBuilders can tell roots from children
				// by a null lookup.
				parentEpMappings.put(uniqueName, parent);

				// Every endpoint gets a SimpleMergeResourceStrategy, whether or not it has a
				// parent.
				resourceResolutionStrategy = new SimpleMergeResourceStrategy();
				final String uniqueNameForLogging = uniqueName;
				final String parentForLogging = parent;
				String resolutionStrategyForLogging = resourceResolutionStrategy.getClass().getSimpleName();


				// Logged for every endpoint, including roots, where the parent value is null.
				LOGGER.debug("Endpoint ''{0}'' has a parent configured: {1}. Setting resource resolution strategy to {2}."
						, () -> uniqueNameForLogging
						, () -> parentForLogging
						, () -> resolutionStrategyForLogging
				);

				// Applied to both the basic-configuration builder and the cURL builder, so these
				// settings always come from the descriptor, not from the cURL command.
				epBuilder.successCodes(successCodes).rootPath(rootPath).attributeMapping(responseMapping)
				.namespaceMappings(xpathNamespaces).possibleHttpErrorCodes(errorCodes)
				.possibleHttpErrorMessages(errorMessages).pageInitialOffset(pageInitialOffset).pageSize(pageSize)
				.paginationSteps(paginationSteps).sslOptions(sslOptions)
				.resourceResolutionStrategy(resourceResolutionStrategy);

				// Added last, after the parent check, so later endpoints can name this one as
				// their parent.
				nameToEndpointBuilderMap.put(uniqueName, epBuilder);
			}

			// Only root endpoints come back as top-level configs, in document order.
			epConfigs = resolveBuilders(nameToEndpointBuilderMap, parentEpMappings);
			// The base URL is set as an attribute on each returned root config, using the same
			// document-wide value for all of them.
			epConfigs.forEach(epConfig -> epConfig.setAttribute(PagingConstants.KEYWORD_BASE_URL, baseUrl));
		}
		return epConfigs;
	}

	/**
	 * Returns an empty list when the attribute is missing. Otherwise the value is unescaped and
	 * split on newline characters: "first\nsecond" gives ["first", "second"]. Trailing empty steps
	 * are dropped by String.split, and carriage returns stay inside the steps.
	 */
	private static List<String> extractPagingSteps(final XPath xpath, Node endpointNode) throws XPathExpressionException {
		List<String> pagingSteps = Collections.emptyList();
		String pagingStepsValue = (String) xpath.compile(XPATH_EP_PAGING_STEPS).evaluate(endpointNode,
				XPathConstants.STRING);

		if (!Util.isEmpty(pagingStepsValue)) {
			pagingSteps = Stream.of(StringEscapeUtils.unescapeXml(pagingStepsValue).split("\\n"))
					.collect(Collectors.toList());
		}
		return pagingSteps;
	}

	/**
	 * For each known option name this finds the first entry in document order with that key,
	 * anywhere in the tree, and takes its value attribute. Options not found, or found without a
	 * value attribute, are left out of the map.
	 */
	private static Map<String, Object> extractSslOptions(final XPath xpath, final Document doc)
			throws XPathExpressionException {
		Node sslOptionEntry;
		Map<String, Object> sslOptions = new HashMap<>();
		for (String sslOption : HttpConfigConstants.OPTS) {
			sslOptionEntry = (Node) xpath.compile(MessageFormat.format(XPATH_ANY_FIRST_ATTRIBUTE , sslOption))
					.evaluate(doc, XPathConstants.NODE);

			// SSL option must be configured at top level in descriptor, not inside any endpoint element.
			// No need to traverse all endpoints to identify SSL options. Stop if one is found.
			if (null != sslOptionEntry) {
				sslOptionEntry = sslOptionEntry.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE);
				if(null != sslOptionEntry) {
					sslOptions.put(sslOption, sslOptionEntry.getNodeValue());	
				}
			}
		}
		return sslOptions;
	}

	/**
	 * The expression starts with "//", so it searches the whole document whatever node is passed.
	 * Messages are trimmed and deduplicated, and their order is lost.
	 */
	private static Set<String> extractErrorMessages(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, DOMException {
		NodeList errorMsgNodes = (NodeList) xpath.compile(XPATH_EP_ERROR_MSGS).evaluate(endpointNode,
				XPathConstants.NODESET);
		Set<String> errorMessages = new HashSet<>();
		int errorMsgLength = errorMsgNodes.getLength();
		if (errorMsgLength > 0) {
			for (int errorMsgIndex = 0; errorMsgIndex < errorMsgLength; errorMsgIndex++) {
				errorMessages.add(errorMsgNodes.item(errorMsgIndex).getNodeValue().trim());
			}
		}
		return errorMessages;
	}

	/**
	 * Searches the whole document like extractErrorMessages. Each code is trimmed and parsed, so
	 * one non-numeric code throws NumberFormatException. Duplicate codes collapse to one.
	 */
	private static Set<Integer> extractErrorCodes(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, NumberFormatException, DOMException {
		NodeList errorCodeNodes = (NodeList) xpath.compile(XPATH_EP_ERROR_CODES).evaluate(endpointNode,
				XPathConstants.NODESET);
		Set<Integer> errorCodes = new HashSet<>();
		int errorCodeLength = errorCodeNodes.getLength();
		if (errorCodeLength > 0) {
			for (int errorCodeIndex = 0; errorCodeIndex < errorCodeLength; errorCodeIndex++) {
				errorCodes.add(Integer.parseInt(errorCodeNodes.item(errorCodeIndex).getNodeValue().trim()));
			}
		}
		return errorCodes;
	}

	/**
	 * Returns null when bodyFormat is missing, has no value, or has a value other than "raw" or
	 * "formData". A raw body is returned as an unescaped String. Form data is returned as a Map,
	 * or null when it has no fields.
	 */
	private static Object extractBody(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, DOMException {
		Object body = null;
		NamedNodeMap formNode;
		Node rawValueNode;
		// Body
		Node bodyFormatNode = (Node) xpath.compile(XPATH_EP_BODY_FORMAT).evaluate(endpointNode, XPathConstants.NODE);
		if (null != bodyFormatNode) {
			Node bodyTypeNode = bodyFormatNode.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE);
			if (null != bodyTypeNode && XML_TAG_ATTR_RAW.equals(bodyTypeNode.getNodeValue())) {
				Node jsonBodyNode = (Node) xpath.compile(XPATH_EP_BODY_JSON).evaluate(endpointNode,
						XPathConstants.NODE);
				if (null != jsonBodyNode) {
					// A jsonBody entry without a value attribute leaves the body null.
					rawValueNode = jsonBodyNode.getAttributes().getNamedItem(XML_TAG_ATTR_VALUE);
					if (null != rawValueNode) {
						body = StringEscapeUtils.unescapeXml(rawValueNode.getNodeValue());
					}
				}
			} else if (null != bodyTypeNode && XML_TAG_ATTR_FORMDATA.equals(bodyTypeNode.getNodeValue())) {
				NodeList formDataNodes = (NodeList) xpath.compile(XPATH_EP_BODY_FORMDATA).evaluate(endpointNode,
						XPathConstants.NODESET);
				int formLength = formDataNodes.getLength();
				if (formLength > 0) {
					Map<String, Object> formData = new HashMap<>();
					for (int formIndex = 0; formIndex < formLength; formIndex++) {
						formNode = formDataNodes.item(formIndex).getAttributes();
						// Form fields without a value attribute are skipped. A later field with
						// the same trimmed key replaces an earlier one.
						if (null != formNode.getNamedItem(XML_TAG_ATTR_VALUE)) {
							String value = StringEscapeUtils
									.unescapeXml(formNode.getNamedItem(XML_TAG_ATTR_VALUE).getNodeValue()).trim();
							// Values that NumberUtils can parse are stored as Number objects and
							// all others as trimmed strings: "42" becomes the Integer 42, while
							// "abc" stays a String.
							formData.put(formNode.getNamedItem(XML_TAG_ATTR_KEY).getNodeValue().trim(),
									NumberUtils.isParsable(value) ? NumberUtils.createNumber(value) : value);
						}
					}
					body = formData;
				}
			}
		}
		return body;
	}

	/**
	 * Reads key/value pairs from the endpoint's xpathNamespaces map, with both sides trimmed. A
	 * later entry with the same key replaces an earlier one. Both attributes are read without a
	 * null check.
	 */
	private static Map<String, String> extractXmlNamespaces(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, DOMException {
		NodeList xpathMappingNodes = (NodeList) xpath.compile(XPATH_EP_NAMESPACES).evaluate(endpointNode,
				XPathConstants.NODESET);
		NamedNodeMap xpathMappingNode;

		Map<String, String> xpathNamespaces = new HashMap<>();
		int xpathNamespacesLength = xpathMappingNodes.getLength();
		if (xpathNamespacesLength > 0) {
			for (int xpathMappingIndex = 0; xpathMappingIndex < xpathNamespacesLength; xpathMappingIndex++) {
				xpathMappingNode = xpathMappingNodes.item(xpathMappingIndex).getAttributes();
				xpathNamespaces.put(xpathMappingNode.getNamedItem(XML_TAG_ATTR_KEY).getNodeValue().trim(),
						xpathMappingNode.getNamedItem(XML_TAG_ATTR_VALUE).getNodeValue().trim());
			}
		}
		return xpathNamespaces;
	}

	/**
	 * Reads the String items listed under the responseCode entry. They are trimmed and
	 * deduplicated through a HashSet, so array order does not follow the document. No entries give
	 * an empty array.
	 */
	private static String[] extractSuccessCodes(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, DOMException {
		NodeList responseCodes = (NodeList) xpath
				.compile(MessageFormat.format(XPATH_DIRECT_ATTRIBUTE, "responseCode") + "/value/List/String/text()")
				.evaluate(endpointNode, XPathConstants.NODESET);
		Set<String> successCodes = new HashSet<>();
		int responseCodeLength = responseCodes.getLength();
		if (responseCodeLength > 0) {

			int codeIndex = 0;
			while (codeIndex != responseCodeLength) {
				successCodes.add(responseCodes.item(codeIndex++).getNodeValue().trim());
			}
		}
		return successCodes.toArray(new String[] {});
	}

	/**
	 * Entries whose key or value is missing or empty are skipped with a warning instead of
	 * failing. Keys are trimmed, and values are trimmed and then unescaped.
	 */
	private static Map<String, String> extractResponseMapping(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, DOMException {
		NodeList responseMappingNodes = (NodeList) xpath.compile(XPATH_EP_RESPONSE_MAPPING).evaluate(endpointNode,
				XPathConstants.NODESET);
		NamedNodeMap responseNode;
		Node keyNode;
		Node valueNode;
		Map<String, String> responseMapping = new HashMap<>();
		int responseMappingsLength = responseMappingNodes.getLength();
		if (responseMappingsLength > 0) {
			for (int responseIndex = 0; responseIndex < responseMappingsLength; responseIndex++) {
				responseNode = responseMappingNodes.item(responseIndex).getAttributes();
				keyNode = responseNode.getNamedItem(XML_TAG_ATTR_KEY);
				valueNode = responseNode.getNamedItem(XML_TAG_ATTR_VALUE);

				if (null != keyNode && !Util.isEmpty(keyNode.getNodeValue()) && null != valueNode
						&& !Util.isEmpty(valueNode.getNodeValue())) {
					responseMapping.put(keyNode.getNodeValue().trim(),
							StringEscapeUtils.unescapeXml(valueNode.getNodeValue().trim()));
				} else {
					final Node finalKeyNode = keyNode;
					final Node finalValueNode = valueNode;
					LOGGER.warn("Skipping response mapping with 'key' {0} and 'value' {1}."
							, () -> null == finalKeyNode ? null : finalKeyNode.getNodeValue()
							, () -> null == finalValueNode ? null : finalValueNode.getNodeValue());
				}
			}
		}
		return responseMapping;
	}

	/**
	 * Headers with a missing or empty value are dropped silently. Keys and values are trimmed, and
	 * a later duplicate key replaces the earlier header.
	 */
	private static Map<String, String> extractHeaders(final XPath xpath, final Node endpointNode)
			throws XPathExpressionException, DOMException {
		NodeList headerNodes = (NodeList) xpath.compile(XPATH_EP_HEADERS).evaluate(endpointNode,
				XPathConstants.NODESET);
		NamedNodeMap headerNode;
		Node valueNode;

		Map<String, String> headers = new HashMap<>();
		int headersLength = headerNodes.getLength();
		if (headersLength > 0) {
			for (int headerIndex = 0; headerIndex < headersLength; headerIndex++) {
				headerNode = headerNodes.item(headerIndex).getAttributes();
				valueNode = headerNode.getNamedItem(XML_TAG_ATTR_VALUE);

				if (null != valueNode && !Util.isEmpty(valueNode.getNodeValue())) {
					headers.put(headerNode.getNamedItem(XML_TAG_ATTR_KEY).getNodeValue().trim(),
							valueNode.getNodeValue().trim());
				}
			}
		}
		return headers;
	}

	/**
	 * Maps a strategy code to an instance: "2" gives simple merge, and "3" gives merge by id using
	 * the first extra parameter as the id attribute. "1" and every other code give append.
	 */
	private static ResourceResolutionStrategy identifyResourceResolutionStrategy(final String identifier
		, final Object... additionalParams) {
	
		switch(identifier) {

			case "2":
				return new SimpleMergeResourceStrategy();
		
			case "3":
				// Code "3" requires a non-empty first extra parameter and throws otherwise.
				if (!Objects.isNull(additionalParams) && !Util.isEmpty((String)additionalParams[0])) {
					return new MergeResourceByIdStrategy((String)additionalParams[0]);
				}
				throw new WebServicesSdkEndpointGeneratorException("No merge attribute id configured for resolution strategy.");
	
			case "1":
			default:
				return new AppendResourceStrategy();
		}
	}

	/**
	 * Resolve all given builders to configs by resolving / forming parent and child relationships using the provided EPs and their parent endpoint name mappings.
	 * Child endpoints are added to their parent's builder, looked up by name in the builder map.
	 *
	 * @param nameToEndpointBuilderMap Given builders for all the endpoint configurations, keyed by endpoint name.
	 * @param parentEpMappings Endpoint names mapped to their parent endpoint name, or null for root endpoints.
	 * @return Endpoint configurations with parent child mapping resolved
	 */
	private static List<EndpointConfig> resolveBuilders(final Map<String,EndpointConfigBuilder> nameToEndpointBuilderMap
			, final Map<String,String> parentEpMappings) {

		// Relies on the map's insertion order, so roots come back in document order, and children
		// are added to their parent in the order they were defined.
		List<EndpointConfig> epConfigs = new ArrayList<>();
		
		List<EndpointConfigBuilder> resolvedEpBuilders = new ArrayList<>(nameToEndpointBuilderMap.size() - parentEpMappings.size());
		String parent;
		for(Map.Entry<String, EndpointConfigBuilder> epBuilderEntry : nameToEndpointBuilderMap.entrySet()) {
			
			final String epName = epBuilderEntry.getKey();
			parent = parentEpMappings.get(epName);
			// A null lookup means the endpoint is a root. Every endpoint has an entry in
			// parentEpMappings, and roots map to null.
			if(null == parent) {
				resolvedEpBuilders.add(epBuilderEntry.getValue());
				continue;
			}
			
			// The parent lookup is expected to succeed, because prepareEndpoints rejects any
			// parent name that was not defined earlier.
			nameToEndpointBuilderMap.get(parent).addChildEndpoint(epBuilderEntry.getValue());
		}

		// Builders are built only after every child has been attached, so each root config is
		// built with its full set of children.
		resolvedEpBuilders.forEach(builder -> epConfigs.add(builder.build()));
		return epConfigs;
		
	}


}
