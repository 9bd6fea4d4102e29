/*
 * Configures one endpoint as a node in a tree. createChildEndpoint links a child to its parent,
 * and lookups of attributes and of the authentication provider climb the parent chain until they
 * find a value. The request, response, paging, resolution strategy and the two hooks belong to
 * each node alone and are not inherited. rawResponse changes with every response, so an instance
 * also holds the state of its latest call, which the paging steps read.
 */
package connector.sdk.webservices;

import connector.common.http.client.HttpResponseWrapper;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An endpoint of a plan: its request and response, authentication, paging,
 * the strategy by which its resources are resolved against the previous
 * ones, and its child endpoints. A child without an authentication provider
 * or an attribute of its own takes its parent's.
 */
public class EndpointConfig {

	/**
	 * Runs before the request of an endpoint is sent.
	 */
	public interface BeforeRequestProcessor {
		Map<String, Object> process(Map<String, Object> previousResponse, Map<String, Object> applicationAttributes,
				Map<String, Object> planAttributes, Partition partition);
	}

	/**
	 * Runs on the resources parsed from each response of an endpoint.
	 */
	public interface AfterResponseProcessor {
		Map<String, Object> process(List<Resource> resources, Map<String, Object> applicationAttributes,
				Partition partition);
	}

	private final String endpointIdentifier;
	private final String operationType;
	/**
	 * Set only by createChildEndpoint. It is null for a root endpoint, which ends the lookups of
	 * getAttribute and getAuthenticationProvider.
	 */
	private EndpointConfig parent;
	/**
	 * Children are kept in creation order. The list itself is returned by getChildEndpoints, so
	 * callers that change it change the tree.
	 */
	private final List<EndpointConfig> childEndpoints = new ArrayList<>();
	/**
	 * Holds only this node's own attributes. Inherited values are reached through getAttribute.
	 */
	private final Map<String, Object> attributes = new HashMap<>();
	private RequestConfig requestConfig;
	private ResponseConfig responseConfig;
	private AuthenticationProvider<?> authenticationProvider;
	private ResourceResolutionStrategy resourceResolutionStrategy;
	private BasePagingProcessor pagingProcessor;
	/**
	 * Overwritten by each response and never read from the parent.
	 */
	private HttpResponseWrapper rawResponse;
	private BeforeRequestProcessor beforeRequestProcessor;
	private AfterResponseProcessor afterResponseProcessor;

	public EndpointConfig(String endpointIdentifier, String operationType) {
		this.endpointIdentifier = endpointIdentifier;
		this.operationType = operationType;
	}

	public String getEndpointIdentifier() {
		return endpointIdentifier;
	}

	public String getOperationType() {
		return operationType;
	}

	/**
	 * Creates a child endpoint of the same operation type.
	 */
	public EndpointConfig createChildEndpoint(String endpointIdentifier) {
		// The child always takes the parent's operation type; there is no way to give it another.
		EndpointConfig child = new EndpointConfig(endpointIdentifier, operationType);
		child.parent = this;
		childEndpoints.add(child);
		return child;
	}

	public List<EndpointConfig> getChildEndpoints() {
		return childEndpoints;
	}

	public EndpointConfig getParent() {
		return parent;
	}

	public Object getAttribute(String name) {
		// A key present here wins even when its value is null, while a missing key defers to the
		// parent. For example, when the parent sets "page" to 2 and the child sets nothing, the
		// child reads 2. After child.setAttribute("page", null) the child reads null.
		return attributes.containsKey(name) || null == parent ? attributes.get(name) : parent.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public RequestConfig getRequestConfig() {
		return requestConfig;
	}

	public void setRequestConfig(RequestConfig requestConfig) {
		this.requestConfig = requestConfig;
	}

	public ResponseConfig getResponseConfig() {
		return responseConfig;
	}

	public void setResponseConfig(ResponseConfig responseConfig) {
		this.responseConfig = responseConfig;
	}

	public AuthenticationProvider<?> getAuthenticationProvider() {
		// Unlike getAttribute, a null provider here falls back to the parent, so a child cannot
		// clear an inherited provider, only replace it.
		return null == authenticationProvider && null != parent ? parent.getAuthenticationProvider()
				: authenticationProvider;
	}

	public void setAuthenticationProvider(AuthenticationProvider<?> authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

	public ResourceResolutionStrategy getResourceResolutionStrategy() {
		return resourceResolutionStrategy;
	}

	public void setResourceResolutionStrategy(ResourceResolutionStrategy resourceResolutionStrategy) {
		this.resourceResolutionStrategy = resourceResolutionStrategy;
	}

	public BasePagingProcessor getPagingProcessor() {
		return pagingProcessor;
	}

	public void setPagingProcessor(BasePagingProcessor pagingProcessor) {
		this.pagingProcessor = pagingProcessor;
	}

	/**
	 * The last response of this endpoint, which the paging steps read.
	 */
	public HttpResponseWrapper getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(HttpResponseWrapper rawResponse) {
		this.rawResponse = rawResponse;
	}

	public BeforeRequestProcessor getBeforeRequestProcessor() {
		return beforeRequestProcessor;
	}

	public void setBeforeRequestProcessor(BeforeRequestProcessor beforeRequestProcessor) {
		this.beforeRequestProcessor = beforeRequestProcessor;
	}

	public AfterResponseProcessor getAfterResponseProcessor() {
		return afterResponseProcessor;
	}

	public void setAfterResponseProcessor(AfterResponseProcessor afterResponseProcessor) {
		this.afterResponseProcessor = afterResponseProcessor;
	}

	@Override
	public String toString() {
		// Children are printed recursively through their own toString. The parent is left out,
		// which would otherwise print the tree again from each child.
		return "EndpointConfig [endpointIdentifier=" + endpointIdentifier + ", operationType=" + operationType
				+ ", requestConfig=" + requestConfig + ", responseConfig=" + responseConfig + ", childEndpoints="
				+ childEndpoints + "]";
	}
}
