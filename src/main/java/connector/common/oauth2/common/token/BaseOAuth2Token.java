package connector.common.oauth2.common.token;

/**
 * An OAuth2 token: access token, token type, refresh token and the time it
 * expires at, in milliseconds since the epoch (0 when unknown). It is kept
 * between runs as JSON.
 */
public class BaseOAuth2Token implements OAuthToken {

	private String accessToken;
	private String tokenType;
	private String refreshToken;
	private long expiresAt;

	public BaseOAuth2Token() {
	}

	public BaseOAuth2Token(String accessToken, String tokenType) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [tokenType=" + tokenType + ", expiresAt=" + expiresAt + "]";
	}
}
