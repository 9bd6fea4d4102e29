package connector.sdk.webservices;

import connector.sdk.webservices.paging.PagingConstants.PaginatorType;
import connector.sdk.webservices.paging.PagingFactory;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.request.RequestFactory;
import connector.sdk.webservices.response.HttpResponseParser;
import connector.sdk.webservices.response.ResponseFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the SDK: the request builder, response parser and paging type
 * that the request headers ask for, and the namespaces of an XML text.
 */
public final class SdkUtils {

	private static final Pattern NAMESPACE_DECLARATION = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*[\"']([^\"']*)[\"']");

	private SdkUtils() {
	}

	/**
	 * The prefixed namespace declarations of an XML text, prefix to URI; the
	 * first declaration of a prefix wins.
	 */
	public static Map<String, String> extractNamespaces(String xml) {
		Map<String, String> namespaces = new HashMap<>();
		if (null != xml) {
			Matcher matcher = NAMESPACE_DECLARATION.matcher(xml);
			while (matcher.find()) {
				namespaces.putIfAbsent(matcher.group(1), matcher.group(2));
			}
		}
		return namespaces;
	}

	/**
	 * The paging type for the response type: the Accept header, else the
	 * Content-Type header.
	 */
	public static PaginatorType getPagingType(Map<String, String> headers) {
		return PagingFactory.getPaginatorType(responseType(headers));
	}

	/**
	 * The request builder for the Content-Type header.
	 */
	public static HttpRequestBuilder getRequestBuilder(Map<String, String> headers) {
		return RequestFactory.getRequestBuilder(header(headers, "Content-Type"));
	}

	/**
	 * The response parser for the response type: the Accept header, else the
	 * Content-Type header.
	 */
	public static HttpResponseParser getResponseParser(Map<String, String> headers) {
		return ResponseFactory.getResponseParser(responseType(headers));
	}

	private static String responseType(Map<String, String> headers) {
		String accept = header(headers, "Accept");
		return null != accept ? accept : header(headers, "Content-Type");
	}

	private static String header(Map<String, String> headers, String name) {
		if (null != headers) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (name.equalsIgnoreCase(header.getKey())) {
					return header.getValue();
				}
			}
		}
		return null;
	}
}
