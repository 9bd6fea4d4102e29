/*
 * Holds how a response is read, with each field set through its own setter. None of the fields has
 * a default, so every getter returns null until its setter is called. All fields except
 * responseParser are protected, so subclasses can also set them directly.
 */
package connector.sdk.webservices;

import connector.sdk.webservices.response.HttpResponseParser;

import java.util.Map;
import java.util.Set;

/**
 * How the response of an endpoint is read: the root path of its records, the
 * mapping of attribute names to paths, its success codes and the error codes
 * and messages it may hold.
 */
public class ResponseConfig {

	protected String rootPath;
	protected Map<String, String> attributeMapping;
	/**
	 * Status codes held as integers, unlike successCodes, which holds strings.
	 */
	protected Set<Integer> possibleHttpErrorCodes;
	protected Set<String> possibleHttpErrorMessages;
	/**
	 * Held as strings rather than integers, so compare them against text and not against
	 * possibleHttpErrorCodes.
	 */
	protected Set<String> successCodes;
	/**
	 * Private, unlike the other fields, so subclasses reach it only through the accessors.
	 */
	private HttpResponseParser responseParser;

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public Map<String, String> getAttributeMapping() {
		return attributeMapping;
	}

	public void setAttributeMapping(Map<String, String> attributeMapping) {
		this.attributeMapping = attributeMapping;
	}

	public Set<Integer> getPossibleHttpErrorCodes() {
		return possibleHttpErrorCodes;
	}

	public void setPossibleHttpErrorCodes(Set<Integer> possibleHttpErrorCodes) {
		this.possibleHttpErrorCodes = possibleHttpErrorCodes;
	}

	public Set<String> getPossibleHttpErrorMessages() {
		return possibleHttpErrorMessages;
	}

	public void setPossibleHttpErrorMessages(Set<String> possibleHttpErrorMessages) {
		this.possibleHttpErrorMessages = possibleHttpErrorMessages;
	}

	public Set<String> getSuccessCodes() {
		return successCodes;
	}

	public void setSuccessCodes(Set<String> successCodes) {
		this.successCodes = successCodes;
	}

	public HttpResponseParser getResponseParser() {
		return responseParser;
	}

	public void setResponseParser(HttpResponseParser responseParser) {
		this.responseParser = responseParser;
	}

	@Override
	public String toString() {
		// The response parser is left out of this text.
		return "ResponseConfig [rootPath=" + rootPath + ", attributeMapping=" + attributeMapping
				+ ", possibleHttpErrorCodes=" + possibleHttpErrorCodes + ", possibleHttpErrorMessages="
				+ possibleHttpErrorMessages + ", successCodes=" + successCodes + "]";
	}
}
