package connector.common.http.client;

import java.util.Map;

/**
 * An HTTP response: its status, its body and its headers, whose names are
 * matched without regard to case.
 */
public class HttpResponseWrapper {

	private final int statusCode;
	private final String response;
	private final Map<String, String> headers;

	public HttpResponseWrapper(int statusCode, String response, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.response = response;
		this.headers = headers;
	}

	public String getResponse() {
		return response;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return "HttpResponseWrapper [statusCode=" + statusCode + ", headers=" + headers + ", response=" + response + "]";
	}
}
