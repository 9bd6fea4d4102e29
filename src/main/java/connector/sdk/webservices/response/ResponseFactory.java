package connector.sdk.webservices.response;

import connector.common.LoggingUtil;
import connector.common.Util;

/**
 * The ResponseFactory creates a parser instance from HTTP response type.
 */
public final class ResponseFactory {
    
    private static final Class<ResponseFactory> CLASS = ResponseFactory.class;
    
    /**
     * Private default constructor to avoid direct initialization.
     */
    private ResponseFactory() {
    }
    
    /**
     * Gets the HTTP response parser that can parse specific HTTP response type.
     *
     * @param responseType            the response type
     * @return the response parser
     */
    public static final HttpResponseParser getResponseParser(final String responseType) {
        LoggingUtil.entering(CLASS, "getResponseParser", responseType);
        HttpResponseParser httpResponseParser;
        // Null, empty, or any type containing "json" (case-insensitive) yields the JSON parser.
        // Only types containing "xml" but not "json" get the XML parser, so "application/xml" maps
        // to XML and "text/plain" maps to JSON. Every call returns a new instance.
        if (!Util.isEmpty(responseType) && !responseType.toLowerCase().contains("json")) {
            if (responseType.toLowerCase().contains("xml")) {
                httpResponseParser = new XmlResponseParser();
            } else {
                httpResponseParser = new JsonResponseParser();
            }
        } else {
            httpResponseParser = new JsonResponseParser();
        }
        LoggingUtil.exiting(CLASS, "getResponseParser", new Object[] { responseType }, httpResponseParser);
        return httpResponseParser;
    }
}
