package connector.common.http.client;

import connector.common.http.exception.HttpException;

import java.io.Closeable;

/**
 * An HTTP client that executes SDK requests.
 *
 * @param <C> the type of the underlying client
 * @param <Q> the type of the underlying client's requests
 * @param <R> the type of the underlying client's responses
 */
public interface HttpClientAware<C, Q, R> extends Closeable {

	/**
	 * Executes a request.
	 *
	 * @return the response, when its status is a success code of the request
	 *         and its body holds none of the request's possible error messages
	 * @throws HttpException otherwise, or when the request could not be sent
	 */
	HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException;

	/**
	 * Stops sending and keeping cookies.
	 */
	void disableCookies();
}
