/*
 * Collects endpoint settings fluently and turns them into an EndpointConfig tree. Request-side and
 * response-side settings are forwarded to a RequestConfigBuilder and a ResponseConfigBuilder,
 * while authentication, resource resolution and paging stay here. build creates the root config
 * and fills it. It then has each child builder create its own config under that root through
 * createChildEndpoint, recursing through grandchildren, and returns the root.
 */
package connector.sdk.webservices.builder;

import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EndpointConfigBuilder {
	private String endpointIdentifier;
	private String operationType;
	private AuthenticationProvider<?> authenticationProvider;
	private ResourceResolutionStrategy resourceResolutionStrategy;
	/**
	 * Kept in insertion order, and each one is built as a child of this endpoint's config.
	 */
	private List<EndpointConfigBuilder> childEndpointBuilders = new ArrayList<>();
	private RequestConfigBuilder requestConfigBuilder = new RequestConfigBuilder();
	private ResponseConfigBuilder responseConfigBuilder = new ResponseConfigBuilder();
	private int pageInitialOffset;
	private int pageSize;
	private List<String> paginationSteps;
	private BasePagingProcessor pagingProcessor;

	/**
	 * Both arguments are trimmed, e.g. " users " becomes "users". A null or blank value fails with
	 * NullPointerException carrying the given message.
	 */
	public EndpointConfigBuilder(String endpointIdentifier, String operationType) {
		endpointIdentifier = (null != endpointIdentifier && !endpointIdentifier.trim().isEmpty()) ? endpointIdentifier.trim() : null;
		this.endpointIdentifier = Objects.requireNonNull(endpointIdentifier, "Endpoint identifier is required.");
		operationType = (null != operationType && !operationType.trim().isEmpty()) ? operationType.trim() : null;
		this.operationType = Objects.requireNonNull(operationType, "Operation type is required.");
	}

	public EndpointConfigBuilder authenticationProvider(AuthenticationProvider<?> authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
		return this;
	}

	public EndpointConfigBuilder resourceResolutionStrategy(final ResourceResolutionStrategy resourceResolutionStrategy) {
		this.resourceResolutionStrategy = resourceResolutionStrategy;
		return this;
	}

	public EndpointConfigBuilder url(String url) {
		requestConfigBuilder.url(url);
		return this;
	}

	public EndpointConfigBuilder httpMethod(WebServicesSdkConstants.HTTP_METHOD httpMethod) {
		requestConfigBuilder.httpMethod(httpMethod);
		return this;
	}

	public EndpointConfigBuilder headers(Map<String, String> headers) {
		requestConfigBuilder.headers(headers);
		return this;
	}

	public EndpointConfigBuilder body(Object body) {
		requestConfigBuilder.body(body);
		return this;
	}
	
	public EndpointConfigBuilder sslOptions(Map<String, Object> sslOptions) {
		requestConfigBuilder.sslOptions(sslOptions);
		return this;
	}

	/**
	 * Deprecated integer form; the response builder converts the codes to strings.
	 */
	@Deprecated
	public EndpointConfigBuilder successCodes(final Set<Integer> successCodes) {
		responseConfigBuilder.successCodes(successCodes);
		return this;
	}
	
	public EndpointConfigBuilder successCodes(final String[] successCodes) {
		responseConfigBuilder.successCodes(successCodes);
		return this;
	}	

	public EndpointConfigBuilder rootPath(String rootPath) {
		responseConfigBuilder.rootPath(rootPath);
		return this;
	}

	public EndpointConfigBuilder attributeMapping(Map<String, String> attributeMapping) {
		responseConfigBuilder.attributeMapping(attributeMapping);
		return this;
	}
	
	/**
	 * Defines namespace mappings for XPath usage in XML response parser.
	 * 
	 * @param xpathNamespaces
	 * @return EndpointConfigBuilder
	 */
	public EndpointConfigBuilder namespaceMappings(final Map<String, String> xpathNamespaces) {
		// A null or empty map leaves the builder as it is. Otherwise the current response builder
		// is wrapped in an XmlResponseConfigBuilder, and response setters called afterwards go to
		// that wrapper.
		if (!Util.isEmpty(xpathNamespaces)) {
			responseConfigBuilder = new XmlResponseConfigBuilder(responseConfigBuilder).namespaceMappings(xpathNamespaces);
		}
		return this;
	}

	public EndpointConfigBuilder possibleHttpErrorCodes(Set<Integer> possibleHttpErrorCodes) {
		responseConfigBuilder.possibleHttpErrorCodes(possibleHttpErrorCodes);
		return this;
	}

	public EndpointConfigBuilder possibleHttpErrorMessages(Set<String> possibleHttpErrorMessages) {
		responseConfigBuilder.possibleHttpErrorMessages(possibleHttpErrorMessages);
		return this;
	}

	public EndpointConfigBuilder responseParser(HttpResponseParser responseParser) {
		responseConfigBuilder.responseParser(responseParser);
		return this;
	}

	public EndpointConfigBuilder requestBuilder(final HttpRequestBuilder requestBuilder) {
		requestConfigBuilder.requestBuilder(requestBuilder);
		return this;
	}

	public EndpointConfigBuilder addChildEndpoint(EndpointConfigBuilder childEndpointBuilder) {
		// Null children are ignored, and the same builder added twice is built twice.
		if (!Objects.isNull(childEndpointBuilder)) {
			this.childEndpointBuilders.add(childEndpointBuilder);
		}
		return this;
	}
	
	/**
	 * An unset offset or size stays 0, and both are used only by the default paging processor.
	 */
	public EndpointConfigBuilder pageInitialOffset(int pageInitialOffset) {
		this.pageInitialOffset = pageInitialOffset;
		return this;
	}

	public EndpointConfigBuilder pageSize(int pageSize) {
		this.pageSize = pageSize;
		return this;
	}
	
	public EndpointConfigBuilder paginationSteps(final List<String> paginationSteps) {
		this.paginationSteps = paginationSteps;
		return this;
	}
	
	public EndpointConfigBuilder pagingProcessor(final BasePagingProcessor pagingProcessor) {
		this.pagingProcessor = pagingProcessor;
		return this;
	}	

	/**
	 * Starts the recursion with no parent, so the whole tree comes back through its root.
	 */
	public EndpointConfig build() {
		return build(null);
	}

	// Private method to create the EndpointConfig instance with given parent
	private EndpointConfig build(final EndpointConfig parent) {
		// A top-level call creates the config itself. A child call asks the parent to create a
		// child config for this builder's identifier.
		EndpointConfig epConfig = Objects.isNull(parent) ? new EndpointConfig(endpointIdentifier, operationType) : parent.createChildEndpoint(endpointIdentifier);
		// A child gets its own provider only when it differs from the parent's by equals. So the
		// equals overrides of the authentication classes decide whether a child repeats the
		// parent's provider.
		if (!Objects.isNull(this.authenticationProvider) && (Objects.isNull(parent) || !Objects.equals(parent.getAuthenticationProvider(), authenticationProvider))) {
			epConfig.setAuthenticationProvider(this.authenticationProvider);
		}
		
		// Use 'AppendResourceStrategy' as the default strategy.
		if (!Objects.isNull(this.resourceResolutionStrategy)) {
			epConfig.setResourceResolutionStrategy(this.resourceResolutionStrategy);
		} else {
			epConfig.setResourceResolutionStrategy(new AppendResourceStrategy());
		}

		// Request and response configs are built fresh for each endpoint, and an empty URL fails
		// here.
		epConfig.setRequestConfig(requestConfigBuilder.build());
		epConfig.setResponseConfig(responseConfigBuilder.build());

		BasePagingProcessor pagingProcessor = this.pagingProcessor;
		// With no explicit processor, a GenericExpressionPagingProcessor is built from the paging
		// steps, offset and size, and bound to this endpoint's config.
		if (null == pagingProcessor) {
			pagingProcessor = GenericExpressionPagingProcessor.builder()
					.pagingSteps(paginationSteps)
					.endpointConfig(epConfig)
					.pageInitialOffset(pageInitialOffset)
					.pageSize(pageSize)
					.build();
		}
		epConfig.setPagingProcessor(pagingProcessor);

		// Process any child endpoints (recursive call)
		childEndpointBuilders.stream().forEach(childEpBuilder -> buildChildEndpoint(epConfig, childEpBuilder));

		// A child call returns the parent, so the top-level build always yields the root.
		return Objects.isNull(parent) ? epConfig : parent;
	}

	private static EndpointConfig buildChildEndpoint(EndpointConfig epConfig, EndpointConfigBuilder childEpBuilder) {
		return childEpBuilder.build(epConfig);
	}
}
