package connector.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

/**
 * JSON conversions and JSONPath queries. Values come back as Java lists, maps
 * and scalars: an integer within the int range is an Integer, a larger one a
 * Long, a decimal a Double and a flag a Boolean.
 */
public final class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Configuration JSON_PATH_CONFIG = Configuration.builder()
			.jsonProvider(new JacksonJsonProvider(MAPPER))
			.mappingProvider(new JacksonMappingProvider(MAPPER))
			.options(Option.SUPPRESS_EXCEPTIONS)
			.build();

	private JsonUtil() {
	}

	public static String toJson(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Unable to convert object to JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses a JSON text into lists, maps and scalars.
	 */
	public static Object parseJson(String json) {
		return parseJson(json, Object.class);
	}

	/**
	 * Parses a JSON text into an instance of the given type.
	 */
	public static Object parseJson(String json, Class<?> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Unable to parse JSON: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) {
		return (Map<String, Object>) parseJson(json, LinkedHashMap.class);
	}

	/**
	 * Reads the value at a JSONPath; a path that does not exist gives null.
	 */
	public static Object get(String json, String path) {
		return JsonPath.using(JSON_PATH_CONFIG).parse(json).read(path);
	}

	/**
	 * Reads the values of several JSONPaths from one document, keyed by path.
	 */
	public static Map<String, Object> get(String json, Collection<String> paths) {
		Object document = JSON_PATH_CONFIG.jsonProvider().parse(json);
		Map<String, Object> pathToValue = new LinkedHashMap<>();
		for (String path : paths) {
			pathToValue.put(path, JsonPath.using(JSON_PATH_CONFIG).parse(document).read(path));
		}
		return pathToValue;
	}
}
