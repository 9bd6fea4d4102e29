/*
 * Unchecked exception for failures during endpoint code generation, as declared by
 * EndpointGenerator.generate. Every constructor delegates to WebServicesSdkException, whose
 * cause-only form uses the cause's message or, failing that, its class.
 */
package connector.sdk.webservices.exception;

/**
 * An exception which occurs during code generation.
 */
public class WebServicesSdkEndpointGeneratorException extends
		WebServicesSdkException {
	private static final long serialVersionUID = -5284989097998685057L;

	public WebServicesSdkEndpointGeneratorException() {
		super();

	}

	public WebServicesSdkEndpointGeneratorException(String message) {
		super(message);

	}

	public WebServicesSdkEndpointGeneratorException(Throwable throwable) {
		super(throwable);

	}

	public WebServicesSdkEndpointGeneratorException(String message,
			Throwable throwable) {
		super(message, throwable);

	}
}
