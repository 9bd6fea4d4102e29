package connector.common.oauth2.common;

/**
 * The OAuth2 grants that the token clients make, with their grant_type values.
 */
public enum GrantType {
	REFRESH_TOKEN("refresh_token"),
	SAML_BEARER_ASSERTION("urn:ietf:params:oauth:grant-type:saml2-bearer");

	private final String value;

	GrantType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
