/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

import java.util.LinkedHashMap;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Base of the connectors: the host creates one for an application and calls its operations.
 */
public abstract class AbstractConnector {

	private final Application application;

	public AbstractConnector(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}

	public Schema getSchema(String objectType) throws SchemaNotDefinedException {
		Schema schema = application.getSchema(objectType);
		if (null == schema) {
			throw new SchemaNotDefinedException("No schema defined for object type " + objectType);
		}
		return schema;
	}

	/**
	 * Makes an object of the schema's attributes, identified by the value of the identity attribute.
	 */
	public ResourceObject defaultTransformObject(Schema schema, Map<String, Object> object) {
		Map<String, Object> attributes = new LinkedHashMap<>();
		for (AttributeDefinition attribute : schema.getAttributes()) {
			if (object.containsKey(attribute.getName())) {
				attributes.put(attribute.getName(), object.get(attribute.getName()));
			}
		}
		Object identity = object.get(schema.getIdentityAttribute());
		return new ResourceObject(null == identity ? null : identity.toString(), attributes);
	}

	public abstract void testConfiguration() throws ConnectorException;

	public abstract Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException;

	public abstract CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException;

	public abstract ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws ConnectorException;
}
