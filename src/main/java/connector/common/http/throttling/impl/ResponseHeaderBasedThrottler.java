/*
 * Keeps one shared deadline, nextRequestAt, in epoch milliseconds. update sets it from the last
 * response's headers and throttle sleeps until it. Retry-After takes precedence over the
 * X-RateLimit pair. A response that carries neither leaves the deadline as it was, so a later
 * throttle still honours an older limit until it has passed.
 */
package connector.common.http.throttling.impl;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.throttling.ThrottlingAware;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the next request wait as the last response's rate-limit headers say:
 * Retry-After, in seconds, or, once X-RateLimit-Remaining is 0, until the
 * time of X-RateLimit-Reset, in seconds since the epoch.
 */
public class ResponseHeaderBasedThrottler implements ThrottlingAware {

	private static final Class<ResponseHeaderBasedThrottler> CLASS = ResponseHeaderBasedThrottler.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	private static final String RETRY_AFTER = "Retry-After";
	private static final String RATE_LIMIT_REMAINING = "X-RateLimit-Remaining";
	private static final String RATE_LIMIT_RESET = "X-RateLimit-Reset";

	/**
	 * volatile, so a deadline written by one thread's update is seen by another thread's throttle.
	 * The starting 0 lies in the past and gives no wait.
	 */
	private volatile long nextRequestAt = 0;

	private ResponseHeaderBasedThrottler() {
	}

	public static ResponseHeaderBasedThrottler createDefault() {
		return new ResponseHeaderBasedThrottler();
	}

	@Override
	public void throttle() throws InterruptedException {
		// A deadline 1,500 ms ahead gives a sleep of 1,500 ms. A past deadline gives a negative
		// wait and no sleep.
		long wait = nextRequestAt - System.currentTimeMillis();
		if (wait > 0) {
			LOGGER.debug("Rate limit reached, waiting {0} ms before the next request.", () -> wait);
			Thread.sleep(wait);
		}
	}

	@Override
	public void update(HttpResponseWrapper response) {
		Map<String, String> headers = response.getHeaders();
		if (Util.isEmpty(headers)) {
			return;
		}
		String retryAfter = headers.get(RETRY_AFTER);
		if (!Util.isEmpty(retryAfter)) {
			// Retry-After is relative: "30" sets the deadline 30,000 ms after now. Any value that
			// is not a whole number makes parseLong throw NumberFormatException.
			nextRequestAt = System.currentTimeMillis() + Long.parseLong(retryAfter.trim()) * 1000;
		} else if ("0".equals(StringUtils.trim(headers.get(RATE_LIMIT_REMAINING)))
				&& !Util.isEmpty(headers.get(RATE_LIMIT_RESET))) {
			// X-RateLimit-Reset is absolute: seconds since the epoch times 1000, independent of
			// the current time. A Remaining value other than "0" leaves the deadline unchanged.
			nextRequestAt = Long.parseLong(headers.get(RATE_LIMIT_RESET).trim()) * 1000;
		}
	}
}
