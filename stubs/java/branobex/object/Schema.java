/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.object;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The schema of an object type: its identity attribute and its attributes.
 */
public class Schema {

	private final String objectType;
	private final String identityAttribute;
	private List<AttributeDefinition> attributes;

	public Schema(String objectType, String identityAttribute, List<AttributeDefinition> attributes) {
		this.objectType = objectType;
		this.identityAttribute = identityAttribute;
		this.attributes = attributes;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getIdentityAttribute() {
		return identityAttribute;
	}

	public List<AttributeDefinition> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<AttributeDefinition> attributes) {
		this.attributes = attributes;
	}

	public List<String> getAttributeNames() {
		return attributes.stream().map(AttributeDefinition::getName).collect(Collectors.toList());
	}
}
