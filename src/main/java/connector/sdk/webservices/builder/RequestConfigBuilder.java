/*
 * Holds request settings and turns them into a RequestConfig, validating the URL on build. The
 * method defaults to GET, and headers and SSL options default to empty maps.
 */
package connector.sdk.webservices.builder;

import connector.common.Util;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.request.HttpRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RequestConfigBuilder {
	private String url;
	private WebServicesSdkConstants.HTTP_METHOD httpMethod = WebServicesSdkConstants.HTTP_METHOD.GET;
	private Map<String, String> headers = new HashMap<>();
	private Object body;
	private Map<String, Object> sslOptions = new HashMap<>();
	private HttpRequestBuilder requestBuilder;

	public RequestConfigBuilder url(String url) {
		this.url = url;
		return this;
	}

	public RequestConfigBuilder httpMethod(WebServicesSdkConstants.HTTP_METHOD httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	/**
	 * The given map is stored as it is, not copied, so later changes by the caller show up in what
	 * build passes on.
	 */
	public RequestConfigBuilder headers(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public RequestConfigBuilder body(Object body) {
		this.body = body;
		return this;
	}

	public RequestConfigBuilder sslOptions(Map<String, Object> sslOptions) {
		this.sslOptions = sslOptions;
		return this;
	}

	public RequestConfigBuilder requestBuilder(final HttpRequestBuilder requestBuilder) {
		this.requestBuilder = requestBuilder;
		return this;
	}

	/**
	 * Fails with NullPointerException for an empty URL. A malformed one, such as "example" with no
	 * scheme, fails with WebServicesSdkException wrapping the MalformedURLException.
	 */
	public RequestConfig build() {
		RequestConfig requestConfig = new RequestConfig(this.httpMethod);
		if (Util.isEmpty(url)) {
			throw new NullPointerException("Endpoint URL cannot be empty.");
		}
		try {
			requestConfig.setUrl(new URL(url));
		} catch (MalformedURLException e) {
			throw new WebServicesSdkException(e.getMessage(), e);
		}
		requestConfig.setBody(body);

		// Null maps set through the setters are skipped, so RequestConfig keeps whatever value it
		// already had.
		if (!Objects.isNull(headers)) {
			requestConfig.setHeaders(headers);
		}

		if (!Objects.isNull(sslOptions)) {
			requestConfig.setSslOptions(sslOptions);
		}

		requestConfig.setRequestBuilder(requestBuilder);

		return requestConfig;
	}
}
