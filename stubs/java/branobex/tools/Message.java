/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.tools;

/**
 * A message by key, which the host localizes; this stand-in gives the key.
 */
public class Message {

	private final String key;

	public Message(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
