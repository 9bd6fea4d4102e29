/*
 * Sends HTTP requests with Apache HttpClient and turns each response into a status, a body and
 * headers, or into an HttpException. configure and configureDigest build the client once, with a
 * preferred auth scheme, timeouts and credentials bound to one host and port. execute then builds
 * each request from an HttpRequestWrapper, reads the whole response and judges it by the request's
 * success codes and error messages. disableCookies changes every later request, and close releases
 * the client.
 */
package connector.common.http.client;

import connector.common.Util;
import connector.common.http.exception.HttpException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client over Apache HttpClient. It answers a server's Basic or Digest
 * challenge with the configured credentials.
 */
public class HttpClientWrapper implements HttpClientAware<CloseableHttpClient, HttpUriRequest, HttpResponse> {

	private final CloseableHttpClient client;
	private final RequestConfig requestConfig;
	/**
	 * Set by disableCookies and read on each execute; once set it is not cleared.
	 */
	private boolean cookiesDisabled = false;

	private HttpClientWrapper(CloseableHttpClient client, RequestConfig requestConfig) {
		this.client = client;
		this.requestConfig = requestConfig;
	}

	/**
	 * Creates a client that answers a Basic challenge of the host with the
	 * given credentials, if any.
	 *
	 * @param options client options, named in {@link HttpConfigConstants#OPTS}
	 */
	public static HttpClientWrapper configure(String host, int port, boolean https, String username, String password,
			Map<String, Object> options) throws HttpException {
		return configure(host, port, username, password, options, AuthSchemes.BASIC);
	}

	/**
	 * Creates a client that answers a Digest challenge of the host with the
	 * given credentials.
	 */
	public static HttpClientWrapper configureDigest(String host, int port, boolean https, String username,
			String password, Map<String, Object> options) throws HttpException {
		return configure(host, port, username, password, options, AuthSchemes.DIGEST);
	}

	private static HttpClientWrapper configure(String host, int port, String username, String password,
			Map<String, Object> options, String authScheme) throws HttpException {
		// The given scheme is the one preferred when the server offers several challenges.
		RequestConfig.Builder configBuilder = RequestConfig.custom().setTargetPreferredAuthSchemes(List.of(authScheme));
		Object timeout = null == options ? null : options.get(HttpConfigConstants.TIMEOUT);
		if (!Util.isEmpty(Util.otos(timeout))) {
			try {
				// The option is in seconds: "30" becomes 30000 ms for connecting, for taking a
				// pooled connection and for reading. A blank or absent option sets none of them,
				// and a non-numeric one fails in otoi and is reported as an HttpException.
				int millis = Util.otoi(timeout) * 1000;
				configBuilder.setConnectTimeout(millis).setConnectionRequestTimeout(millis).setSocketTimeout(millis);
			} catch (NumberFormatException e) {
				throw new HttpException("Invalid timeout option: " + timeout, e);
			}
		}
		CredentialsProvider credentials = new BasicCredentialsProvider();
		if (!Util.isEmpty(username)) {
			// Credentials are bound to this host and port only; with no username the provider
			// stays empty and a challenge goes unanswered.
			credentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
		}
		return new HttpClientWrapper(HttpClients.custom().setDefaultCredentialsProvider(credentials).build(),
				configBuilder.build());
	}

	@Override
	public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
		// With cookies disabled, a copy of the config ignores cookies, which leaves the shared
		// requestConfig as it is.
		RequestBuilder builder = RequestBuilder.create(request.getType().name()).setUri(request.getUrl())
				.setConfig(cookiesDisabled ? RequestConfig.copy(requestConfig).setCookieSpec(CookieSpecs.IGNORE_COOKIES).build()
						: requestConfig);
		if (null != request.getHeaders()) {
			request.getHeaders().forEach(builder::addHeader);
		}
		Object body = request.getBody();
		// A map body is sent as a UTF-8 form, each value turned to text with otos.
		if (body instanceof Map) {
			List<NameValuePair> form = ((Map<?, ?>) body).entrySet().stream()
					.map(e -> new BasicNameValuePair(String.valueOf(e.getKey()), Util.otos(e.getValue())))
					.collect(Collectors.toList());
			builder.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		} else if (null != body) {
			String contentType = null == request.getHeaders() ? null : request.getHeaders().get("Content-Type");
			// Any other body takes the request's Content-Type header, looked up by that exact key,
			// with its charset forced to UTF-8; without that header it goes as plain text.
			builder.setEntity(new StringEntity(body.toString(), Util.isEmpty(contentType) ? ContentType.TEXT_PLAIN
					: ContentType.parse(contentType).withCharset(StandardCharsets.UTF_8)));
		}

		// try-with-resources closes the response, so the body is read into a string before that
		// happens.
		try (CloseableHttpResponse response = client.execute(builder.build())) {
			int status = response.getStatusLine().getStatusCode();
			String responseBody = null == response.getEntity() ? null
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Header names are looked up without regard to case, and a header that repeats keeps
			// its last value.
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Header header : response.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}
			// Even a success status fails when the body contains one of the listed error messages.
			if (!isSuccess(status, request.getSuccessCodes())
					|| containsErrorMessage(responseBody, request.getPossibleErrorMessages())) {
				throw new HttpException(status, responseBody);
			}
			return new HttpResponseWrapper(status, responseBody, headers);
		} catch (IOException e) {
			// Connection and read failures are wrapped with the URL of the request.
			throw new HttpException("Request to " + request.getUrl() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * A status is a success when it matches one of the codes, where '*' stands
	 * for any digit; with no codes, when it is a 2xx status.
	 */
	private static boolean isSuccess(int status, String[] successCodes) {
		if (Util.isEmpty(successCodes)) {
			return status >= 200 && status < 300;
		}
		String statusText = Integer.toString(status);
		for (String code : successCodes) {
			// Each code is matched as a whole-string regex in which * stands for one digit: "2**"
			// becomes 2\d\d, which matches 204 but not 404.
			if (null != code && statusText.matches(code.trim().replace("*", "\\d"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsErrorMessage(String body, Iterable<String> errorMessages) {
		if (null != body && null != errorMessages) {
			for (String message : errorMessages) {
				// Blank messages are skipped, since every body would contain them.
				if (!Util.isEmpty(message) && body.contains(message)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void disableCookies() {
		this.cookiesDisabled = true;
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
