package connector.common.http.throttling;

import connector.common.http.client.HttpResponseWrapper;

/**
 * Decides how long a client waits before its next request.
 */
public interface ThrottlingAware {

	/**
	 * Waits, if the responses seen so far ask for it, before the next request.
	 */
	void throttle() throws InterruptedException;

	/**
	 * Takes note of a response.
	 */
	void update(HttpResponseWrapper response);
}
