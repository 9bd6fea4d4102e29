package connector.sdk.webservices.codegen.input;

import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkInputParseException;

/**
 * Responsible for reading given I input and converting it to
 * EndpointConfigBuilder
 */
public interface EndpointConfigBuilderInputParser<I> {

	/**
	 * 
	 * @param input
	 * @param uniqueName endpoint unique name. For E.g. createAccount
	 * @param operationType  Valid values are CREATE, DELETE, GET, QUERY or READ etc.
	 * @return
	 * @throws WebServicesSdkInputParseException
	 */
	public EndpointConfigBuilder parse(I input, String uniqueName, String operationType)
			throws WebServicesSdkInputParseException;
}
