/*
 * Unchecked exception for failures while handling an HTTP response. Each constructor passes its
 * arguments to WebServicesSdkException, so wrapping a bare cause takes that cause's message, or
 * its class text when there is none.
 */
package connector.sdk.webservices.exception;

/**
 * An exception which occurs during HTTP response handling.
 */
public class WebServicesSdkResponseException extends WebServicesSdkException {
	private static final long serialVersionUID = -1175386121391709830L;

	public WebServicesSdkResponseException() {
		super();

	}

	public WebServicesSdkResponseException(String message) {
		super(message);

	}

	public WebServicesSdkResponseException(Throwable throwable) {
		super(throwable);
	}

	public WebServicesSdkResponseException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
