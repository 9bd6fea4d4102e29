package connector.common.http.client;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * An HTTP request with the status codes that count as success and the error
 * codes and messages that its response may hold.
 */
public class HttpRequestWrapper {

	public enum Type {
		GET, POST, PUT, PATCH, DELETE, HEAD
	}

	private final Type type;
	private final String url;
	private final Map<String, String> headers;
	private final Object body;
	private final String[] successCodes;
	private final Set<Integer> possibleErrorCodes;
	private final Set<String> possibleErrorMessages;

	/**
	 * @param body         a raw body, or form data as a map
	 * @param successCodes status codes or patterns such as "2**"; none means
	 *                     any 2xx status
	 */
	public HttpRequestWrapper(Type type, String url, Map<String, String> headers, Object body, String[] successCodes,
			Set<Integer> possibleErrorCodes, Set<String> possibleErrorMessages) {
		this.type = type;
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.successCodes = successCodes;
		this.possibleErrorCodes = possibleErrorCodes;
		this.possibleErrorMessages = possibleErrorMessages;
	}

	public Type getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Object getBody() {
		return body;
	}

	public String[] getSuccessCodes() {
		return successCodes;
	}

	public Set<String> getPossibleErrorMessages() {
		return possibleErrorMessages;
	}

	@Override
	public String toString() {
		return "HttpRequestWrapper [type=" + type + ", url=" + url + ", headers=" + headers + ", body=" + body
				+ ", successCodes=" + Arrays.toString(successCodes) + ", possibleErrorCodes=" + possibleErrorCodes
				+ ", possibleErrorMessages=" + possibleErrorMessages + "]";
	}
}
