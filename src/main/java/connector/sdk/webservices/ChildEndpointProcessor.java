package connector.sdk.webservices;

import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.util.List;

/**
 * Runs the child endpoints of an endpoint for the resources that the endpoint
 * returned, and resolves their results against them.
 */
public interface ChildEndpointProcessor {

	List<Resource> process(List<Resource> parentEndpointResources, Partition partition)
			throws WebServicesSdkException, CloneNotSupportedException;

	List<Resource> process(List<Resource> parentEndpointResources)
			throws WebServicesSdkException, CloneNotSupportedException;
}
