/*
 * Picks an HTTP request builder from a content-type string by case-insensitive checks in a fixed
 * order. An empty type or any type containing "json" gives a JSON builder, then "xml" gives an XML
 * builder, then a form-urlencoded prefix gives a URL-encoded builder, and anything else falls back
 * to JSON.
 */
package connector.sdk.webservices.request;

import connector.common.LoggingUtil;
import connector.common.Util;

public final class RequestFactory {

	private static final Class<RequestFactory> CLASS = RequestFactory.class;

	private RequestFactory() {

	}

	public static HttpRequestBuilder getRequestBuilder(String requestType) {
		LoggingUtil.entering(CLASS, "getRequestBuilder", requestType);

		HttpRequestBuilder requestBuilder;
		// JSON is tested first, so a type that contains both "json" and "xml" yields a JSON
		// builder.
		if(Util.isEmpty(requestType) || requestType.toLowerCase().contains("json")){
			requestBuilder = new JsonRequestBuilder();
		}
		else if(requestType.toLowerCase().contains("xml")){
			requestBuilder = new XmlRequestBuilder();
		}
		else if (requestType.toLowerCase().startsWith("application/x-www-form-urlencoded")){
			requestBuilder = new UrlEncodedRequestBuilder();
		}
		else{
			requestBuilder = new JsonRequestBuilder();
		}

		LoggingUtil.exiting(CLASS, "getRequestBuilder", new Object[]{requestType}, requestBuilder.getClass());
		return requestBuilder;
	}

}
