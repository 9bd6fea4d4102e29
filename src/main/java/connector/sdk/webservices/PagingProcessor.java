package connector.sdk.webservices;

/**
 * Works out, after each page of an endpoint, the request for the next page or
 * the end of paging.
 */
public interface PagingProcessor {

	void process();
}
