package connector.sdk.webservices.request;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for build a JSON format HTTP request, using a template message.
 *
 */
@SuppressWarnings("unchecked")
class JsonRequestBuilder extends BaseHttpRequestBuilder {

	private static final Class<JsonRequestBuilder> CLASS = JsonRequestBuilder.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	private static final String MSG_REMOVING_ENTRY_FROM_MAP_VALUE_EMPTY = "Removing map's entry with empty value. Key = {0}";
	private static final String MSG_REMOVING_EMPTY_OBJECT_FROM_LIST = "Removing empty object from list.";

	public JsonRequestBuilder() {
		valueConverter = new ValueConverter() {
			@Override
			Object convert(Object value) {
				// json format types accept object in a json format
				return value instanceof String ? value : JsonUtil.toJson(value);
			}

			@Override
			Object cleanupMissingPlaceholders(String value,
					Set<String> placeholdersToCleanup) {
				LoggingUtil.entering(CLASS, "cleanupMissingPlaceholders",
						new Object[]{value, placeholdersToCleanup});
				LOGGER.debug(MSG_REMOVING_PLACEHOLDER_NOT_FOUND,
						()->placeholdersToCleanup, ()->value);
				// The body must parse as JSON. Each unresolved "$key$" is then removed
				// structurally rather than by text replacement.
				Object jsonObject = JsonUtil.parseJson(value);
				for(String key : placeholdersToCleanup) {
					jsonObject = removePlaceholdersFromJson("$" + key + "$",
							jsonObject);
				}
				String returnValue = jsonObject instanceof String ?
						jsonObject.toString():
						JsonUtil.toJson(jsonObject);
				LOGGER.debug(()->"Json body after cleaning up placeholders with missing values: "
						+ returnValue);
				LoggingUtil.exiting(CLASS, "cleanupMissingPlaceholders",
						new Object[]{value, placeholdersToCleanup}, returnValue);
				return returnValue;
			}
		};
	}

	@Override
	protected Map<String, String> buildHeaders() {

		// The default is written into the configured header map itself, so it remains for later
		// requests. getHeaders() must not be null.
		if (Util.isEmpty(requestConfig.getHeaders().get("Content-Type"))) {
			LOGGER.debug(()->"Adding missing header: Content-Type=application/json");
			requestConfig.getHeaders().put("Content-Type", "application/json");
		}
		return super.buildHeaders();
	}
	
	@Override
	protected Object buildBody() {
		Object bodyObject = super.buildBody();
		if (bodyObject instanceof Map<?,?>) {
			if (!Util.isEmpty((Map<?,?>) bodyObject)) {
				// Form data is serialized to a JSON string. An empty map, possible when every form
				// value was dropped, is passed on as a Map.
				bodyObject = JsonUtil.toJson(bodyObject);
			}
		}
		return bodyObject;
	}
	
	/**
	 * Recursive method to build request body in case of json content type.
	 * 
	 * @param keyToRemove
	 *            Value to be removed from jsonBody object which is detected as a
	 *            placeholder.
	 * @param subBody
	 *            Json body with request parameters.
	 * 
	 * @return Request body without placeholders
	 */
	private static Object removePlaceholdersFromJson(String keyToRemove,
			Object subBody) {
		LoggingUtil.entering(CLASS, "removePlaceholdersFromJson",
				new Object[]{keyToRemove, subBody});
		if (subBody instanceof List<?> && !Util.isEmpty((List<Object>) subBody)) {
			// ** case - when the subBody is JsonArray then iterate and remove
			// the object containing $key$
			for (Iterator<Object> listIterator = ((List<Object>) subBody)
					.iterator(); listIterator.hasNext();) {
				Object internalObject = listIterator.next();

				// Containers that were already empty are kept; only those emptied by this pass are
				// removed.
				if ((internalObject instanceof Map<?, ?>
						&& ((Map<?, ?>) internalObject).isEmpty())
						|| (internalObject instanceof List<?>
						&& ((List<?>) internalObject).isEmpty())) {
					continue;
				}

				if (internalObject instanceof Map<?, ?>
					|| internalObject instanceof List<?>) {
					// ** call the same method again for this subBody
					internalObject = removePlaceholdersFromJson(keyToRemove,
							internalObject);
					if ((internalObject instanceof Map<?, ?>
						&& ((Map<?, ?>) internalObject).isEmpty())
						|| (internalObject instanceof List<?>
						&& ((List<?>) internalObject).isEmpty())) {

						LOGGER.debug(MSG_REMOVING_EMPTY_OBJECT_FROM_LIST);
						// ** now remove this from the array as this subBody
						// became empty
						listIterator.remove();
					}
				} else {
					// List elements are dropped when they merely contain the placeholder, or are
					// null. Primitive map values go through the equality check at the end instead.
					// So ["x $k$"] loses its element, while {"a":"x $k$"} keeps "a".
					if (null == internalObject || internalObject.toString().trim().contains(keyToRemove)) {
						LOGGER.debug(MSG_REMOVING_EMPTY_OBJECT_FROM_LIST);
						listIterator.remove();
					}
				}
			}

			// A null return tells the caller to drop this container.
			if (((List<Object>) subBody).isEmpty()) {
				// ** remove this
				subBody = null;
			}
		} else if (subBody instanceof Map<?,?> && !((Map<?,?>) subBody).isEmpty()) {
			Iterator<Map.Entry> entrySetIterator = ((Map) subBody)
					.entrySet().iterator();
			// ** case - when the subBody is JsonObject then iterate and remove
			// the entry whose value is containing $key$
			while(entrySetIterator.hasNext()) {
				Map.Entry entry = entrySetIterator.next();
				Object entryValue = entry.getValue();
				if ((entryValue instanceof Map<?, ?>
					&& ((Map<?, ?>) entryValue).isEmpty())
					|| (entryValue instanceof List<?>
					&& ((List<?>) entryValue).isEmpty())) {

					continue;
				}

				entryValue = removePlaceholdersFromJson(keyToRemove,
						entry.getValue());

				if (null == entryValue) {
					// ** remove this entry from the map
					LOGGER.debug(MSG_REMOVING_ENTRY_FROM_MAP_VALUE_EMPTY,
							entry::getKey);
					entrySetIterator.remove();
				} else if ((entryValue instanceof Map<?, ?>
						&& ((Map<?, ?>) entryValue).isEmpty())
						|| (entryValue instanceof List<?>
						&& ((List<?>) entryValue).isEmpty())) {
					// ** remove this entry from the map
					LOGGER.debug(MSG_REMOVING_ENTRY_FROM_MAP_VALUE_EMPTY,
							entry::getKey);
					entrySetIterator.remove();
				}
			}
			if (((Map) subBody).isEmpty()) {
				// ** remove this
				subBody = null;
			}
		} else if (null == subBody
				|| subBody.toString().trim().equals(keyToRemove)) {
			// primitive value which is missing or equals the placeholder
			Object subBodyForLogging = subBody;
			LOGGER.debug(MSG_REMOVING_PLACEHOLDER_NOT_FOUND, ()->keyToRemove,
					()->null == subBodyForLogging ?
							subBodyForLogging :
							subBodyForLogging.toString() );
			subBody = null;
		}
		LoggingUtil.exiting(CLASS, "removePlaceholdersFromJson",
				new Object[]{keyToRemove, subBody}, subBody);
		return subBody;

	}

	@Override
	protected String objectToString(Object object) {
		String strValue = super.objectToString(object);
		if (!Util.isEmpty(strValue) && strValue.contains("\\")) {
			// Backslashes are doubled so a value placed inside a JSON string literal survives
			// parsing: a\b goes in as a\\b. This applies to every placeholder this builder
			// resolves, URL and headers included.
			strValue = strValue.replace("\\", "\\\\");
		}
		return strValue;
	}
}
