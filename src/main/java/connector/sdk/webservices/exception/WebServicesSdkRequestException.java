/*
 * Unchecked exception for failures while handling an HTTP request. The constructors only forward
 * to WebServicesSdkException, so a cause-only instance reuses the cause's message or its class
 * text.
 */
package connector.sdk.webservices.exception;

/**
 * An exception which occurs during HTTP request handling.
 */
public class WebServicesSdkRequestException extends WebServicesSdkException {
	private static final long serialVersionUID = -1498743868075776986L;

	public WebServicesSdkRequestException() {
		super();

	}

	public WebServicesSdkRequestException(String message) {
		super(message);

	}

	public WebServicesSdkRequestException(Throwable throwable) {
		super(throwable);

	}

	public WebServicesSdkRequestException(String message, Throwable throwable) {
		super(message, throwable);

	}
}
