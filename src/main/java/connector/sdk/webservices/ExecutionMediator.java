package connector.sdk.webservices;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.client.HttpClientAware;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.DigestAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.request.XmlResponseConfig;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;
import connector.sdk.webservices.resource.SimpleMergeResourceStrategy;
import connector.sdk.webservices.response.HttpResponseParser;
import connector.sdk.webservices.response.XmlResponseParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Entry point for execution of a plan of endpoint invocations. Mediates the
 * execution flow of the plan by managing and transforming the results of previously
 * executed endpoints and forwarding them to the next endpoint.
 */
public class ExecutionMediator implements Closeable {

	private static final Class<ExecutionMediator> CLASS = ExecutionMediator.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	private Map<String, Object> applicationAttributes;
	private Partition partition;

	/**
	 * The getter returns this live map, not a copy.
	 */
	private Map<String, Object> connectorStateToUpdate = new HashMap<String, Object>();

	/**
	 * HTTP client wrapper to be used for making requests.
	 */
	protected HttpClientAware<?, ?, ?> httpClientWrapper = null;
	private AbstractChildEndpointProcessor childEndpointProcessor;

	private boolean troubleshootEnabled = false;

	/**
	 * Constructs an execution mediator with the given application attributes.
	 * The application attributes are static values which are to be injected
	 * wherever required during the execution flow.
	 * 
	 * @param applicationAttributes
	 */
	public ExecutionMediator(Map<String, Object> applicationAttributes) {
		this.applicationAttributes = applicationAttributes;
	}

	/**
	 * Constructs an execution mediator with the given application attributes
	 * and partition.
	 * 
	 * @param applicationAttributes
	 * @param partition
	 */
	public ExecutionMediator(Map<String, Object> applicationAttributes, Partition partition) {
		this(applicationAttributes);
		this.partition = partition;
	}

	/**
	 * Sets the child endpoint processor to be used while processing child
	 * endpoints of an endpoint. This implementation must take care of
	 * capturing any required data from the parent endpoint (e.g. parent
	 * endpoint, plan attributes etc) which is to be used for executing the child
	 * endpoint.
	 * 
	 * @param childEndpointProcessor
	 */
	public void setChildEndpointProcessor(AbstractChildEndpointProcessor childEndpointProcessor) {
		this.childEndpointProcessor = childEndpointProcessor;
	}

	/**
	 * Enables the trouble shooting mode which allows for fine-grained logging
	 * of inputs and outputs.
	 */
	public void enableTroubleshooting() {
		this.troubleshootEnabled = true;
	}

	/**
	 * Map containing connector attributes to be updated in the current execution.
	 * 
	 * @return
	 */
	public Map<String, Object> getConnectorStateToUpdate() {
		return connectorStateToUpdate;
	}

	/**
	 * Applies the before-request processor of the endpoint, if any, before
	 * the request is built.
	 * 
	 * @param previousResponse
	 * @param endpointConfig
	 * @param requestWrapper	null, as the request is not built yet.
	 * @return attributes to be added to the plan attributes the request is built with.
	 */
	protected Map<String, Object> processBeforeRequest(
			EndpointConfig endpointConfig,
			Map<String, Object> previousResponse,
			Map<String, Object> applicationAttributes,
			Map<String, Object> planAttributes,
			Partition partition,
			HttpRequestWrapper requestWrapper) {

		return Objects.isNull(endpointConfig.getBeforeRequestProcessor()) ?
			Collections.<String, Object>emptyMap()
			: endpointConfig.getBeforeRequestProcessor().process(previousResponse, applicationAttributes, planAttributes, partition);
	}

	/*
	 * Applies the after-response processor of the endpoint, if any.
	 */
	protected Map<String, Object> processAfterRequest(
			EndpointConfig endpointConfig,
			List<Resource> currentResourceObjects,
			Map<String, Object> applicationAttributes,
			Partition partition)
	{
		return	Objects.isNull(endpointConfig.getAfterResponseProcessor()) ? Collections.<String, Object>emptyMap()
			: endpointConfig.getAfterResponseProcessor().process(currentResourceObjects, applicationAttributes, partition);
	}

	/**
	 * This overload logs no additional attributes.
	 */
	public List<Resource> process(List<EndpointConfig> endpoints, Map<String, Object> planAttributes, Partition partition)
			throws WebServicesSdkException, CloneNotSupportedException {
		LoggingUtil.entering(CLASS, "process", new Object[] { endpoints, planAttributes, partition });
		List<Resource> resourceObjects = process(endpoints, planAttributes, null, partition);
		LoggingUtil.exiting(CLASS, "process", new Object[] { endpoints, planAttributes, partition }, resourceObjects);
		return resourceObjects;
	}

	/**
	 * Executes a plan of chained endpoints. Takes care of evaluting and
	 * transforming the results obtained from invocation of an endpoint (e.g.
	 * pagination, append/merge of results from previous endpoints etc.) and
	 * forwarding relevant data to the next endpoint.
	 * 
	 * @param endpoints
	 * @param planAttributes
	 * @param additionalAttributesIfAny	additional attributes; only their keys are logged.
	 * @param partition
	 * @return
	 * @throws CloneNotSupportedException 
	 */
	public List<Resource> process(List<EndpointConfig> endpoints,
			Map<String, Object> planAttributes, 
			Map<String, Object> additionalAttributesIfAny,
			Partition partition) throws WebServicesSdkException, CloneNotSupportedException {

		LoggingUtil.entering(CLASS, "process", new Object[] { endpoints,
				!Objects.isNull(planAttributes)? planAttributes.keySet(): null,
				!Objects.isNull(additionalAttributesIfAny)? additionalAttributesIfAny.keySet(): null,
				partition });
		// A null partition keeps the partition from the constructor or an earlier call.
		if(null != partition) {
			this.partition = partition;
		}
		// Stays null when there are no endpoints, so callers must handle a null result.
		List<Resource> resourceObjects = null;
		if(!Util.isEmpty(endpoints)) {
			for(EndpointConfig currentEndpoint: endpoints) {
				
				LOGGER.debug("process: Attempting to process endpoint: {0}", () -> currentEndpoint.getEndpointIdentifier());
				List<Resource> resourcesFromCurrentEndpoint = null;
				// When the previous endpoint returned nothing, this endpoint runs on its own and
				// its result replaces the empty list instead of being resolved against it.
				if(!Util.isEmpty(resourceObjects)) {
					LOGGER.debug("process: Previous endpoint's response is not empty and will be considered while processing of endpoint: {0}",
							() -> currentEndpoint.getEndpointIdentifier());
					ResourceResolutionStrategy resolutionStrategy = currentEndpoint.getResourceResolutionStrategy();
					if(null == resolutionStrategy) {
						LOGGER.debug("process: No resolution strategy set. Defaulting to {0} for endpoint: {1}",
								() -> AppendResourceStrategy.class, () -> currentEndpoint.getEndpointIdentifier());
						resolutionStrategy = new AppendResourceStrategy();
					}
					
					Class<?> resolutionStrategyToLog = resolutionStrategy.getClass(); 
					LOGGER.debug("process: Resource resolution strategy for endpoint ''{0}'': {1}", 
							() -> currentEndpoint.getEndpointIdentifier(), () -> resolutionStrategyToLog);
					
					if(resolutionStrategy instanceof SimpleMergeResourceStrategy) {
						// If we have a simple one-one mapping, we run the current enpoint once for every
						// object obtained from the previous endpoint.
						resourcesFromCurrentEndpoint = new ArrayList<>();
						for(Resource resource: resourceObjects) {
							LOGGER.debug("process: Processing endpoint ''{0}'' with previous resource: {1}", 
									() -> currentEndpoint.getEndpointIdentifier(), () -> resource);
							// Each previous resource is passed as the previous response of a
							// separate call.
							List<Resource> intermediate = processEndpoint(currentEndpoint, planAttributes, resource);
							// Zero or several results both become null, so the result list stays
							// index-aligned with the previous resources. For example, three
							// previous resources where the second yields two results give [r0,
							// null, r2].
							if(Util.isEmpty(intermediate) || intermediate.size() > 1) {
								LOGGER.debug("process: Empty resource obtained for endpoint ''{0}'' with previous resource: {1}",
										() -> currentEndpoint.getEndpointIdentifier(), () -> resource);
								// A null entry keeps the position aligned with the previous resource.
								resourcesFromCurrentEndpoint.add(null);
							} else {
								resourcesFromCurrentEndpoint.add(intermediate.get(0));
							}
						}
						
					} else {
						// If we don't have a one-one mapping, the current endpoint is executed once
						// and its result is resolved against the previous resources.
						LOGGER.debug("process: Resource resolution strategy is not Simple Merge. Processing endpoint: {0}", 
								() -> currentEndpoint.getEndpointIdentifier());
						// The endpoint runs once with no previous response, and the strategy then
						// combines both lists.
						resourcesFromCurrentEndpoint = processEndpoint(currentEndpoint, planAttributes, null);
					}
					resourceObjects = resolutionStrategy.resolve(resourceObjects, resourcesFromCurrentEndpoint);
					
				} else {
					LOGGER.debug("process: Previous endpoint''s response is unavailable. Processing endpoint: {0}",
							() -> currentEndpoint.getEndpointIdentifier());
					resourceObjects = processEndpoint(currentEndpoint, planAttributes, null);
				}
				LOGGER.debug("process: Endpoint processing complete for: {0}", () -> currentEndpoint.getEndpointIdentifier());
			}
		}
		
		LoggingUtil.exiting(CLASS, "process", new Object[] { endpoints,
				!Objects.isNull(planAttributes)? planAttributes.keySet(): null,
				!Objects.isNull(additionalAttributesIfAny)? additionalAttributesIfAny.keySet(): null
		}, resourceObjects);
		return resourceObjects;
	}
	
	public List<Resource> processEndpoint(EndpointConfig endpoint, Map<String, Object> planAttributes,
			Map<String, Object> previousResponse) throws WebServicesSdkException, CloneNotSupportedException {

		LoggingUtil.entering(CLASS, "processEndpoint", new Object[] { endpoint, 
				!Objects.isNull(planAttributes)? planAttributes.keySet(): null,
				!Objects.isNull(previousResponse)? previousResponse.keySet(): null });

		// The counter never really runs out. It starts at 2 and drops to 1 at the top of each
		// pass. An auth retry or a further page puts it back to 2 before the loop condition is
		// checked, so the while condition always holds. The loop ends only through the break on
		// terminated paging or an exception.
		int retriesRemaining = 2;
		boolean authRetried = false;
		List<Resource> resourceObjectsToReturn = new ArrayList<>();

		// Authentication runs again on every pass, including each new page and each auth retry, so
		// fresh credentials are written into the application attributes before the request is
		// built.
		do {
			retriesRemaining--;
			/*
			 * The authentication object returned by the authenticate() method
			 * of an authentication provider is added into the application
			 * attributes, such that it can be referenced based on the
			 * authentication type selected (e.g. accesstoken,
			 * basicAuthCredsEncoded etc) wherever it is required by the current
			 * endpoint. e.g. if a BasicAuthentication authentication provider
			 * is used, the encoded credentials would be stored in
			 * basicAuthCredsEncoded and can be referenced by request builders.
			 */
			AuthenticationProvider<?> authProvider = endpoint.getAuthenticationProvider();
			String username = null;
			String password = null;

			LOGGER.debug("processEndpoint: Authentication provider of type ''{0}'' encountered for endpoint: {1}",
					() -> authProvider.getClass(), () -> endpoint.getEndpointIdentifier());
			// Username and password are captured only for basic and digest providers. They are
			// used only when the HTTP client is created for the first time.
			if (authProvider instanceof BasicAuthentication || authProvider instanceof DigestAuthentication) {
				username = authProvider instanceof BasicAuthentication? ((BasicAuthentication) authProvider).getUsername() :
						((DigestAuthentication) authProvider).getUsername();
				password = authProvider instanceof BasicAuthentication? ((BasicAuthentication) authProvider).getPassword() :
						((DigestAuthentication) authProvider).getPassword();
				String basicAuthValue = (String) authProvider.authenticate();
				if(!Util.isEmpty(basicAuthValue)) {
					applicationAttributes.put("basicAuthCredsEncoded", basicAuthValue);
					// putIfAbsent keeps any Authorization header the endpoint already defines. On
					// this path the endpoint's header map must already be non-null, because only
					// the token path creates it.
					endpoint.getRequestConfig().getHeaders()
						.putIfAbsent("Authorization", "$application.basicAuthCredsEncoded$");
				}
			} else if (authProvider instanceof ApiTokenAuthentication || authProvider instanceof OAuth2Authentication) {
				String accessToken = null;
				Object authenticationInfo = authProvider.authenticate();
				if (authProvider instanceof ApiTokenAuthentication) {
					accessToken = (String) authenticationInfo;
					applicationAttributes.put("accesstoken", accessToken);
				} else {
					BaseOAuth2Token tokenInfo = (BaseOAuth2Token) authenticationInfo;
					applicationAttributes.put("oauth_token_info", JsonUtil.toJson(tokenInfo));
					// A missing token type defaults to Bearer. For example, an empty type with
					// token "abc" gives "Bearer abc".
					applicationAttributes.put("accesstoken",
							Util.isEmpty(tokenInfo.getTokenType()) ? "Bearer " + tokenInfo.getAccessToken()
	  								: tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
					accessToken = (String) applicationAttributes.get("accesstoken");
				}

				// The token is split on single spaces. "Bearer abc" gives two parts; "abc" gives
				// one part and is never stripped.
				String[] accessTokenSplit = !Util.isEmpty(accessToken) ? accessToken.split(" ") : null;
				// The header check must come first so a missing Authorization header is always
				// added, even when the token is empty. When the header already has a prefix such
				// as "Bearer $application.accesstoken$" and the token is "Bearer abc", only "abc"
				// is kept, which avoids "Bearer Bearer abc". A token with more than one space is
				// left whole.
				if (checkAndAddMissingOauth2AuthorizationHeader(endpoint.getRequestConfig())
						&& !Util.isEmpty(accessTokenSplit) && accessTokenSplit.length == 2) {
					LOGGER.debug("processEndpoint: Stripping existing prefix ''{0}'' from access token.",
							() -> accessTokenSplit[0]);
					applicationAttributes.put("accesstoken", accessTokenSplit[1]);
				}
				
			} else {
				// The endpoint must carry an authentication provider; a null provider reaches this
				// call.
				authProvider.authenticate();
			}

			LOGGER.debug("processEndpoint: Attempting to build request for endpoint: {0}", () -> endpoint.getEndpointIdentifier());
			
			/*
			 * Assemble the current request. Use of stored attributes (application
			 * attributes, plan attributes or previous response) is done
			 * dynamically (on-the-fly) during request building.
			 */
			RequestConfig requestConfig = endpoint.getRequestConfig();
			// The copy keeps before-request additions out of the caller's plan attributes. The
			// before-request processor itself still receives the original map.
			Map<String, Object> requestPlanAttributes = null == planAttributes ? new HashMap<>() : new HashMap<>(planAttributes);
			Map<String, Object> beforeRequestAttributes = processBeforeRequest(endpoint, previousResponse, applicationAttributes, planAttributes, partition, null);
			if (null != beforeRequestAttributes) {
				requestPlanAttributes.putAll(beforeRequestAttributes);
			}
			HttpRequestWrapper requestWrapper = prepareRequest(endpoint, applicationAttributes, requestPlanAttributes, previousResponse, partition);
			LOGGER.debug("processEndpoint: Request creation completed for endpoint: {0}", () -> endpoint.getEndpointIdentifier());
			LOGGER.trace("processEndpoint: Request information generated for endpoint ''{0}'': {1}", 
					() -> endpoint.getEndpointIdentifier(), () -> requestWrapper);
			
			URL url = requestConfig.getUrl();
			
			// Only one client exists per mediator, so disableCookies takes effect only on the pass
			// that creates it and cannot be changed afterwards.
			if (initializeHttpClient(url, username, password, requestConfig.getSslOptions(), authProvider)) {
				/*
				 * If there is an explicit request to disable cookie support,
				 * disable it on the newly created client.
				 */
				if (null != applicationAttributes && Util.otob(applicationAttributes.get("disableCookies"))) {
					LOGGER.debug("processEndpoint: Disabling cookie support.");
					httpClientWrapper.disableCookies();
				}
			}
			HttpResponseWrapper responseWrapper = null;
			try {
				/*
				 * Execution of the request and obtaining the response.
				 */
				LOGGER.debug("processEndpoint: Attempting to trigger request for endpoint ''{0}'' at: {1}" , 
						() -> endpoint.getEndpointIdentifier(), () -> url);
				new LoggingUtil(CLASS, troubleshootEnabled).debug(
						"==> Dumping request for troubleshooting purposes: {0}", () -> requestWrapper);
				responseWrapper = httpClientWrapper.execute(requestWrapper);
				LOGGER.debug("processEndpoint: Response received for endpoint ''{0}'' from: {1}",
						() -> endpoint.getEndpointIdentifier(), () -> url);
				
				// The variable is reassigned, so an effectively final copy is needed for the
				// lambda.
				final HttpResponseWrapper responseForLogging = responseWrapper;
				if (troubleshootEnabled) {
					new LoggingUtil(CLASS, troubleshootEnabled).debug(
							"==> Dumping response for troubleshooting purposes: {0}",
							() -> responseForLogging);
				}
			} catch (HttpException e) {
				LOGGER.debug("Exception while executing request for URL {0}: {1}", () -> url, () -> e);
				
				// Test Connection requests fail at once, with no auth retry.
				if ("Test Connection".equals(endpoint.getOperationType())) {
					throw new WebServicesSdkException(e);
				}
				
				// The order of these checks matters. checkRetryTrigger re-authenticates as a side
				// effect and casts the provider, so it must run only after the retry budget and
				// the RetryableAuthentication type have been checked.
				if (retriesRemaining > 0 &&	!authRetried &&
						authProvider instanceof RetryableAuthentication && 
						checkRetryTrigger(e.getErrorCode(), e.getMessage(), endpoint)) {
					authRetried = true;
					// This undoes the decrement at the top of the loop, so the repeated request
					// runs with the same count as the failed one. The authRetried flag allows only
					// one auth retry in a row.
					retriesRemaining++; //retried for auth, not an actual retry.
					continue;
					
				} else {
					throw new WebServicesSdkException(e);
				}
			}
			// Resetting the flag after a successful call lets each later page have one auth retry
			// of its own.
			authRetried = false;
			
			// Only the response of the latest page is kept on the endpoint.
			endpoint.setRawResponse(responseWrapper);
			
			/*
			 * Parsing of the response into an object using an appropriate
			 * response parser and response mapping.
			 */
			List<Resource> pagedResourceObjects = processResources(endpoint, responseWrapper);
			// An empty or null parse result becomes an empty mutable list, so the after-response
			// and child processors always receive a list.
			if(Util.isEmpty(pagedResourceObjects)) {
				pagedResourceObjects = new ArrayList<>();
			}
			
			/*
			 * Post execution of the request, any post-processing logic is
			 * applied on the response.
			 */
			processAfterRequest(endpoint, pagedResourceObjects, applicationAttributes, partition);

			/*
			 * Evaluate if a paging processor was provided for the current
			 * endpoint and attempt to process the paging logic through this
			 * paging processor for further calls or conclude paging for this
			 * endpoint.
			 */
			LOGGER.debug("procesEndpoint: Attempting to process paging logic for endpoint: {0}",
					() -> endpoint.getEndpointIdentifier());
			// The after-response processor's result is ignored, so it can act only by changing the
			// list or the attributes it is given.
			boolean terminatePaging = processPagingLogicAndUpdateEndpoint(endpoint, responseWrapper,
					SdkUtils.getPagingType(endpoint.getRequestConfig().getHeaders()));
			LOGGER.debug("processEndpoint: Paging logic for endpoint ''{0}'' will terminate?: {1}",
					() -> endpoint.getEndpointIdentifier(), () -> terminatePaging);
			LOGGER.debug("procesEndpoint: Paging logic ended for endpoint: {0}", () -> endpoint.getEndpointIdentifier());
			
			/*
			 * Check for the presence of any child endpoints within the current
			 * endpoint. If so, apply the child endpoint processor for the
			 * resource objects obtained and aggregate the final list. This
			 * aggregated resource list is then sent up-top as the response of
			 * the current endpoint.
			 */
			if (!Util.isEmpty(endpoint.getChildEndpoints())) {
				LOGGER.debug("procesEndpoint: Attempting to process {0} child endpoints for: {1}",
						() -> null != endpoint.getChildEndpoints() ? endpoint.getChildEndpoints().size() : 0,
						() -> endpoint.getEndpointIdentifier());
				
				if (null == childEndpointProcessor) {
					childEndpointProcessor = new DefaultChildEndpointProcessor();
				}
				// The same processor instance is reused for every endpoint. These fields always
				// hold the most recently processed parent and its plan attributes.
				childEndpointProcessor.setParentEndpoint(endpoint);
				childEndpointProcessor.setPlanAttributes(planAttributes);
				LoggingUtil.debug(CLASS, "procesEndpoint: Child endpoint processor type: {0}", new Object[] { childEndpointProcessor.getClass() });
				// Child endpoints run on each page's resources before that page is added to the
				// result.
				pagedResourceObjects = childEndpointProcessor.process(pagedResourceObjects, partition);
				LOGGER.debug("procesEndpoint: Processing of {0} child endpoints completed for: {1}",
						() -> null != endpoint.getChildEndpoints() ? endpoint.getChildEndpoints().size() : 0,
						() -> endpoint.getEndpointIdentifier());
			}
			
			if(!Util.isEmpty(pagedResourceObjects)) {
				resourceObjectsToReturn.addAll(pagedResourceObjects);
			}
			if (terminatePaging) {
				break;
			}
			// This restores the decrement for the next page. Pages are therefore unlimited and are
			// bounded only by the paging processor or the data hash check.
			retriesRemaining++; //next page, not an actual retry.

		} while (retriesRemaining > 0);

		LoggingUtil.exiting(CLASS, "processEndpoint", new Object[] { endpoint, 
				!Objects.isNull(planAttributes)? planAttributes.keySet(): null,
				!Objects.isNull(previousResponse)? previousResponse.keySet(): null}, resourceObjectsToReturn);
		return resourceObjectsToReturn;
	}

	/**
	 * Initializes an HTTP client to be used for making the request.
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @param options
	 * @param authProvider
	 * @return true if a new client was created, false if one already existed
	 * @throws WebServicesSdkException
	 */
	@SuppressWarnings({ "boxing" })
	protected boolean initializeHttpClient(URL url, String username, String password, Map<String, Object> options,
			AuthenticationProvider<?> authProvider) {

		// The first call fixes the host, port, scheme, credentials and SSL options for every later
		// endpoint run by this mediator.
		if (null != httpClientWrapper)
			return false;

		try {
			if (authProvider instanceof DigestAuthentication) {
				// URL.getPort() returns -1 when the URL has no explicit port.
				this.httpClientWrapper = HttpClientWrapper.configureDigest(url.getHost(), url.getPort(),
						"https".equals(url.getProtocol()), username, password, options);
			} else {
				this.httpClientWrapper = HttpClientWrapper.configure(url.getHost(), url.getPort(),
						"https".equals(url.getProtocol()), username, password, options);
			}
		} catch (HttpException e) {
			String msg = MessageFormat.format("Unable to initialize HTTP client. Request ''{0}'' aborted.", url);
			LOGGER.error(() -> msg, e);
			throw new WebServicesSdkException(msg, e);
		}

		return true;
	}

	/**
	 * Closes and releases any resources used or held by the execution mediator.
	 */
	@Override
	public void close() {
		LoggingUtil.entering(CLASS, "close", null);
		if(null != httpClientWrapper) {
			try {
				httpClientWrapper.close();
			} catch (IOException e) {
				// Close errors are logged and not rethrown, so close never throws IOException.
				LoggingUtil.error(CLASS, "Error closing HTTP client: {0}", new Object[] { e.getMessage() }, e);
			}
		}
		LoggingUtil.exiting(CLASS, "close", null, null);
	}

	/**
	 * Parses the response of an endpoint into a list of resource objects using
	 * the configured response parser derived from the response and
	 * content-type.
	 * 
	 * @param endpoint
	 * @return
	 */
	protected List<Resource> processResources(EndpointConfig endpoint, HttpResponseWrapper responseWrapper) {

		LOGGER.debug("processEndpoint: Attempting to process response of endpoint: {0}",
				() -> endpoint.getEndpointIdentifier());
		HttpResponseParser responseParser = endpoint.getResponseConfig().getResponseParser();
		// A parser derived from the headers is not stored on the response config.
		if (null == responseParser)
			responseParser = SdkUtils.getResponseParser(endpoint.getRequestConfig().getHeaders());
		
		/*
		 * responseParser is re-assigned, so an effectively final copy is used
		 * inside the lambda.
		 */
		final Class<?> responseParserForLogging = responseParser.getClass(); 
		LOGGER.debug(() -> "processEndpoint: Initialized response parser of type: " + responseParserForLogging);

		ResponseConfig responseConfig = endpoint.getResponseConfig();
		// Namespace mappings are set on each call because the parser instance may be shared.
		if(responseConfig instanceof XmlResponseConfig && responseParser instanceof XmlResponseParser) {
			((XmlResponseParser) responseParser).setNamespaceMappings(((XmlResponseConfig) responseConfig).getNamespaceMappings());
		}
		List<Resource> resourceObjects = responseParser.parseResources(responseWrapper.getResponse(),
				responseConfig.getRootPath(), responseConfig.getAttributeMapping());

		LOGGER.debug("processEndpoint: Parsed {0} resource objects from response of endpoint: {1}",
				() -> Util.isEmpty(resourceObjects) ? 0 : resourceObjects.size(), () -> endpoint.getEndpointIdentifier());
		LOGGER.trace("processEndpoint: Resource objects of endpoint ''{0}'': {1}", 
				() -> endpoint.getEndpointIdentifier(), () -> resourceObjects);
		return resourceObjects;
	}
	
	private boolean checkAndAddMissingOauth2AuthorizationHeader(RequestConfig requestConfig) {
		LoggingUtil.entering(CLASS, "checkAndAddMissingOauth2AuthorizationHeader", new Object[] { requestConfig });
		Map<String, String> headers = requestConfig.getHeaders();
		// A missing header map is created and stored on the request config so the added header
		// persists.
		if (null == headers) {
			headers = new HashMap<>();
			requestConfig.setHeaders(headers);
		}
		boolean containsPrefix = false;
		if (headers.containsKey("Authorization")) {
			if (headers.get("Authorization").contains("$application.accesstoken$")) {
				LOGGER.debug("Authorization header present in the endpoint!");
				String[] tokenSplit = headers.get("Authorization").trim().split(" ");
				// This is true only when the header holds the access token placeholder and splits
				// into exactly two parts. A doubled inner space produces an empty part, so it does
				// not count as a prefix.
				containsPrefix = tokenSplit.length == 2;
				LOGGER.debug("Authorization header contains prefix: " + tokenSplit[0]);
			}
		} else {
			LOGGER.debug("Explicitly setting missing authorization header in the endpoint!");
			// The header is added with no prefix, so the caller keeps the full "type token" value.
			headers.put("Authorization", "$application.accesstoken$");
		}
		LoggingUtil.exiting(CLASS, "checkAndAddMissingOauth2AuthorizationHeader", new Object[] { requestConfig }, containsPrefix);
		return containsPrefix;
	}
	
	/**
	 * Executes the paging processor associated with an endpoint for additional pages
	 * of data.
	 * 
	 * @param endpoint
	 * @param responseWrapper - complete http response object.
	 * @param paginatorType
	 * @return
	 */
	protected boolean processPagingLogicAndUpdateEndpoint(EndpointConfig endpoint, 
			HttpResponseWrapper responseWrapper, PagingConstants.PaginatorType paginatorType) {

		BasePagingProcessor pagingProcessor = endpoint.getPagingProcessor();
		// Without a paging processor the endpoint is requested exactly once per pass.
		if (null == pagingProcessor) {
			LOGGER.info(() -> "No paging processor present for endpoint '" + endpoint.getEndpointIdentifier() + "', terminating paging.");
			return true;
		}
		
		LOGGER.info(() -> "Begin paging processing for endpoint '" + endpoint.getEndpointIdentifier() + "' using " 
				+ pagingProcessor.getClass().getSimpleName());
		pagingProcessor.process();
		StringBuilder msgBuilder = new StringBuilder("Paging logic processing ended for endpoint '" 
				+ endpoint.getEndpointIdentifier() + "'.");
	
		/*
		 * The paging processor decides whether paging terminates. If it does
		 * not, the data hash of the response is compared with the previous
		 * one; an unchanged hash means the same data is being returned again,
		 * so paging is terminated to avoid an endless loop.
		 */
		if (pagingProcessor.isTerminate()) {
			msgBuilder.append(" Paging terminated: ");
			
		} else { // Let's evaluate the data contents.
			String currentDataHash, previousDataHash;
			try {
				
				LOGGER.debug(() -> "Calculating data hash value for endpoint: " + endpoint.getEndpointIdentifier());
				currentDataHash = calculateDataHash(responseWrapper.getResponse());

			} catch (NoSuchAlgorithmException e) {
				throw new WebServicesSdkException(e);
			}
			// The first page has no stored hash, so it never terminates here.
			previousDataHash = pagingProcessor.getDataHash();

			/*
			 * If a previous data hash is not set, or differs from the current
			 * one, the current data hash is stored without terminating the
			 * paging. If both are the same, paging is terminated.
			 */
			if (Util.isEmpty(previousDataHash) || !previousDataHash.equals(currentDataHash)) {
				// A different hash leaves the processor's terminate flag as it was, so paging
				// continues.
				pagingProcessor.setDataHash(currentDataHash);
				msgBuilder.append(" Data hash is different. Paging terminated: ");
				
			} else {
				// An unchanged hash means the same data came back again, so paging is forced to
				// stop.
				pagingProcessor.setTerminate(true);
				msgBuilder.append(" Data hash is same.");
			}
		}
		LOGGER.info(() -> msgBuilder.toString() + pagingProcessor.isTerminate());
		return pagingProcessor.isTerminate();
	}

	/**
	 * Calculates an MD5 data hash for a string.
	 * 
	 * @param response
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	protected static String calculateDataHash(String response) throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("MD5");
		
		// A null or empty response hashes as an empty byte array. getBytes() uses the platform
		// default charset.
		md.update(!Util.isEmpty(response) ? response.getBytes() : "".getBytes());
		byte[] digest = md.digest();
		// MD5 gives 16 bytes, so the hash is always 32 uppercase hex characters.
		return DatatypeConverter.printHexBinary(digest).toUpperCase();
	}

	/**
	 * Checks whether an error should trigger re-authentication and, if so,
	 * re-authenticates.
	 * 
	 * @param errorCode
	 * @param message	response message, most likely JSON payload.
	 * @param endpoint
	 * @return
	 */
	private boolean checkRetryTrigger(int errorCode, String message, EndpointConfig endpoint) {
		// A 401 always triggers. Configured status codes and body substrings are checked only when
		// it does not.
		boolean trigger = errorCode == HttpURLConnection.HTTP_UNAUTHORIZED;
		
		if(!trigger) {
			Set<Integer> errorCodes = endpoint.getResponseConfig().getPossibleHttpErrorCodes();
			if(!Util.isEmpty(errorCodes) && errorCodes.contains(errorCode)) {
				LOGGER.debug("==> Status code ''{0}'' encountered in response.", () -> errorCode);
				trigger = true;
			}
		}

		if(!trigger) {
			Set<String> errorMsgs = endpoint.getResponseConfig().getPossibleHttpErrorMessages();
			if(!Util.isEmpty(message) && !Util.isEmpty(errorMsgs)) {
				for(String errorMsg: errorMsgs) {
					// A substring match anywhere in the body is enough; the first match ends the
					// search.
					if(message.contains(errorMsg)) {
						LOGGER.debug("==> Error message ''{0}'' found in response body.", () -> errorMsg);
						trigger = true;
						break;
					}
				}
			}
		}

		// The cast holds because the only caller checks for RetryableAuthentication first.
		if (trigger) {
			LOGGER.debug("Attempting to re-trigger authentication mechanism...");
			((RetryableAuthentication) endpoint.getAuthenticationProvider()).reauthenticate();
		}
		return trigger;
	}

	/**
	 * Prepares an request to be used for an endpoint call, optionally injecting
	 * any required data for the request from application attributes, plan
	 * attributes, or previous response.
	 * 
	 * @param endpointConfig
	 * @param applicationAttributes
	 * @param planAttributes
	 * @param previousResponse
	 * @param partition 
	 * @return
	 * @throws CloneNotSupportedException 
	 */
	protected HttpRequestWrapper prepareRequest(EndpointConfig endpointConfig,
			Map<String, Object> applicationAttributes,
			Map<String, Object> planAttributes,
			Map<String, Object> previousResponse, Partition partition)
					throws WebServicesSdkRequestException, CloneNotSupportedException {
		HttpRequestBuilder requestBuilder = endpointConfig.getRequestConfig().getRequestBuilder();
		/*
		 * If an endpoint (or a child endpoint) does not have a request builder
		 * associated with it, inherit that of the parent's and keep it for the
		 * current endpoint as well.
		 */
		if (null == requestBuilder && null != endpointConfig.getParent()) {
			// The parent's builder is stored on the child, so later calls skip this lookup. Only
			// the direct parent is consulted.
			requestBuilder = endpointConfig.getParent().getRequestConfig().getRequestBuilder();
			endpointConfig.getRequestConfig().setRequestBuilder(requestBuilder);
		}

		/*
		 * Fall back to a request builder derived from the request headers.
		 */
		if (null == requestBuilder)
			requestBuilder = SdkUtils.getRequestBuilder(endpointConfig.getRequestConfig().getHeaders());
		// A builder derived from the headers is not stored and is derived again on each call.
		return requestBuilder.buildRequest(endpointConfig, applicationAttributes, planAttributes,
				previousResponse, partition);
	}
	

	/**
	 * This is an inner class, so every implementation needs an enclosing mediator instance.
	 */
	public abstract class AbstractChildEndpointProcessor implements ChildEndpointProcessor {
		protected EndpointConfig endpoint;
		protected Map<String, Object> planAttributes;
		protected Partition partition;
		
		public void setParentEndpoint(EndpointConfig endpoint) {
			this.endpoint = endpoint;
		}
		public void setPlanAttributes(Map<String, Object> planAttributes) {
			this.planAttributes = planAttributes;
		}
	}
	
	/**
	 * This is non-static so it can call the mediator's processEndpoint and logger.
	 */
	public class DefaultChildEndpointProcessor extends AbstractChildEndpointProcessor  {
		
		final Class<DefaultChildEndpointProcessor> childClass = DefaultChildEndpointProcessor.class;
		
		public DefaultChildEndpointProcessor() {	
		}
		
		/**
		 * Executes all child endpoints of the parent endpoint in turn.
		 * 
		 * @param resources
		 * @param partition
		 * @return
		 * @throws WebServicesSdkException
		 * @throws CloneNotSupportedException
		 */
		@Override
		public List<Resource> process(List<Resource> resources, Partition partition)
				throws WebServicesSdkException, CloneNotSupportedException {

			if (!Util.isEmpty(endpoint.getChildEndpoints())) {
				// The children are chained: each child's resolved output becomes the input
				// resources of the next child.
				for (EndpointConfig childEndpoint : endpoint.getChildEndpoints()) {
					resources = processChildEndpoint(childEndpoint, resources,
							 partition);
				}
			}
			
			return resources;
		}
		@Override
		public List<Resource> process(List<Resource> parentEndpointResources)
				throws WebServicesSdkException, CloneNotSupportedException {
			// This overload runs the children with no partition.
			return process(parentEndpointResources, null);
		}
		
		/**
		 * Executes one of the given child endpoints for the resource object
		 * provided.
		 * 
		 * @param childEndpoint
		 * @param resources
		 * @param partition
		 * @return
		 * @throws WebServicesSdkException
		 * @throws CloneNotSupportedException
		 */
		protected List<Resource> processChildEndpoint(EndpointConfig childEndpoint, List<Resource> resources,
				 Partition partition) throws WebServicesSdkException, CloneNotSupportedException {

			ResourceResolutionStrategy resolutionStrategy = childEndpoint.getResourceResolutionStrategy();
			if(null == resolutionStrategy) {
				LOGGER.debug("processEndpoint: No resource resolution strategy set. Defaulting to {0} for endpoint: {1}",
						() -> AppendResourceStrategy.class, () -> endpoint.getEndpointIdentifier());
				resolutionStrategy = new AppendResourceStrategy();
			}
			List<Resource> childResources = null;
			
			if (resolutionStrategy instanceof SimpleMergeResourceStrategy) {
				// If there is an one-one mapping, then we run the current
				// endpoint once for every
				// resource object obtained from the previous endpoint.
				if (!Util.isEmpty(resources)) {
					// An empty input list leaves childResources null for the strategy.
					childResources = new ArrayList<>();
					for (Resource resource : resources) {

						List<Resource> intermediate = processEndpoint(childEndpoint, 
								planAttributes, resource);
						// Any result count other than one adds null, which keeps positions aligned
						// with the parent resources.
						if(!Util.isEmpty(intermediate) && intermediate.size() ==1) {
							childResources.add(intermediate.get(0));
						} else {
							childResources.add(null);
						}
					}
				}

			} else {
				// If it is not a 1 to 1 mapping, the child endpoint is
				// executed once and its results are collected.
				childResources = processEndpoint(childEndpoint, planAttributes, 
						null);
			}

			// Combine the parent resources with the output received from the
			// child endpoint using the resolution strategy.
			Class<?> resolutionStrategyForLogging = resolutionStrategy.getClass();
			LOGGER.debug("process: Resolving resource objects of previous endpoint and current endpoint {0} using {1}", 
					() -> childEndpoint.getEndpointIdentifier(), () -> resolutionStrategyForLogging);
			// The resolved list replaces the parent resources for the next child.
			resources = resolutionStrategy.resolve(resources, childResources);
			
			return resources;
		}
	}
}
