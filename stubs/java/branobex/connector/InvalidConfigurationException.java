/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

/**
 * A configuration that does not work.
 */
public class InvalidConfigurationException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException() {
	}

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
