/*
 * Adds namespace mappings to the response configuration and gives the class a string form and a
 * clone that copies each collection.
 */
package connector.sdk.webservices.request;

import connector.common.Util;
import connector.sdk.webservices.ResponseConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class XmlResponseConfig extends ResponseConfig {

	protected Map<String, String> namespaceMappings;

	public void setNamespaceMappings(Map<String, String> namespaceMappings) {
		this.namespaceMappings = namespaceMappings;
	}

	public Map<String, String> getNamespaceMappings() {
		return namespaceMappings;
	}

	@Override
	public String toString() {
		return "XmlResponseConfig [namespaceMappings=" + namespaceMappings + ", rootPath=" + rootPath
				+ ", attributeMapping=" + attributeMapping + ", possibleHttpErrorCodes=" + possibleHttpErrorCodes
				+ ", possibleHttpErrorMessages=" + possibleHttpErrorMessages + ", successCodes=" + successCodes + "]";
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		XmlResponseConfig cloned = new XmlResponseConfig();
		cloned.rootPath = this.rootPath;
		// Builds a fresh instance instead of calling super.clone, copying each collection into a
		// new HashMap or HashSet so that later edits to the copy's collections leave this config
		// alone. An empty collection becomes null in the copy, while rootPath and the response
		// parser are carried over without copying.
		cloned.attributeMapping = (!Util.isEmpty(this.attributeMapping)) ? new HashMap<>(this.attributeMapping) : null;
		cloned.successCodes = (!Util.isEmpty(this.successCodes)) ? new HashSet<>(this.successCodes) : null;
		cloned.possibleHttpErrorCodes = (!Util.isEmpty(this.possibleHttpErrorCodes)) ? new HashSet<>(this.possibleHttpErrorCodes) : null;
		cloned.possibleHttpErrorMessages = (!Util.isEmpty(this.possibleHttpErrorMessages)) ? new HashSet<>(this.possibleHttpErrorMessages) : null;
		cloned.namespaceMappings = (!Util.isEmpty(this.namespaceMappings)) ? new HashMap<>(this.namespaceMappings) : null;
		cloned.setResponseParser(getResponseParser());

		return cloned;
	}
}
