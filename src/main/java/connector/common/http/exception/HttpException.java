package connector.common.http.exception;

/**
 * A request that failed: a response that is no success, whose message is the
 * response body, or a request that could not be sent.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 3104584212930478937L;

	private final int errorCode;

	public HttpException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = -1;
	}

	/**
	 * The status code of the response, or -1 when there was no response.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
