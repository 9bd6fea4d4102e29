/*
 * Adds a retry path to custom authentication. Subclasses supply reauthenticate to obtain fresh
 * credentials. A force-refresh flag is fixed at construction, false by default, and subclasses may
 * consult it to regenerate credentials even when the cached ones look usable.
 */
package connector.sdk.webservices.auth;

import java.util.Map;

public abstract class RetryableAuthentication<T> extends CustomAuthentication<T> {
	
	private boolean forceRefresh = false;

	public RetryableAuthentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate) {
		this(applicationAttributes, connectorStateToUpdate, false);
	}

	public RetryableAuthentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate, boolean forceRefresh) {
		super(applicationAttributes, connectorStateToUpdate);
		this.forceRefresh = forceRefresh;
	}	
	
	public abstract T reauthenticate();	
	
	public boolean isForceRefresh() {
		return forceRefresh;
	}	
}
