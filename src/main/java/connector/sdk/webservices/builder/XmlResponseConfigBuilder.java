/*
 * Builds an XmlResponseConfig by extending the general response builder with XML namespace
 * mappings. The copy constructor takes over the settings of an existing builder, namespaceMappings
 * adds the XML-specific part, and build copies the collected settings onto a new config object.
 */
package connector.sdk.webservices.builder;

import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.request.XmlResponseConfig;

import java.util.Collections;
import java.util.Map;

/**
 * Helps to configure/build {@link XmlResponseConfig}.
 */
public class XmlResponseConfigBuilder extends ResponseConfigBuilder {

	/**
	 * Starts as an empty map, so build passes an empty mapping rather than null when the setter is
	 * never called.
	 */
	protected Map<String, String> namespaceMappings = Collections.emptyMap();

	public XmlResponseConfigBuilder() {
	}

	public XmlResponseConfigBuilder(ResponseConfigBuilder responseConfigBuilder) {
		rootPath(responseConfigBuilder.rootPath)
				.attributeMapping(responseConfigBuilder.attributeMapping)
				.possibleHttpErrorCodes(
						responseConfigBuilder.possibleHttpErrorCodes)
				.possibleHttpErrorMessages(
						responseConfigBuilder.possibleHttpErrorMessages)
				.responseParser(responseConfigBuilder.responseParser);
		this.successCodes = responseConfigBuilder.successCodes;
	}

	/**
	 * Responsible for mapping namespace.
	 * 
	 * @param namespaceMappings
	 */
	public ResponseConfigBuilder namespaceMappings(
			Map<String, String> namespaceMappings) {
		// Returns the base builder type, so a chain that continues after this call reaches only
		// methods declared on ResponseConfigBuilder.
		this.namespaceMappings = namespaceMappings;
		return this;
	}

	/**
	 * Build a {@link ResponseConfig} instance.
	 */
	@Override
	public ResponseConfig build() {
		XmlResponseConfig responseConfig = new XmlResponseConfig();
		responseConfig.setRootPath(rootPath);
		responseConfig.setAttributeMapping(attributeMapping);
		responseConfig.setPossibleHttpErrorCodes(possibleHttpErrorCodes);
		responseConfig.setPossibleHttpErrorMessages(possibleHttpErrorMessages);
		responseConfig.setSuccessCodes(successCodes);
		responseConfig.setNamespaceMappings(namespaceMappings);
		responseConfig.setResponseParser(responseParser);
		return responseConfig;
	}
}
