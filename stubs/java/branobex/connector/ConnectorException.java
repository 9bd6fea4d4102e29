/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

/**
 * A failure that a connector reports to the host, with a possible suggestion to the user and a detailed error.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private String possibleSuggestion;
	private String detailedError;

	public ConnectorException() {
	}

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(Throwable cause) {
		super(cause);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getPossibleSuggestion() {
		return possibleSuggestion;
	}

	public void setPossibleSuggestion(String possibleSuggestion) {
		this.possibleSuggestion = possibleSuggestion;
	}

	public String getDetailedError() {
		return detailedError;
	}

	public void setDetailedError(String detailedError) {
		this.detailedError = detailedError;
	}
}
