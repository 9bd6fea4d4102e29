/*
 * Refreshes OAuth2 tokens and keeps the latest one for `needsRefresh` to check. `generateToken`
 * starts the form body from `grantParameters`, adds the client credentials and the configured
 * parameters and headers, and then drops excluded and empty entries. It POSTs the form to the
 * token URL, reads the JSON reply into a token built by `newToken` and stores that token.
 * Subclasses can replace the grant through `grantParameters` and the token type through
 * `newToken`.
 */
package connector.common.oauth2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.BaseOAuth2Token;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Obtains OAuth2 tokens from the token URL of the application attributes
 * ({@code token_url}), with the refresh_token grant. The client authenticates
 * with {@code client_id} and {@code client_secret} in a Basic Authorization
 * header, or in the body when {@code oauth_headers_to_exclude} names that
 * header. {@code oauth_body_attrs_to_exclude} (comma-separated) leaves body
 * attributes out, {@code oauth_request_parameters} and {@code oauth_headers}
 * add parameters and headers.
 */
public class BaseTokenClient {

	/**
	 * With this one-minute margin, a token due to expire within 60 seconds already counts as
	 * expired.
	 */
	private static final long EXPIRY_MARGIN_MILLIS = 60_000;

	protected final Map<String, Object> applicationAttributes;
	private BaseOAuth2Token token;

	public BaseTokenClient(Map<String, Object> applicationAttributes) {
		this.applicationAttributes = applicationAttributes;
	}

	public void setToken(BaseOAuth2Token token) {
		this.token = token;
	}

	/**
	 * True when there is no access token, or it expires within a minute.
	 */
	public boolean needsRefresh() {
		// An `expiresAt` of 0 or less is read as an unknown expiry, so such a token is refreshed
		// only when its access token is empty. A token expiring 30 seconds from now gives true.
		return null == token || Util.isEmpty(token.getAccessToken())
				|| (token.getExpiresAt() > 0 && token.getExpiresAt() - EXPIRY_MARGIN_MILLIS <= System.currentTimeMillis());
	}

	@SuppressWarnings("unchecked")
	public BaseOAuth2Token generateToken() throws Exception {
		String tokenUrl = Util.otos(applicationAttributes.get("token_url"));
		Map<String, Object> body = new LinkedHashMap<>(grantParameters());
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		String clientId = Util.otos(applicationAttributes.get("client_id"));
		String clientSecret = Util.otos(applicationAttributes.get("client_secret"));
		if (!Util.isEmpty(clientId)) {
			// The whole setting must equal "Authorization", ignoring case; otherwise the
			// credentials go into a Basic header.
			if ("Authorization".equalsIgnoreCase(Util.otos(applicationAttributes.get("oauth_headers_to_exclude")))) {
				body.put("client_id", clientId);
				body.put("client_secret", clientSecret);
			} else {
				headers.put("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)));
			}
		}
		// Configured parameters are added after the grant and credentials, so they can override
		// `grant_type` or `client_id`.
		Map<String, Object> parameters = (Map<String, Object>) applicationAttributes.get("oauth_request_parameters");
		if (!Util.isEmpty(parameters)) {
			body.putAll(parameters);
		}
		Map<String, String> extraHeaders = (Map<String, String>) applicationAttributes.get("oauth_headers");
		if (!Util.isEmpty(extraHeaders)) {
			headers.putAll(extraHeaders);
		}
		// Exclusion runs after every addition, so it can remove any body attribute, including the
		// credentials or `grant_type`.
		String excluded = Util.otos(applicationAttributes.get("oauth_body_attrs_to_exclude"));
		if (!Util.isEmpty(excluded)) {
			for (String attribute : excluded.split(",")) {
				body.remove(attribute.trim());
			}
		}
		// This drops empty entries, such as a null `refresh_token` when neither the token nor the
		// settings hold one.
		body.values().removeIf(value -> Util.isEmpty(Util.otos(value)));

		URL url = new URL(tokenUrl);
		try (HttpClientWrapper client = HttpClientWrapper.configure(url.getHost(), url.getPort(),
				"https".equals(url.getProtocol()), null, null, null)) {
			Map<String, Object> response = JsonUtil.toMap(client.execute(
					new HttpRequestWrapper(HttpRequestWrapper.Type.POST, tokenUrl, headers, body, null, null, null))
					.getResponse());
			BaseOAuth2Token newToken = newToken();
			newToken.setAccessToken(Util.otos(response.get("access_token")));
			newToken.setTokenType(Util.otos(response.get("token_type")));
			// A reply without `refresh_token` keeps the configured refresh token, not the one in
			// the current token; a reply with a null value gives null.
			newToken.setRefreshToken(response.containsKey("refresh_token") ? Util.otos(response.get("refresh_token"))
					: Util.otos(applicationAttributes.get("refresh_token")));
			if (null != response.get("expires_in")) {
				// `expires_in` is in seconds, and the long multiply keeps large values from
				// overflowing; 3600 gives now plus 3,600,000 ms.
				newToken.setExpiresAt(System.currentTimeMillis() + Util.otoi(response.get("expires_in")) * 1000L);
			}
			token = newToken;
			return newToken;
		}
	}

	/**
	 * The parameters of the grant.
	 */
	protected Map<String, Object> grantParameters() throws Exception {
		Map<String, Object> parameters = new LinkedHashMap<>();
		parameters.put("grant_type", GrantType.REFRESH_TOKEN.getValue());
		// The current token's refresh token, when present, takes precedence over the configured
		// one.
		parameters.put("refresh_token", null != token && !Util.isEmpty(token.getRefreshToken()) ? token.getRefreshToken()
				: applicationAttributes.get("refresh_token"));
		return parameters;
	}

	protected BaseOAuth2Token newToken() {
		return new BaseOAuth2Token();
	}
}
