/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.connector;

import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

/**
 * Base of the iterators that a connector returns from an aggregation.
 */
public abstract class AbstractObjectIterator implements CloseableIterator<ResourceObject> {
}
