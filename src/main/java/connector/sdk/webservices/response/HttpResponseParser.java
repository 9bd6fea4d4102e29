package connector.sdk.webservices.response;

import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;

import java.util.List;
import java.util.Map;

/**
 * The Interface HttpResponseParser.
 */
public interface HttpResponseParser {

    /**
     * Parses the HTTP response body and returns the resource objects in a list.
     * 
     * @param rawResponse
     *            the raw response
     * @param rootPath
     *            the root path
     * @param attributeMappings
     *            the attribute mapping
     * @return the list
     * @throws WebServicesSdkResponseException
     *             the web services sdk response exception
     */
    List<Resource> parseResources(String rawResponse, String rootPath, Map<String, String> attributeMappings)
            throws WebServicesSdkResponseException;
}
