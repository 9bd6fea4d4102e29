/*
 * Unchecked exception for failures while handling authentication. Each constructor forwards to
 * WebServicesSdkException, so the cause-only form takes its message from that cause.
 */
package connector.sdk.webservices.exception;

/**
 * An exception which occurs during authentication handling.
 */
public class WebServicesSdkAuthException extends WebServicesSdkException {
	private static final long serialVersionUID = 2201670811485452512L;

	public WebServicesSdkAuthException() {
		super();

	}

	public WebServicesSdkAuthException(String message) {
		super(message);

	}

	public WebServicesSdkAuthException(Throwable throwable) {
		super(throwable);

	}

	public WebServicesSdkAuthException(String message, Throwable throwable) {
		super(message, throwable);

	}
}
