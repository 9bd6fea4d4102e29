package connector.common.oauth2.common.token;

/**
 * An access token and its type.
 */
public interface OAuthToken {

	String getAccessToken();

	String getTokenType();
}
