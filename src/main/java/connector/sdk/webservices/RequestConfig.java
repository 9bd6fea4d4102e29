package connector.sdk.webservices;

import connector.sdk.webservices.request.HttpRequestBuilder;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The request of an endpoint: method, URL, headers and body, any of which may
 * hold placeholders, the client options and the request builder.
 */
public class RequestConfig {

	private final WebServicesSdkConstants.HTTP_METHOD httpMethod;
	private URL url;
	private Map<String, String> headers = new HashMap<>();
	private Object body;
	private Map<String, Object> sslOptions = new HashMap<>();
	private HttpRequestBuilder requestBuilder;

	public RequestConfig(WebServicesSdkConstants.HTTP_METHOD httpMethod) {
		this.httpMethod = httpMethod;
	}

	public WebServicesSdkConstants.HTTP_METHOD getHttpMethod() {
		return httpMethod;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * A raw body, or form data as a map.
	 */
	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public Map<String, Object> getSslOptions() {
		return sslOptions;
	}

	public void setSslOptions(Map<String, Object> sslOptions) {
		this.sslOptions = sslOptions;
	}

	public HttpRequestBuilder getRequestBuilder() {
		return requestBuilder;
	}

	public void setRequestBuilder(HttpRequestBuilder requestBuilder) {
		this.requestBuilder = requestBuilder;
	}

	@Override
	public String toString() {
		return "RequestConfig [httpMethod=" + httpMethod + ", url=" + url + ", headers=" + headers + ", body=" + body
				+ ", sslOptions=" + sslOptions + "]";
	}
}
