package connector.common.oauth2;

import connector.common.Util;
import connector.common.oauth2.common.GrantType;

import java.util.Map;

/**
 * Chooses the token client for the grant named in the application attributes.
 */
public final class TokenGeneratorFactory {

	private TokenGeneratorFactory() {
	}

	/**
	 * @return a client for the grant in {@code grant_type} (the refresh_token
	 *         grant when none is named), or null when no token URL is configured
	 */
	public static BaseTokenClient getTokenGenerator(Map<String, Object> applicationAttributes) {
		if (Util.isEmpty(Util.otos(applicationAttributes.get("token_url")))) {
			return null;
		}
		return GrantType.SAML_BEARER_ASSERTION.name().equals(applicationAttributes.get("grant_type"))
				? new SamlBearerTokenClient(applicationAttributes)
				: new BaseTokenClient(applicationAttributes);
	}
}
