package connector.sdk.webservices;

/**
 * A part of a partitioned operation, handed on to the request builders and
 * to the endpoint processors.
 */
public class Partition {
}
