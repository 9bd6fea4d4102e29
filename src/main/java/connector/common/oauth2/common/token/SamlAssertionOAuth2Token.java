package connector.common.oauth2.common.token;

/**
 * A token obtained with a SAML 2.0 bearer assertion. It has no refresh token:
 * once expired, a new assertion is made.
 */
public class SamlAssertionOAuth2Token extends BaseOAuth2Token {
}
