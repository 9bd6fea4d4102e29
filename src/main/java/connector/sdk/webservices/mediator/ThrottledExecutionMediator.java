/*
 * Adds request throttling to the base mediator by wrapping its HTTP client once base
 * initialization succeeds. The throttler passed to setThrottler is used if one was set; otherwise
 * a default response-header-based throttler is used.
 */
package connector.sdk.webservices.mediator;

import connector.common.http.client.impl.ThrottledHttpClient;
import connector.common.http.throttling.ThrottlingAware;
import connector.common.http.throttling.impl.ResponseHeaderBasedThrottler;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.auth.AuthenticationProvider;

import java.net.URL;
import java.util.Map;

public class ThrottledExecutionMediator extends ExecutionMediator {

	private ThrottlingAware throttler;

	public ThrottledExecutionMediator(Map<String, Object> applicationAttributes) {
		super(applicationAttributes);
	}
	
	public ThrottledExecutionMediator(Map<String, Object> applicationAttributes, Partition partition) {
		super(applicationAttributes, partition);
	}

	public void setThrottler(ThrottlingAware throttler) {
		this.throttler = throttler;
	}

	@Override
	protected boolean initializeHttpClient(URL url, String username, String password, Map<String, Object> options,
			AuthenticationProvider<?> authProvider) {
		boolean initialized = super.initializeHttpClient(url, username, password, options, authProvider);
		// If base initialization fails, the client is left as the base created it. setThrottler
		// must be called before initialization to affect the wrapper.
		if (initialized) {
			httpClientWrapper = new ThrottledHttpClient.Builder<>().httpClient(httpClientWrapper)
					.throttler(null != throttler ? throttler : ResponseHeaderBasedThrottler.createDefault()).build();
		}
		return initialized;
	}
}
