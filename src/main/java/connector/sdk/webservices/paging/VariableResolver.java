/*
 * Turns paging variable expressions into values. A trimmed string wrapped in dollar signs is
 * handed to the subclass's resolveInternal, the exact strings TRUE and FALSE become booleans, and
 * anything else passes through unchanged. Subclasses share the endpointConfig given at
 * construction and read the last response or the current request from it. They may reuse
 * extractFromResponseHeaders to read a header value, including the next-page URL from a Link
 * header.
 */
package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;

import java.util.Arrays;
import java.util.Map;

/**
*
* FILE DESCRIPTION:
* This class resolves variables from response or request for paging. 
**/
public abstract class VariableResolver {
    private static final Class<VariableResolver> CLASS = VariableResolver.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    protected EndpointConfig endpointConfig;

    public VariableResolver(EndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
     * Called by resolve only for trimmed strings that start and end with a dollar sign, and the
     * argument still carries those delimiters.
     */
    protected abstract Object resolveInternal(String oprString);

    /**
     * Final so that every subclass keeps the same dispatch. Non-String values, including null, are
     * returned unchanged.
     */
    public final Object resolve(Object variable) {
        LoggingUtil.entering(CLASS, "resolve", new Object[]{variable});
        // The default result means a string that is neither a placeholder nor TRUE/FALSE comes
        // back as the original, untrimmed object.
        Object resolvedValue = variable;
        if (null != variable) {
            if (variable instanceof String) {
                String oprString = variable.toString().trim();
                // Trimming first lets a placeholder such as " $offset$ " still be recognised. Only
                // the upper-case TRUE/FALSE convert in the next branch, so "true" stays a string.
                if (!oprString.isEmpty() && oprString.startsWith(
                    "$") && oprString.endsWith(
                    "$")) {
                    resolvedValue = resolveInternal(oprString);
                } else if (oprString.equals("TRUE") || oprString.equals("FALSE")) {
                    // Translate TRUE/FALSE strings into booleans.
                    resolvedValue = Boolean.parseBoolean(oprString);
                    Object resolvedValueForLogging = resolvedValue;
                    LOGGER.debug("resolve: Resolved value for ''{0}'': {1}", () -> oprString, () -> resolvedValueForLogging);
                }
            }
        }

        LoggingUtil.exiting(CLASS, "resolve", new Object[]{variable}, resolvedValue);
        return resolvedValue;
    }

    /**
    * Extract from response headers. The first element after the prefix names the header. If that header is
    * "Link", the URL of its rel="next" entry is returned.
    */
    protected static Object extractFromResponseHeaders(Map<String, String> responseHeaders, String[] lexemeSplit) {
        LoggingUtil.entering(CLASS, "extractFromResponseHeaders", new Object[]{responseHeaders, 
            Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)});
        String headerValue = null;
        // Index 0 of lexemeSplit is the source prefix, so a header name at index 1 is required.
        // With an empty header map the result is null.
        if (!Util.isEmpty(responseHeaders) && lexemeSplit.length >= 2) {
            for (int i = 1; i < lexemeSplit.length; i++) {
                if (i == 1) {
                    // The header lookup is an exact map get, so the name's case must match the
                    // stored key.
                    headerValue = responseHeaders.get(lexemeSplit[i]);
                } else if (!Util.isEmpty(headerValue) && lexemeSplit[i - 1].equalsIgnoreCase("Link")) {
                    String[] links = headerValue.split(",");
                    if (Util.isEmpty(links)) {
                        headerValue = null;
                        break;
                    } else {
                        boolean linkFound = false;
                        for (String link : links) {
                            if (link.contains("rel=\"next\"")) {
                                // Takes the text between the first < and the last > of the
                                // matching entry, so <p2>; rel="next" yields p2.
                                headerValue = link.substring(link.indexOf("<") + 1, link.lastIndexOf(">"));
                                linkFound = true;
                                break;
                            }
                        }

                        // When no comma-separated entry carries rel="next", the method returns
                        // null instead of the raw Link header.
                        if (!linkFound) {
                            headerValue = null;
                        }

                        break;
                    }
                }

                if (Util.isEmpty(headerValue)) {
                    continue;
                }
            }
        }

        LoggingUtil.exiting(CLASS, "extractFromResponseHeaders", new Object[]{responseHeaders, 
            Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)}, headerValue);
        return headerValue;
    }
}
