/*
 * Resolves dollar-delimited paging variables against the JSON exchange held in the shared
 * endpointConfig. resolveInternal strips the delimiters, splits on periods and picks a source by
 * the first element. The source can be a JSON path into the last response body, a response header,
 * the application base URL, the request URL, or a record-list check at the configured root path.
 * Any other name is looked up in the paging processor's variable map, with defaults for offset and
 * limit, while request body and request header keys resolve to null.
 */
package connector.sdk.webservices.paging;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
*
* FILE DESCRIPTION:
* This class is JSON extension of the VariableResolver class. 
**/
public class WebServicesJsonVariableResolver extends VariableResolver {
    private static final Class<WebServicesJsonVariableResolver> CLASS = WebServicesJsonVariableResolver.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
    /**
     * Used when the response config has no root path, so records are read from the JSON root.
     */
    private static final String DEFAULT_ROOT_PATH = "$";
    
    public WebServicesJsonVariableResolver(EndpointConfig endpointConfig) {
        super(endpointConfig);
    }

    @Override
    protected Object resolveInternal(String oprString) {
        LoggingUtil.entering(CLASS, "resolveInternal", new Object[]{oprString});
        String oprStringForLogging = oprString;
        LOGGER.debug("resolveInternal: Attempting to resolve: {0}", () -> oprStringForLogging);
        // Every $ is removed, not just the outer pair, so $response.data.next$ becomes
        // response.data.next.
        oprString = oprString.replace("$", "");
        String oprReplacedForLogging = oprString;
        LOGGER.debug("resolveInternal: After removing placeholder delimiter: {0}", () -> oprReplacedForLogging);
        Object value = null;

        String[] oprStringSplit = oprString.split("\\.");
        LOGGER.debug("resolveInternal: Lexeme split over '.' length: {0}", () -> oprStringSplit.length);

        if (oprStringSplit.length > 0) {
            // Prefix matching here is case-sensitive, unlike the equalsIgnoreCase checks in the
            // modifier.
            if ("response".equals(oprStringSplit[0])) {
                String response = this.endpointConfig.getRawResponse().getResponse();
                LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
                    () -> oprReplacedForLogging, () -> response);
                // The prefix is dropped and the remaining elements are rejoined, so
                // response.data.next queries data.next in the body.
                String fullJsonPath = StringUtils.join(oprStringSplit, ".", 1,
                    oprStringSplit.length);
                value = extractFromResponseBody(response, fullJsonPath);
            } else if ("responseHeaders".equals(oprStringSplit[0])) {
                Map<String, String> headers = this.endpointConfig.getRawResponse().getHeaders();
                LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response headers: {1}",
                    () -> oprReplacedForLogging, () -> headers);

                // The whole split is passed because extractFromResponseHeaders expects the prefix
                // at index 0.
                value = extractFromResponseHeaders(headers, oprStringSplit);
            } else if ("application".equals(oprStringSplit[0])) {
                // Only baseUrl is recognised under application, and any other name gives null.
                value = "baseUrl".equalsIgnoreCase(
                    oprStringSplit[1]) ? this.endpointConfig.getAttribute("baseUrl") : null;
                Object valueForLogging = value;
                LOGGER.debug("resolveInternal: Attempting to resolve application's base URL: {0}",
                    () -> valueForLogging);
            } else if ("endpoint".equals(oprStringSplit[0])) {
                value = "url".equalsIgnoreCase(oprStringSplit[1]) ? this.endpointConfig.getRequestConfig().getUrl()
                    : null;
                Object valueForLogging = value;
                LOGGER.debug("resolveInternal: Attempting to resolve endpoint URL: {0}", () -> valueForLogging);
            } else if ("request".equals(oprStringSplit[0])) {
                // Keys starting with request or requestHeaders leave value null.
                LOGGER.debug("PAGING: Variable resolution not supported for request body.");
            } else if ("requestHeaders".equals(oprStringSplit[0])) {
                LOGGER.debug("PAGING: Variable resolution not supported for request body.");
            } else if ("NO_RECORDS".equals(oprStringSplit[0]) || "RECORDS_COUNT".equals(oprStringSplit[0])) {
                String response = this.endpointConfig.getRawResponse().getResponse();
                // Without a response body, body stays null, so NO_RECORDS resolves to false and
                // RECORDS_COUNT to 0.
                Object body = Util.isEmpty(response) ? null : extractRecordsFromRoot(oprReplacedForLogging, response);

                if ("NO_RECORDS".equals(oprStringSplit[0])) {
                    // This is true only for an empty collection at the root path. A missing or
                    // non-collection root gives false.
                    value = (body instanceof Collection) && Util.isEmpty((Collection<?>) body);
                    Object valueForLogging = value;
                    LOGGER.debug("resolveInternal: Resolved value for NO_RECORDS: {0}", () -> valueForLogging);
                } else {
                    value = Integer.valueOf(0);
                    // For example, a root array of 25 records yields 25. Anything that is not a
                    // non-empty collection keeps the 0.
                    if (body instanceof Collection && !Util.isEmpty((Collection<?>) body)) {
                        value = ((Collection<?>) body).size();
                    }

                    Object valueForLogging = value;
                    LOGGER.debug("resolveInternal: Resolved value for  RECORDS_COUNT: {0}", () -> valueForLogging);
                }
            } else {
                // A null or absent map entry for offset or limit falls back to the processor's
                // initial page offset or page size.
                value = this.endpointConfig.getPagingProcessor().getVariableMap().get(oprStringSplit[0]);
                if (null == value && "offset".equals(oprStringSplit[0])) {
                    value = this.endpointConfig.getPagingProcessor().getInitialPageOffset();
                } else if (null == value && "limit".equals(oprStringSplit[0])) {
                    value = this.endpointConfig.getPagingProcessor().getPageSize();
                }

                Object valueForLogging = value;
                LOGGER.debug("resolveInternal: Resolved value from variable map for ''{0}'': {1}",
                    () -> oprReplacedForLogging, () -> valueForLogging);
            }
        }

        LoggingUtil.exiting(CLASS, "resolveInternal", new Object[]{oprString}, value);
        return value;
    }

    private static Object extractFromResponseBody(String response, String fullJsonPath) {
        LoggingUtil.entering(CLASS, "extractFromResponseBody", new Object[]{response, fullJsonPath});
        // Delegates to JsonUtil.get with the dot-joined path built in resolveInternal.
        Object tempResponse = JsonUtil.get(response, fullJsonPath);
        LoggingUtil.exiting(CLASS, "extractFromResponseBody", new Object[]{response, fullJsonPath}, tempResponse);
        return tempResponse;
    }

    /**
     * Reads the node at the response config's root path, or at $ when none is set, as the record
     * collection checked by NO_RECORDS and RECORDS_COUNT.
     */
    protected Object extractRecordsFromRoot(String oprReplacedForLogging, String response) {
        LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
            () -> oprReplacedForLogging, () -> response);

        String rootPath = this.endpointConfig.getResponseConfig().getRootPath();

        if (Util.isEmpty(rootPath)) {
            rootPath = DEFAULT_ROOT_PATH;
            LOGGER.debug("resolveInternal: Setting default root path: '$'");
        }

        return JsonUtil.get(response, rootPath);
    }
}
