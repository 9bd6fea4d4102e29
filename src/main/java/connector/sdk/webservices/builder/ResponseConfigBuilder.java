/*
 * Holds response-parsing settings and copies them into a new ResponseConfig on build, including
 * null for anything not set. Success codes are kept as a set of strings.
 */
package connector.sdk.webservices.builder;

import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResponseConfigBuilder {
	protected String rootPath;
	protected Map<String, String> attributeMapping;
	protected Set<Integer> possibleHttpErrorCodes;
	protected Set<String> possibleHttpErrorMessages;
	protected Set<String> successCodes;

	protected HttpResponseParser responseParser;

	public ResponseConfigBuilder rootPath(String rootPath) {
		this.rootPath = rootPath;
		return this;
	}

	public ResponseConfigBuilder attributeMapping(Map<String, String> attributeMapping) {
		this.attributeMapping = attributeMapping;
		return this;
	}

	public ResponseConfigBuilder possibleHttpErrorCodes(Set<Integer> possibleHttpErrorCodes) {
		this.possibleHttpErrorCodes = possibleHttpErrorCodes;
		return this;
	}

	public ResponseConfigBuilder possibleHttpErrorMessages(Set<String> possibleHttpErrorMessages) {
		this.possibleHttpErrorMessages = possibleHttpErrorMessages;
		return this;
	}
	
	@Deprecated
	public ResponseConfigBuilder successCodes(Set<Integer> successCodes) {
		// A null or empty set leaves the current codes unchanged, unlike the array form. Otherwise
		// {200, 201} becomes ["200", "201"] and goes through the array form.
		return (null == successCodes || successCodes.isEmpty()) ? this : 
			successCodes(successCodes.stream().map(String::valueOf).toArray(String[]::new));
	}
	
	public ResponseConfigBuilder successCodes(String[] successCodes) {
		// A null or empty array clears the codes to null. Duplicates collapse, e.g. ["200", "200",
		// "204"] keeps two codes.
		this.successCodes = (null == successCodes || successCodes.length == 0) ? null : 
			Stream.of(successCodes).collect(Collectors.toSet());
		return this;
	}

	public ResponseConfigBuilder responseParser(HttpResponseParser responseParser) {
		this.responseParser = responseParser;
		return this;
	}
	
	/**
	 * Each call makes a new ResponseConfig but hands over the same map and set instances held
	 * here.
	 */
	public ResponseConfig build() {
		ResponseConfig responseConfig = new ResponseConfig();
		responseConfig.setRootPath(rootPath);
		responseConfig.setAttributeMapping(attributeMapping);
		responseConfig.setPossibleHttpErrorCodes(possibleHttpErrorCodes);
		responseConfig.setPossibleHttpErrorMessages(possibleHttpErrorMessages);
		responseConfig.setSuccessCodes(successCodes);
		responseConfig.setResponseParser(responseParser);
		return responseConfig;
	}

}
