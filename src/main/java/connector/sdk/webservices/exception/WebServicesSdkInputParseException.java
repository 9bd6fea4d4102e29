/*
 * Unchecked exception raised when input such as a cURL command cannot be parsed into an endpoint
 * configuration. Its toString prints the message and the cause inside brackets.
 */
package connector.sdk.webservices.exception;

public class WebServicesSdkInputParseException extends WebServicesSdkException {

	private static final long serialVersionUID = 1L;

	public WebServicesSdkInputParseException() {
		super();
	}

	public WebServicesSdkInputParseException(String message) {
		super(message);
	}

	public WebServicesSdkInputParseException(String message, Throwable t) {
		super(message, t);
	}

	@Override
	public String toString() {
		return "WebServicesSdkInputParseException [Message=" + this.getMessage()
				+ ", Cause=" + this.getCause() + "]";
	}
}
