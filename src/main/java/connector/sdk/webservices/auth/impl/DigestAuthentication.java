package connector.sdk.webservices.auth.impl;

import connector.common.logging.LogContext;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;

/**
 * Digest authentication with the {@code username} and {@code password} of the
 * application attributes. No header is sent ahead: the HTTP client answers the
 * server's challenge with these credentials.
 */
public class DigestAuthentication extends BasicAuthentication {

	public DigestAuthentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate) {
		super(applicationAttributes, connectorStateToUpdate);
	}

	/**
	 * @return null: there is no Authorization header to send ahead
	 */
	@Override
	public String authenticate() throws WebServicesSdkAuthException {
		LogContext.addSensitiveValue(getPassword());
		return null;
	}
}
