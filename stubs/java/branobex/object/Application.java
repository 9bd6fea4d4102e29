/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.object;

import java.util.List;
import java.util.Map;

/**
 * The application that the host configured for a connector: its attributes and schemas. The host persists the
 * attributes that the connector sets.
 */
public class Application {

	private final Map<String, Object> attributes;
	private final List<Schema> schemas;

	public Application(Map<String, Object> attributes, List<Schema> schemas) {
		this.attributes = attributes;
		this.schemas = schemas;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

	public String getStringAttributeValue(String name) {
		Object value = attributes.get(name);
		return null == value ? null : value.toString();
	}

	public boolean getBooleanAttributeValue(String name) {
		return Boolean.parseBoolean(getStringAttributeValue(name));
	}

	public List<?> getListAttributeValue(String name) {
		return (List<?>) attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Schema getSchema(String objectType) {
		return schemas.stream().filter(schema -> schema.getObjectType().equals(objectType)).findFirst().orElse(null);
	}
}
