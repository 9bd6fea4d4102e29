/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.object;

import java.util.Map;

/**
 * An object that a connector hands to the host: its identity and attributes.
 */
public class ResourceObject {

	private final String identity;
	private final Map<String, Object> attributes;

	public ResourceObject(String identity, Map<String, Object> attributes) {
		this.identity = identity;
		this.attributes = attributes;
	}

	public String getIdentity() {
		return identity;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return identity + " " + attributes;
	}
}
