/*
 * Turns the username and password attributes into the value of an Authorization header. The
 * password and the encoded pair are registered with LogContext so that the logger masks them. Each
 * getter reads the attributes afresh, so later changes to the map take effect at the next
 * authenticate.
 */
package connector.sdk.webservices.auth.impl;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.sdk.webservices.auth.CustomAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Basic authentication with the {@code username} and {@code password} of the
 * application attributes.
 */
public class BasicAuthentication extends CustomAuthentication<String> {

	public BasicAuthentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate) {
		super(applicationAttributes, connectorStateToUpdate);
	}

	public String getUsername() {
		return Util.otos(applicationAttributes.get("username"));
	}

	public String getPassword() {
		return Util.otos(applicationAttributes.get("password"));
	}

	/**
	 * @return the value of the Authorization header, "Basic " and the encoded
	 *         credentials
	 */
	@Override
	public String authenticate() throws WebServicesSdkAuthException {
		// Only the username is checked. An empty password still produces a header.
		if (Util.isEmpty(getUsername())) {
			throw new WebServicesSdkAuthException("Username missing.");
		}
		// The password is registered before the header is built, so any later log line that
		// contains it is masked.
		LogContext.addSensitiveValue(getPassword());
		String encoded = Base64.getEncoder()
				.encodeToString((getUsername() + ":" + Util.otos(getPassword())).getBytes(StandardCharsets.UTF_8));
		// The encoded pair is registered too, because the header shows it rather than the
		// password. For example, user "a" and password "b" encode "a:b" as "YTpi", giving "Basic
		// YTpi".
		LogContext.addSensitiveValue(encoded);
		return "Basic " + encoded;
	}
}
