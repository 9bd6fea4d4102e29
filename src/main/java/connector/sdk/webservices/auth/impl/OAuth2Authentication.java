/*
 * Obtains OAuth2 tokens through a token generator chosen from the application attributes, keeping
 * the token as JSON between calls. The constructor copies custom token-request settings into the
 * shared application-attributes map, where the generator factory reads them. authenticate then
 * picks the generator and grant type and loads any stored token. It regenerates the token when it
 * needs refresh or refresh is forced, and publishes the result both as attributes and as connector
 * state to persist. reauthenticate drops the cached token and header, then runs the same path.
 */
package connector.sdk.webservices.auth.impl;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.TokenGeneratorFactory;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;
import java.util.Set;

public class OAuth2Authentication extends RetryableAuthentication<OAuthToken> {
	private static final Class<OAuth2Authentication> CLASS = OAuth2Authentication.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	protected Set<String> bodyAttributesToExclude;
	protected Map<String, Object> customRequestParameters;
	protected Map<String, String> customRequestHeaders;
	protected boolean exculdeAuthzHeader;

	public OAuth2Authentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate,
			Set<String> bodyAttributesToExclude, Map<String, Object> customRequestParameters,
			Map<String, String> customRequestHeaders) {
		this(applicationAttributes, connectorStateToUpdate, bodyAttributesToExclude, customRequestParameters,
				customRequestHeaders, false, false);
	}

	public OAuth2Authentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate,
			Set<String> bodyAttributesToExclude, Map<String, Object> customRequestParameters,
			Map<String, String> customRequestHeaders, boolean excludeAuthzHeader) {
		this(applicationAttributes, connectorStateToUpdate, bodyAttributesToExclude, customRequestParameters,
				customRequestHeaders, excludeAuthzHeader, false);
	}

	public OAuth2Authentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate,
			Set<String> bodyAttributesToExclude, Map<String, Object> customRequestParameters,
			Map<String, String> customRequestHeaders, boolean excludeAuthzHeader, boolean forceRefresh) {
		super(applicationAttributes, connectorStateToUpdate, forceRefresh);
		this.bodyAttributesToExclude = bodyAttributesToExclude;
		this.customRequestParameters = customRequestParameters;
		this.customRequestHeaders = customRequestHeaders;
		this.exculdeAuthzHeader = excludeAuthzHeader;

		// Hand the custom token request settings to the token generator
		// through the application attributes
		if (!Util.isEmpty(bodyAttributesToExclude)) {
			// Joins the names with commas, e.g. {"scope", "state"} becomes "scope,state", in the
			// set's iteration order.
			StringBuilder sb = new StringBuilder();
			bodyAttributesToExclude.stream().forEach(x -> {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(x);
			});
			applicationAttributes.put("oauth_body_attrs_to_exclude", sb.toString());
		}
		if (!Util.isEmpty(customRequestParameters)) {
			applicationAttributes.put("oauth_request_parameters", customRequestParameters);
		}
		if (!Util.isEmpty(customRequestHeaders)) {
			applicationAttributes.put("oauth_headers", customRequestHeaders);
		}
		// Each setting is written only when present, so absent ones leave any value already in the
		// map as it was.
		if (excludeAuthzHeader) {
			applicationAttributes.put("oauth_headers_to_exclude", "Authorization");
		}
	}

	@Override
	public OAuthToken authenticate() throws WebServicesSdkAuthException {
		LoggingUtil.entering(CLASS, "authenticate", null);

		BaseTokenClient tokenGenerator;
		GrantType grantType;

		// A missing grant_type defaults to REFRESH_TOKEN. A name that is not a GrantType constant,
		// or any factory failure, is wrapped in WebServicesSdkAuthException.
		try {
			tokenGenerator = TokenGeneratorFactory.getTokenGenerator(applicationAttributes);
			String oauth2GrantType = (String) applicationAttributes.get("grant_type");
			grantType = !Util.isEmpty(oauth2GrantType) ? GrantType.valueOf(oauth2GrantType) : GrantType.REFRESH_TOKEN;
		} catch (Exception e) {
			throw new WebServicesSdkAuthException(e);
		}

		if (null == tokenGenerator) {
			LOGGER.debug("Token generator not available. Aborting...");
			throw new WebServicesSdkAuthException("No supporting OAuth2 mechanism found for authentication.");
		}

		BaseOAuth2Token tokenInfo = null;
		String existingTokenInfo = (String) applicationAttributes.get("oauth_token_info");
		if (!Util.isEmpty(existingTokenInfo)) {
			LOGGER.debug("Attempting to deserialize access token info...");
			// The stored JSON is read as SamlAssertionOAuth2Token for the SAML bearer assertion
			// grant and as BaseOAuth2Token otherwise. It is then handed to the generator so
			// needsRefresh can judge it.
			tokenInfo = (BaseOAuth2Token) JsonUtil.parseJson(existingTokenInfo, GrantType.SAML_BEARER_ASSERTION.equals(grantType) ? SamlAssertionOAuth2Token.class : BaseOAuth2Token.class);
			tokenGenerator.setToken(tokenInfo);
		}

		// if no existing token is present or its not valid, then regenerate it
		if (tokenGenerator.needsRefresh() || isForceRefresh()) {
			try {
				LOGGER.debug("Access token info missing or expired. Generating access token...");
				// A generation failure is logged and rethrown with the cause message appended,
				// before any attribute or state is written.
				tokenInfo = tokenGenerator.generateToken();
			} catch (Exception oauthEx) {
				LOGGER.error(() -> "Exception occurred while generating access token.", oauthEx);
				throw new WebServicesSdkAuthException("Exception occurred while generating access token: " + oauthEx.getMessage(), oauthEx);
			}
		}

		// When no token was stored and no generation ran, tokenInfo stays null and is returned
		// without touching either map.
		if (null != tokenInfo) {
			applicationAttributes.put("oauth_token_info", JsonUtil.toJson(tokenInfo));
			// An empty token type falls back to Bearer, e.g. token abc becomes "Bearer abc".
			applicationAttributes.put("accesstoken",
					Util.isEmpty(tokenInfo.getTokenType()) ? "Bearer " + tokenInfo.getAccessToken() : tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());

			LogContext.addSensitiveValue(tokenInfo.getAccessToken());

			String newOauthTokenInfo = JsonUtil.toJson(tokenInfo);
			// Connector state is written only when the serialized token differs from the JSON read
			// at the start, so an unchanged cached token is not persisted again. The refresh token
			// is copied only in that case, and only when non-empty.
			if (!newOauthTokenInfo.equals(existingTokenInfo)) {
				LogContext.addSensitiveValue(newOauthTokenInfo);
				connectorStateToUpdate.put("oauth_token_info", newOauthTokenInfo);

				String refreshToken = tokenInfo.getRefreshToken();
				if (!Util.isEmpty(refreshToken)) {
					LogContext.addSensitiveValue(refreshToken);
					applicationAttributes.put("refresh_token", refreshToken);
					connectorStateToUpdate.put("refresh_token", refreshToken);
				}
			}
		}
		// An effectively final copy is needed so the logging lambda can capture it.
		final OAuthToken tokenValueForLogging = tokenInfo;
		LOGGER.debug("Access token information generated: {0}", () -> tokenValueForLogging);
		LoggingUtil.exiting(CLASS, "authenticate", null, null);
		return tokenInfo;
	}

	@Override
	public OAuthToken reauthenticate() {
		// Removing both keys means authenticate loads no stored token into the generator.
		// Exceptions from authenticate propagate unchanged, which compiles only because
		// WebServicesSdkAuthException is unchecked.
		applicationAttributes.remove("oauth_token_info");
		applicationAttributes.remove("accesstoken");
		return authenticate();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// bodyAttributesToExclude takes no part here or in equals. The values 1231 and 1237 are
		// the ones Boolean.hashCode uses.
		result = prime * result + ((customRequestHeaders == null) ? 0 : customRequestHeaders.hashCode());
		result = prime * result + ((customRequestParameters == null) ? 0 : customRequestParameters.hashCode());
		result = prime * result + (exculdeAuthzHeader ? 1231 : 1237);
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
		OAuth2Authentication other = (OAuth2Authentication) obj;
		if (customRequestHeaders == null) {
			if (other.customRequestHeaders != null)
				return false;
		} else if (!customRequestHeaders.equals(other.customRequestHeaders))
			return false;
		if (customRequestParameters == null) {
			if (other.customRequestParameters != null)
				return false;
		} else if (!customRequestParameters.equals(other.customRequestParameters))
			return false;
		if (exculdeAuthzHeader != other.exculdeAuthzHeader)
			return false;
		return true;
	}
}
