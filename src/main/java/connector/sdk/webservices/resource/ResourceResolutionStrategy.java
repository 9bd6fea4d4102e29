package connector.sdk.webservices.resource;

import java.util.List;

/*
 * Strategy interface to provide methods for different implementations of resource resolution 
 * (for e.g. simple two list merger, merging by id, appending, etc)
 */
public interface ResourceResolutionStrategy {
	
	/**
	 * Either input may be null or empty; the result may then be null.
	 */
	public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2);

}
