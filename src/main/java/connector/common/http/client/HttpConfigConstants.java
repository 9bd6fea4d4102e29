package connector.common.http.client;

import java.util.List;

/**
 * Names of the client options that HttpClientWrapper honours.
 */
public final class HttpConfigConstants {

	/**
	 * Connect, connection request and read timeout, in seconds.
	 */
	public static final String TIMEOUT = "timeout";

	public static final List<String> OPTS = List.of(TIMEOUT);

	private HttpConfigConstants() {
	}
}
