package connector.sdk.webservices.paging;

import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.paging.PagingConstants.PaginatorType;

public class PagingFactory {

	/**
	 * Method to provide {@link PaginatorType} based on input content type.
	 * Default returned type will be JSON
	 */
	public static final PaginatorType getPaginatorType(String responseType) {
		// return default json if response type is null or empty
		if (Util.isNullOrEmpty(responseType)) {
			return PaginatorType.JSON;
		}
		// check for json/xml content type else fallback to default json
		if (!responseType.toLowerCase().contains("json")) {
			// Matching is a case-insensitive substring test. json anywhere wins, then xml, so
			// text/xml gives XML and text/plain falls back to JSON.
			if(responseType.toLowerCase().contains("xml"))
				return PaginatorType.XML;
			else
				return PaginatorType.JSON;
		}
		return PaginatorType.JSON;

	}

	/**
	 * Method to derive the variable resolver based on input paginator type
	 */
	public static final VariableResolver getVariableResolver(PaginatorType type, EndpointConfig endpointConfig) {
		// A null type makes the switch throw NullPointerException instead of reaching the default
		// branch.
		switch (type) {
		case JSON:
			return new WebServicesJsonVariableResolver(endpointConfig);
		case XML:
			return new WebServicesXmlVariableResolver(endpointConfig);
		// Reached only by a PaginatorType that has no case here.
		default:
			throw new WebServicesSdkException("Unsupported paging type: " + type);
		}

	}

	/**
	 * Method to derive the variable modifier based on input paginator type
	 */
	public static final VariableModifier getVariableModifier(PaginatorType type, EndpointConfig endpointConfig) {
		switch (type) {
		case JSON:
			return new WebServicesJsonVariableModifier(endpointConfig);
		case XML:
			return new WebServicesXmlVariableModifier(endpointConfig);
		default:
			throw new WebServicesSdkException("Unsupported paging type: " + type);
		}
	}

}
