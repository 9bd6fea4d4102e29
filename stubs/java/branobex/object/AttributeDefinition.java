/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.object;

/**
 * An attribute of a schema: its name and type.
 */
public class AttributeDefinition {

	private final String name;
	private final String type;

	public AttributeDefinition(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
