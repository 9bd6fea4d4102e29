/*
 * Turns a JSON response body into a list of Resource maps. It parses the text, serialises it back
 * to JSON, selects a root node by path and reads one value per mapped attribute path.
 * parseResources checks the input and picks the root, and getResourceObjects decides whether the
 * root gives many records (a collection) or one (a map). prepareResponseRo then resolves all
 * configured paths against each record's JSON text in one JsonUtil.get call. Mappings go from
 * resource attribute name to JSON path, so the paths are the map values.
 */
package connector.sdk.webservices.response;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The Class JsonResponseParser.
 */
public class JsonResponseParser implements HttpResponseParser {
    
    /**
     * Source class passed to every entering/exiting trace call in this parser.
     */
    private static final Class<JsonResponseParser> CLASS = JsonResponseParser.class;
    
    /**
     * Root path used when none is configured; "$" is the JSONPath root, so the whole document
     * becomes the root object.
     */
    private static final String DEFAULT_PLACEHOLDER = "$";
    
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
    
    public List<Resource> parseResources(final String rawResponse, String rootPath,
                                         final Map<String, String> attributeMappings) throws WebServicesSdkResponseException {
        LoggingUtil.entering(CLASS, "parseResources", rawResponse, rootPath, attributeMappings);
        // Stays null unless the body and mappings are non-empty, parsing yields an object and it
        // serialises to non-empty JSON, so callers must handle a null result.
        List<Resource> resourceObjects = null;
        if (!Util.isEmpty(rawResponse) && !Util.isEmpty(attributeMappings)) {
            LOGGER.debug("Converting raw response to JSON: {0}", () -> rawResponse);
            // The parsed object is serialised again on the next line because JsonUtil.get works on
            // JSON text.
            Object jsonResponse = JsonUtil.parseJson(rawResponse);
            if (null != jsonResponse) {
                String json = JsonUtil.toJson(jsonResponse);
                if (Util.isEmpty(json)) {
                    LOGGER.debug("Unable to generate resource objects as the JSON is corrupted.");
                } else {
					if (Util.isEmpty(rootPath)) {
                        LOGGER.debug("Root path not configured. Setting to default.");
						rootPath = DEFAULT_PLACEHOLDER;
					}
                    // The kind of object found here (list, map or anything else) decides how many
                    // resources getResourceObjects builds.
                    Object rootObject = JsonUtil.get(json, rootPath);
                    LOGGER.debug("Extracting ROs using attribute mapping {0} from rawResponse: {1}", () -> attributeMappings,
                                 () -> rawResponse);
                    resourceObjects = getResourceObjects(attributeMappings, rootObject);
                    // Effectively final copy so the lazy logging lambda can capture the result.
                    List<Resource> resourcesForLogging = resourceObjects;
                    LOGGER.debug("Resource objects parsed: {0}", () -> resourcesForLogging);
                }
            }
        }
        // Logs rootPath after any defaulting, so "$" appears here when the caller passed none.
        LoggingUtil.exiting(CLASS, "parseResources", new Object[] { rawResponse, rootPath, attributeMappings },
                            resourceObjects);
        return resourceObjects;
    }
    
    /**
     * Gets the resource objects from the parsed JSON string.
     * 
     * @param attributeMappings
     *            the attribute mapping
     * @param rootObject
     *            the root object
     * @return the resource objects
     */
    private static List<Resource> getResourceObjects(final Map<String, String> attributeMappings,
                                                     final Object rootObject) {
        LoggingUtil.entering(CLASS, "getResourceObjects", attributeMappings, rootObject);
        List<Resource> resources = null;
        // A null root gives a null result. A root that is neither a collection nor a map, such as
        // a bare string, gives an empty list.
        if (null != rootObject && !Util.isEmpty(attributeMappings)) {
            resources = new ArrayList<>();
            if (rootObject instanceof Collection) {
                // Each element is serialised and mapped on its own, so a root of
                // [{"id":1},{"id":2}] yields two resources.
                List<Object> listValues = (List<Object>) rootObject;
                for (Object listValue : listValues) {
                    Resource resourceObject = prepareResponseRo(attributeMappings, JsonUtil.toJson(listValue));
                    resources.add(resourceObject);
                }
            } else if (rootObject instanceof Map) {
                // A single object root yields a one-element list.
                Resource resourceObject = prepareResponseRo(attributeMappings, JsonUtil.toJson(rootObject));
                resources.add(resourceObject);
            }
        }
        LoggingUtil.exiting(CLASS, "getResourceObjects", new Object[] { attributeMappings, rootObject }, resources);
        return resources;
    }
    
    /**
     * Prepares resource object using attribute mappings from given collection object.
     * 
     * @param attributeMappings
     *            the attribute mapping
     * @param json
     *            the JSON
     * @return the response RO
     */
    private static Resource prepareResponseRo(final Map<String, String> attributeMappings, final String json) {
        LoggingUtil.entering(CLASS, "prepareResponseRo", attributeMappings, json);
        Resource resourceObject = new Resource();
        if (!Util.isEmpty(attributeMappings)) {
            // All mapped paths are resolved in one call. The result is looked up by path, so two
            // attributes mapped to the same path receive the same value.
            Collection<String> pathKeys = attributeMappings.values();
            LOGGER.debug("Parsing values for JSON paths {0} from JSON: {1}", () -> pathKeys, () -> json);
            Map<String, Object> pathToValueMap = JsonUtil.get(json, pathKeys);
            LOGGER.debug("After parsing values for JSON paths: {0}", () -> pathToValueMap);            
            // When no path produced a value, the resource is returned empty but is still added to
            // the list by the caller.
            if (!Util.isEmpty(pathToValueMap)) {
                attributeMappings.entrySet().stream().forEach(entry -> {
                    // An attribute whose path is absent from the result map is put with null,
                    // because Map.get returns null for a missing key.
                    resourceObject.put(entry.getKey(), pathToValueMap.get(entry.getValue()));
                });
            }
        }
        LoggingUtil.exiting(CLASS, "prepareResponseRo", new Object[] { attributeMappings, json }, resourceObject);
        return resourceObject;
    }
    
    /**
     * Parses the value for an JSON element.
     *
     * @param element
     *            the element
     * @param path
     *            the path
     * @return the object
     */
    private static Object parseValue(final Object element, String path) {
        LoggingUtil.entering(CLASS, "parseValue", element, path);
        Object value = null;
        path = StringEscapeUtils.unescapeXml(path);
        if (null != element) {
            // treat numbers and strings as scalars
            if (element instanceof Number || element instanceof String) {
                value = element.toString();
            } else if (element instanceof Collection) {
                List<String> list = new ArrayList<>();
                ((List<Object>) element).stream().forEach((e) -> {
                    list.add(JsonUtil.toJson(e));
                });
                value = list;
            } else if (element instanceof Map) {
                value = JsonUtil.toJson(element);
            } else {
                value = element.toString();
            }
        }
        LoggingUtil.exiting(CLASS, "parseValue", new Object[] { element, path }, value);
        return value;
    }
}
