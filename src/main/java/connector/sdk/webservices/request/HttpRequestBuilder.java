package connector.sdk.webservices.request;

import connector.common.http.client.HttpRequestWrapper;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;

import java.util.Map;

/**
 * Responsible for build a HTTP request.
 *
 */
public interface HttpRequestBuilder {
	/**
	 * Build an HTTP requests, following an endpoint configuration. Also, check
	 * if pattern placeholders must be replaced by the corresponding plan
	 * configurations value.
	 * 
	 * @param endpointConfig
	 *            Endpoint configurations.
	 * @param applicationAttributes
	 *            third party application configurations.
	 * @param planAttributes
	 *            plan configurations.
	 * @param previousResponse
	 *            response for previous step
	 * 
	 * @return On success, an HTTP request with or without pattern placeholder
	 *         replaced by the corresponding plan configuration value.
	 * 
	 * @throws WebServicesSdkRequestException
	 *             If an error occurs while try to build the request.
	 * @throws CloneNotSupportedException 
	 */
	HttpRequestWrapper buildRequest(EndpointConfig endpointConfig,
			Map<String, Object> applicationAttributes,
			Map<String, Object> planAttributes,
			Map<String, Object> previousResponse,
			Partition schedulerPartition)
					throws WebServicesSdkRequestException, CloneNotSupportedException;
}
