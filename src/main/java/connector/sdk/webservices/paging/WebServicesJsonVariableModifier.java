/*
 * Applies paging variable writes and removals to the request body of the shared endpointConfig,
 * whether the body is held as a form map or as raw JSON text. Keys arrive already split on periods
 * and must start with request. The form-map branch touches only one top-level entry. The raw
 * branch parses the JSON into nested maps, walks the remaining elements as a path, edits the leaf
 * and stores the reserialized JSON back as the body string. Header, endpoint and application
 * changes come from the base class.
 */
package connector.sdk.webservices.paging;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
*
* FILE DESCRIPTION:
* This class is a JSON extension of the VariableModifier class. 
**/
public class WebServicesJsonVariableModifier extends VariableModifier {
    private static final Class<WebServicesJsonVariableModifier> CLASS = WebServicesJsonVariableModifier.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    public WebServicesJsonVariableModifier(EndpointConfig endpointConfig) {
        super(endpointConfig);
    }

    @Override
    public void updateRequestBody(String[] oprStringSplit, Object value) {
        // Keys that do not start with request (in any case) are only logged. Below, every element
        // equal to request is skipped, not just the first.
        if (!Util.isEmpty(oprStringSplit) && "request".equalsIgnoreCase(
            oprStringSplit[0])) { //Request body data starts with the word request. e.g. request.placeholder=123
            Object bodyObj = endpointConfig.getRequestConfig().getBody();

            // For form data only the first element after request is used. For example,
            // request.page.size sets the key page with Util.otos(value) and ignores size.
            if (null != bodyObj && bodyObj instanceof Map) { //Request body data is a map(Form data)
                for (String element : oprStringSplit) {
                    if ("request".equalsIgnoreCase(element)) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> bodyFormMap = (Map<String, Object>) bodyObj;
                    if (null == bodyFormMap) {
                        bodyFormMap = new HashMap<>();
                        endpointConfig.getRequestConfig().setBody(bodyFormMap);
                    }

                    bodyFormMap.put(element, Util.otos(value));
                    LOGGER.debug("updateRequestBody: Variable with key ''{0}'' added to request body map with value: {1}",
                        () -> element, () -> value);
                    break;
                }
            } else { //Request body data is raw data (e.g. Json)
                LOGGER.debug("updateRequestBody: Attempting to add element ''{0}'' to request body raw data...",
                    () -> Arrays.asList(oprStringSplit));
                // Any body that is not a Map is taken to be a JSON string.
                String rawBody = (String) bodyObj;

                // A null or empty body starts as an empty object so the path can be built from
                // scratch.
                if (Util.isEmpty(rawBody)) {
                    LOGGER.debug("updateRequestBody: Body is empty. Setting to empty Json object.");
                    rawBody = "{}";
                }

                Map<String, Object> bodyMap = JsonUtil.toMap(rawBody);
                Map<String, Object> rootBodyMap = bodyMap;

                // Drill down to the last level of the map before performing the update.
                int opSplitIndex = 0;
                // Walks every element except the last, creating missing intermediate objects. For
                // example, request.page.size on {} builds {page:{}} and leaves bodyMap pointing at
                // the inner map.
                for (; opSplitIndex < oprStringSplit.length; opSplitIndex++) {
                    String element = oprStringSplit[opSplitIndex];
                    if ("request".equalsIgnoreCase(element)) {
                        continue;
                    }

                    // The last element is skipped here so that it becomes the key written below.
                    if (opSplitIndex < (oprStringSplit.length - 1)) {
                        if (null == bodyMap.get(element)) {
                            bodyMap.put(element, new HashMap<>());
                        }

                        bodyMap = (Map<String, Object>) bodyMap.get(element);
                    }
                }

                // Booleans and numbers are kept typed so they serialize as JSON literals. Any
                // other value is cast to String and written as a JSON string.
                if (value instanceof Boolean) {
                    // After the loop opSplitIndex equals the array length, so --opSplitIndex
                    // points at the last element. Continuing the example, a value of 20 gives
                    // {"page":{"size":20}}.
                    bodyMap.put(oprStringSplit[--opSplitIndex], (Boolean) value);
                } else if (value instanceof Number) {
                    bodyMap.put(oprStringSplit[--opSplitIndex], (Number) value);
                } else {
                    bodyMap.put(oprStringSplit[--opSplitIndex], (String) value);
                }

                LOGGER.debug("updateRequestBody: Element ''{0}'' added to request body raw data. Value: {1}",
                    () -> Arrays.asList(oprStringSplit), () -> value);
                // rootBodyMap still references the top of the tree, so serializing it captures the
                // nested change.
                endpointConfig.getRequestConfig().setBody(JsonUtil.toJson(rootBodyMap));
                LOGGER.debug("updateRequestBody: Updated raw request body: {0}",
                    () -> endpointConfig.getRequestConfig().getBody());
            }
        } else {
            LOGGER.debug("updateRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
                () -> "request", () -> oprStringSplit[0]);
        }
    }

    @Override
    public void removeFromRequestBody(String[] oprStringSplit) {
        if (!Util.isEmpty(oprStringSplit) && "request".equalsIgnoreCase(
            oprStringSplit[0])) { //Request body data starts with the word request. e.g. request.placeholder=123
            Object bodyObj = endpointConfig.getRequestConfig().getBody();

            // As with the update, only the first element after request is looked up and removed
            // from the form map in place. Deeper elements are ignored.
            if (null != bodyObj && bodyObj instanceof Map) { //Request body data is a map(Form data)
                LOGGER.debug("removeFromRequestBody: Attempting to remove ''{0}'' from request body form data...",
                    () -> Arrays.asList(oprStringSplit));
                for (String element : oprStringSplit) {
                    if ("request".equalsIgnoreCase(element)) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> bodyFormMap = (Map<String, Object>) bodyObj;

                    if (Util.isEmpty(bodyFormMap)) {
                        LOGGER.debug("removeFromRequestBody: Form data empty. Unable to remove: {0}",
                            () -> Arrays.asList(oprStringSplit));
                        break;
                    } else if (bodyFormMap.containsKey(element)) {
                        LOGGER.debug("removeFromRequestBody: Attribute ''{0}'' removed from request body.",
                            () -> element);
                        bodyFormMap.remove(element);
                    } else {
                        LOGGER.debug("removeFromRequestBody: Key not found. Unable to remove: {0}",
                            () -> element);
                    }

                    // The loop stops after the first non-request element whatever the outcome.
                    break;
                }
            } else { //Request body data is raw data (e.g. Json)
                LOGGER.debug("removeFromRequestBody: Attempting to remove ''{0}'' from request body raw data...",
                    () -> Arrays.asList(oprStringSplit));
                String rawBody = (String) bodyObj;
                // The raw body is parsed into nested maps here and reserialized after the removal.
                Map<String, Object> bodyMap = (Map<String, Object>) JsonUtil.parseJson(rawBody);

                Map<String, Object> removePart = bodyMap;
                // Descends through each intermediate element while it names a nested object. For
                // example, request.page.size on {"page":{"size":20,"n":1}} leaves
                // {"page":{"n":1}}.
                for (int opSplitIndex = 0; opSplitIndex < oprStringSplit.length; opSplitIndex++) {
                    String element = oprStringSplit[opSplitIndex];
                    if ("request".equalsIgnoreCase(element)) {
                        continue;
                    }

                    if (opSplitIndex == (oprStringSplit.length - 1)) {
                        Map<String, Object> removePartForLogging = removePart;
                        LOGGER.debug("removeFromRequestBody: Removing ''{0}'' from json: {1}",
                            () -> element, () -> removePartForLogging);
                        Object removed = removePart.remove(element);
                        if (null != removed) {
                            LOGGER.debug("removeFromRequestBody: Attribute ''{0}'' removed from request body.",
                                () -> element);
                        }
                    } else {
                        Object next = removePart.get(element);
                        // A missing or non-object intermediate ends the walk without removing
                        // anything.
                        if (null != next && next instanceof Map) {
                            removePart = (Map<String, Object>) next;
                        } else {
                            break; //Unable to continue down the json tree. Exit loop.
                        }
                    }
                }

                // The body is reserialized and set again even when nothing was removed.
                rawBody = JsonUtil.toJson(bodyMap);
                String rawBodyForLogging = rawBody;
                LOGGER.debug("removeFromRequestBody: Updated request body: {0}", () -> rawBodyForLogging);
                endpointConfig.getRequestConfig().setBody(rawBody);
            }
        } else {
            LOGGER.debug("removeFromRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
                () -> "request", () -> oprStringSplit[0]);
        }
    }
}
