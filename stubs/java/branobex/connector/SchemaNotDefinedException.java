/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

/**
 * An object type that the application has no schema for.
 */
public class SchemaNotDefinedException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public SchemaNotDefinedException() {
	}

	public SchemaNotDefinedException(String message) {
		super(message);
	}
}
