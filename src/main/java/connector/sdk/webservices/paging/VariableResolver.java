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

    protected abstract Object resolveInternal(String oprString);

    public final Object resolve(Object vrbl) {
        LoggingUtil.entering(CLASS, "resolve", new Object[]{vrbl});
        Object rv = vrbl;
        if (null != vrbl) {
            if (vrbl instanceof String) {
                String oprString = vrbl.toString().trim();
                if (oprString.isEmpty() == false && oprString.startsWith(
                    "$") && oprString.endsWith(
                    "$")) {
                    rv = resolveInternal(oprString);
                } else if (oprString.equals("TRUE") || oprString.equals("FALSE")) {
                    // Translate TRUE/FALSE strings into booleans.
                    rv = Boolean.parseBoolean(oprString);
                    Object rvForLogging = rv;
                    LOGGER.debug("resolve: Resolved value for ''{0}'': {1}", () -> oprString, () -> rvForLogging);
                }
            }
        }

        LoggingUtil.exiting(CLASS, "resolve", new Object[]{vrbl}, rv);
        return rv;
    }

    /**
    * Extract from response headers. The first element after the prefix names the header. If that header is
    * "Link", the URL of its rel="next" entry is returned.
    */
    protected static Object extractFromResponseHeaders(Map<String, String> responseHeaders, String[] lexemeSplit) {
        LoggingUtil.entering(CLASS, "extractFromResponseHeaders", new Object[]{responseHeaders, 
            Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)});
        String tempValue = null;
        if (!Util.isEmpty(responseHeaders) && lexemeSplit.length >= 2) {
            for (int i = 1; i < lexemeSplit.length; i++) {
                if (i == 1) {
                    tempValue = responseHeaders.get(lexemeSplit[i]);
                } else if (!Util.isEmpty(tempValue) && lexemeSplit[i - 1].equalsIgnoreCase("Link")) {
                    String[] links = tempValue.split(",");
                    if (Util.isEmpty(links)) {
                        tempValue = null;
                        break;
                    } else {
                        boolean linkFound = false;
                        for (String link : links) {
                            if (link.contains("rel=\"next\"")) {
                                tempValue = link.substring(link.indexOf("<") + 1, link.lastIndexOf(">"));
                                linkFound = true;
                                break;
                            }
                        }

                        if (!linkFound) {
                            tempValue = null;
                        }

                        break;
                    }
                }

                if (Util.isEmpty(tempValue)) {
                    continue;
                }
            }
        }

        LoggingUtil.exiting(CLASS, "extractFromResponseHeaders", new Object[]{responseHeaders, 
            Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)}, tempValue);
        return tempValue;
    }
}
