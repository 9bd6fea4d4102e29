/*
 * Builds form-urlencoded requests on top of the base builder. Its value converter turns each
 * placeholder value into its string form. When placeholders have no value, the converter strips
 * the body pairs that are empty or still hold a placeholder. buildHeaders supplies a default
 * Content-Type before delegating, and buildBody drops empty pairs from either a map or a string
 * body returned by the base class.
 */
package connector.sdk.webservices.request;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UrlEncodedRequestBuilder extends BaseHttpRequestBuilder {

    private static final Class<UrlEncodedRequestBuilder> CLASS = UrlEncodedRequestBuilder.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    public UrlEncodedRequestBuilder() {
        valueConverter = new ValueConverter() {
            @Override
            Object convert(Object value) {
                // Expects a non-null value, which is turned into its toString form.
                return value.toString();
            }
            @Override
            Object cleanupMissingPlaceholders(String value, Set<String> placeholdersToCleanup) {
                LoggingUtil.entering(CLASS, "cleanupMissingPlaceholders", value, placeholdersToCleanup);

                // An empty body is returned as is, with no splitting.
                if (Util.isEmpty(value)) {
                    return value;
                }

                List<Map.Entry<String, Object>> bodyData = new ArrayList<>();
                // Splits each pair at most once on '=', so a value containing '=' stays whole. A
                // pair with no '=' gets an empty value and is therefore dropped below.
                Arrays.asList(value.trim().split("&")).stream().forEach(entry -> {
                    String[] entrySplit = entry.split("=", 2);
                    bodyData.add(new AbstractMap.SimpleEntry<>(entrySplit[0], entrySplit.length == 2 ? entrySplit[1] : ""));
                });
                LOGGER.debug("Removing placeholders {0} with empty values in {1}.", ()->placeholdersToCleanup, ()->bodyData);
                StringBuilder returnValue = new StringBuilder();
                // Drops a pair when its value is empty or, with every '$' removed, names a
                // placeholder to clean up; e.g. "a=1&b=$id$&c=" with {id} becomes "a=1". Surviving
                // pairs are rejoined with '&' in their original order.
                bodyData.stream().filter(entry -> !("".equals(entry.getValue()) ||
                        placeholdersToCleanup.contains(entry.getValue().toString().replace("$", "")))).forEach(entry -> {
                    if (returnValue.length() > 0) {
                        returnValue.append("&");
                    }
                    returnValue.append(entry.getKey()).append("=").append(entry.getValue());
                });

                LOGGER.debug(()-> "URL encoded body after cleaning up placeholders with missing values: " + returnValue);
                LoggingUtil.exiting(CLASS, "cleanupMissingPlaceholders", new Object[]{value, placeholdersToCleanup}, returnValue);

                return returnValue.toString();
            }
        };
    }

    @Override
    protected Map<String, String> buildHeaders() {
        // Fills Content-Type only when it is absent or empty, so a type set by the caller is kept.
        // The default is written into the configured headers before the base class builds them.
        if (Util.isEmpty(requestConfig.getHeaders().get("Content-Type"))) {
            LOGGER.debug(() -> "Adding missing header: Content-Type=application/x-www-form-urlencoded");
            requestConfig.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
        }

        return super.buildHeaders();
    }

    @Override
    protected Object buildBody() {
        Object body = super.buildBody();
        // A map body keeps only entries whose value is neither null nor an empty string, and
        // LinkedHashMap keeps the original entry order.
        if (body instanceof Map && !Util.isEmpty((Map)body)) {
            body = ((Map<?, ?>)body).entrySet().stream().filter(
                    entry -> null != entry.getValue() && !"".equals(entry.getValue())
            ).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), (e1, e2) -> e1, LinkedHashMap::new));
        } else if (body instanceof String && !Util.isEmpty((String)body)) {
            // A string body keeps only key=value pairs with a non-empty value; e.g. "a=1&b=&c"
            // becomes "a=1".
            String[] splits = ((String)body).split("&");
            if (!Util.isEmpty(splits)) {
                StringBuilder buffer = new StringBuilder();
                for (String splitEntry : splits) {
                    String[] entries = splitEntry.split("=", 2);
                    if (null == entries || (entries.length == 2 && !Util.isEmpty(entries[1]))) {
                        if (buffer.length() > 0) {
                            buffer.append("&");
                        }
                        buffer.append(splitEntry);
                    }
                }

                // If every pair is dropped the buffer stays empty and the original string is
                // returned unchanged; e.g. "b=&c" comes back as "b=&c".
                if (buffer.length() > 0) {
                    body = buffer.toString();
                }
            }
        }

        return body;
    }
}
