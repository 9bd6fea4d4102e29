/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

/**
 * A server that did not answer in time.
 */
public class TimeoutException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public TimeoutException() {
	}

	public TimeoutException(String message) {
		super(message);
	}
}
