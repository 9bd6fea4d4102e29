/*
 * Unchecked root of the SDK's exception types, extending RuntimeException so that none needs
 * declaring. The subclasses forward their arguments to these constructors.
 */
package connector.sdk.webservices.exception;

/**
 * An base exception class. All the other exceptions extending it.
 */
public class WebServicesSdkException extends RuntimeException {
	private static final long serialVersionUID = -5154591698036359518L;

	public WebServicesSdkException() {

	}

	public WebServicesSdkException(String message) {
		super(message);

	}

	public WebServicesSdkException(Throwable throwable) {
		// When the cause has no message, its Class.toString() text, such as "class
		// java.io.IOException", becomes the message.
		this(null != throwable.getMessage() ? throwable.getMessage()
				: throwable.getClass().toString(), throwable);

	}

	public WebServicesSdkException(String message, Throwable throwable) {
		super(message, throwable);

	}
}
