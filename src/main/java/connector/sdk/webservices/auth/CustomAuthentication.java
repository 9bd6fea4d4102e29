package connector.sdk.webservices.auth;

import java.util.Map;

/**
 * Base of the authentication providers: the application attributes that hold
 * the credentials and receive what authentication yields, and the connector
 * state that the host is to persist.
 */
public abstract class CustomAuthentication<T> implements AuthenticationProvider<T> {

	protected Map<String, Object> applicationAttributes;
	protected Map<String, Object> connectorStateToUpdate;

	public CustomAuthentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate) {
		this.applicationAttributes = applicationAttributes;
		this.connectorStateToUpdate = connectorStateToUpdate;
	}
}
