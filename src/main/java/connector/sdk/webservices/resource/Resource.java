package connector.sdk.webservices.resource;

import java.util.HashMap;

/*
 * Generic wrapper structure for a resource. Implemented as a map containing key-value pairs to store resource along with its attributes.
 */
public class Resource extends HashMap<String, Object> {

	/**
	 * Keep fixed so serialized Resource instances stay readable across builds.
	 */
	private static final long serialVersionUID = 8654428838005187527L;

}
