package connector.sdk.webservices;

/**
 * Constants of the web services SDK.
 */
public final class WebServicesSdkConstants {

	public enum HTTP_METHOD {
		GET, POST, PUT, PATCH, DELETE, HEAD
	}

	private WebServicesSdkConstants() {
	}
}
