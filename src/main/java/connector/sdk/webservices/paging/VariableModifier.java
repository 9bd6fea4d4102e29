package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
*
* FILE DESCRIPTION:
* This class modifies request and updates endpoint configuration for paging. 
**/
public abstract class VariableModifier {
    private static final Class<VariableModifier> CLASS = VariableModifier.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    /**
     * Every update and remove method writes into this config's request settings in place.
     */
    protected EndpointConfig endpointConfig;

    public VariableModifier(EndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
    * Update mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    * @param value - Value to update
    */
    public abstract void updateRequestBody(String[] oprStringSplit, Object value);

    /**
    * Update mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    * @param value - Value to update
    */
    public void updateEndpoint(String[] oprStringSplit, Object value) {
        // Only keys whose first segment is "endpoint" (any case) are handled. Each later segment
        // is matched on its own, so "endpoint.url" sets the request URL from value, which must be
        // a String.
        if (!Util.isEmpty(oprStringSplit) && "endpoint".equalsIgnoreCase(oprStringSplit[0])) {
            for (String element : oprStringSplit) {
                if ("endpoint".equalsIgnoreCase(element)) {
                    continue;
                }

                // This match is case-sensitive, unlike the "endpoint" keyword check: "URL" is only
                // logged as unknown.
                switch (element) {
                    case "url":
                        try {
                            endpointConfig.getRequestConfig().setUrl(new URL((String) value));
                        } catch (MalformedURLException e) {
                            // A malformed URL is rethrown as the unchecked SDK exception with the
                            // original as cause, so the request URL stays as it was.
                            throw new WebServicesSdkException(
                                "Unable to update endpoint URL: " + e.getMessage(), e);
                        }

                        break;

                    default:
                        LOGGER.debug("updateEndpoint: Unknown endpoint element: {0}", () -> element);
                }
            }
        } else {
            LOGGER.debug("updateEndpoint: Variable key does not begin with keyword ''{0}'': {1}",
                () -> "endpoint", () -> oprStringSplit[0]);
        }
    }

    /**
    * Update mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    * @param value - Value to update
    */
    public void updateRequestHeaders(String[] oprStringSplit, String value) {
        if (!Util.isEmpty(oprStringSplit) && "requestHeaders".equalsIgnoreCase(
            oprStringSplit[0])) {
            // The headers map is created and attached before the length check. Even a key without
            // a header name leaves an empty map on the request config.
            Map<String, String> updatedHeaders = endpointConfig.getRequestConfig().getHeaders();
            if (null == updatedHeaders) {
                updatedHeaders = new HashMap<>();
                endpointConfig.getRequestConfig().setHeaders(updatedHeaders);
            }

            // Only two-segment keys such as "requestHeaders.Accept" name a header. A header name
            // containing a period cannot be addressed.
            if (oprStringSplit.length != 2) {
                LOGGER.debug("updateRequestHeaders: Nothing to update in headers!");
                return;
            }

            LOGGER.debug("updateRequestHeaders: Updating ''{0}'' in request headers.", () -> oprStringSplit[1]);
            // Replaces any existing value for the same header name in the map held by the request
            // config.
            updatedHeaders.put(oprStringSplit[1], value);
        } else {
            LOGGER.debug("updateRequestHeaders: Variable key does not begin with keyword ''{0}'': {1}",
                () -> "requestHeaders", () -> oprStringSplit[0]);
        }
    }

    /**
    * Update mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    * @param value - Value to update
    */
    public void updateApplication(String[] oprStringSplit, Object value) {
        // Always a no-op; the value is ignored.
        LOGGER.debug("updateApplication: Updating application is not supported.");
    }

    /**
    * Removal mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    */
    public abstract void removeFromRequestBody(String[] oprStringSplit);

    /**
    * Removal mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    */
    public void removeFromEndpoint(String[] oprStringSplit) {
        LOGGER.debug("removeFromEndpoint: Removing from endpoint is not supported.");
    }

    /**
    * Removal mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    */
    public void removeFromApplication(String[] oprStringSplit) {
        LOGGER.debug("removeFromApplication: Removing from application is not supported.");
    }

    /**
    * Removal mechanism used by paging variable map.
    * @param oprStringSplit - Variable key split by period delimiter. The last element is the updated variable.
    */
    public void removeFromRequestHeaders(String[] oprStringSplit) {
        if (!Util.isEmpty(oprStringSplit) && "requestHeaders".equalsIgnoreCase(
            oprStringSplit[0])) {
            Map<String, String> updatedHeaders = endpointConfig.getRequestConfig().getHeaders();
            // Removal needs existing, non-empty headers and exactly one header name after the
            // keyword. Anything else only logs.
            if (!Util.isEmpty(updatedHeaders) && oprStringSplit.length == 2) {
                LOGGER.debug("removeFromRequestHeaders: Removing ''{0}'' from request headers.",
                    () -> oprStringSplit[1]);
                updatedHeaders.remove(oprStringSplit[1]);
            } else {
                LOGGER.debug("removeFromRequestHeaders: Nothing to remove from headers!");
            }
        } else {
            LOGGER.debug("removeFromRequestHeaders: Variable key does not begin with keyword ''{0}'': {1}",
                () -> "requestHeaders", () -> oprStringSplit[0]);
        }
    }
}
