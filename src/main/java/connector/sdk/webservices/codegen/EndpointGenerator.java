package connector.sdk.webservices.codegen;

import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkEndpointGeneratorException;

import java.util.List;

/**
 * Interface for processing the endpoint configurations during code generation.
 * 
 * @param <T>
 */
public interface EndpointGenerator<T> {
	/**
	 * Turns one input into a list of endpoint configurations; failures surface as the generator
	 * exception.
	 */
	public List<EndpointConfig> generate(T input)
			throws WebServicesSdkEndpointGeneratorException;
}
