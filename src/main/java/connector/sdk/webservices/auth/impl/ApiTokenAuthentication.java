/*
 * Turns a configured API token string into an access-token value for web service calls.
 * authenticate checks the apiToken attribute on every call and parses it only once, caching the
 * result in tokenInfo. It registers the secret with the log context for masking and writes the
 * combined "type token" value back into the shared application attributes under accesstoken.
 */
package connector.sdk.webservices.auth.impl;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.oauth2.common.TokenType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.sdk.webservices.auth.CustomAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;

public class ApiTokenAuthentication extends CustomAuthentication<String> {
	private static final Class<ApiTokenAuthentication> CLASS = ApiTokenAuthentication.class;
	private final static String MISSING_MESSAGE = "Access token missing.";
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	
	/**
	 * Parsed once from apiToken and then reused, so later edits to apiToken are not parsed again
	 * while this is set.
	 */
	private OAuthToken tokenInfo;

	public ApiTokenAuthentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate) {
		super(applicationAttributes, connectorStateToUpdate);
	}

	@Override
	public String authenticate() throws WebServicesSdkAuthException {
		LoggingUtil.entering(CLASS, "authenticate", null);

		if (Util.isEmpty((String) applicationAttributes.get("apiToken"))) {
			throw new WebServicesSdkAuthException(MISSING_MESSAGE);
		}
		
		if (null == tokenInfo) {
			LOGGER.debug("Attempting to deserialize API token info...");
			String apiToken = (String) applicationAttributes.get("apiToken");
			// "Bearer abc" splits into two parts, giving type Bearer and token abc. "abc" alone
			// gets the bearer type. Any other part count uses only the first part, with the bearer
			// type.
			String[] tokenSplit = apiToken.split(" ");
			tokenInfo = tokenSplit.length == 2 ? new BaseOAuth2Token(tokenSplit[1], tokenSplit[0]) : new BaseOAuth2Token(tokenSplit[0], TokenType.BEARER.toString());
			LogContext.addSensitiveValue(tokenInfo.getAccessToken());
			applicationAttributes.put("accesstoken", tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
		}

		String accessToken = tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken();
		LoggingUtil.exiting(CLASS, "authenticate", null, tokenInfo);
		return accessToken;
	}

	@Override
	public String toString() {
		return "ApiTokenAuthentication [tokenInfo=" + tokenInfo + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the token's string form, so two instances holding parsed tokens hash alike only
		// when those strings match.
		result = prime * result + ((tokenInfo == null) ? 0 : tokenInfo.toString().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!super.equals(obj))
			return false;

		if (getClass() != obj.getClass())
			return false;

		return true;
	}
}
