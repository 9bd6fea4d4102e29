/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

/**
 * An object that the application does not hold.
 */
public class ObjectNotFoundException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException() {
	}

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
