/*
 * Sends each request through the wrapped client only after the throttler allows it, then passes
 * the response back to the throttler so it can set the wait before the next request. execute calls
 * throttle, then the wrapped client's execute, then update, in that order. disableCookies and
 * close pass straight through to the wrapped client. Instances come only from the Builder, whose
 * two setters feed the private constructor.
 */
package connector.common.http.client.impl;

import connector.common.http.client.HttpClientAware;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.http.throttling.ThrottlingAware;

import java.io.IOException;

/**
 * A client that wraps another one and sends each request only once its
 * throttler lets it.
 */
public class ThrottledHttpClient<C, Q, R> implements HttpClientAware<C, Q, R> {

	private final HttpClientAware<?, ?, ?> httpClient;
	private final ThrottlingAware throttler;

	private ThrottledHttpClient(HttpClientAware<?, ?, ?> httpClient, ThrottlingAware throttler) {
		this.httpClient = httpClient;
		this.throttler = throttler;
	}

	@Override
	public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
		try {
			// throttle may sleep. On interruption the interrupt flag is set again so callers
			// further up still see it, and the request is never sent.
			throttler.throttle();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HttpException("Interrupted while waiting to send " + request.getUrl(), e);
		}
		HttpResponseWrapper response = httpClient.execute(request);
		// update runs only when a response came back. When the wrapped client throws
		// HttpException, the throttler keeps its previous deadline.
		throttler.update(response);
		return response;
	}

	@Override
	public void disableCookies() {
		httpClient.disableCookies();
	}

	@Override
	public void close() throws IOException {
		httpClient.close();
	}

	public static class Builder<C, Q, R> {

		private HttpClientAware<?, ?, ?> httpClient;
		private ThrottlingAware throttler;

		public Builder<C, Q, R> httpClient(HttpClientAware<?, ?, ?> httpClient) {
			this.httpClient = httpClient;
			return this;
		}

		public Builder<C, Q, R> throttler(ThrottlingAware throttler) {
			this.throttler = throttler;
			return this;
		}

		/**
		 * build checks nothing for null. An unset client or throttler surfaces as a
		 * NullPointerException at the first execute.
		 */
		public ThrottledHttpClient<C, Q, R> build() {
			return new ThrottledHttpClient<>(httpClient, throttler);
		}
	}
}
