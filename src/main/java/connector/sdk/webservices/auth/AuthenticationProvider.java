/*
 * Contract for anything that produces credentials of type T, failing with
 * WebServicesSdkAuthException.
 */
package connector.sdk.webservices.auth;

import connector.sdk.webservices.exception.WebServicesSdkAuthException;

public interface AuthenticationProvider<T> {
	public T authenticate() throws WebServicesSdkAuthException;
}
