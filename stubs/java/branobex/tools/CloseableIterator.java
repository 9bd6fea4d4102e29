/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.tools;

import java.util.Iterator;

/**
 * An iterator over the objects of an aggregation, closed once the host is done with it.
 */
public interface CloseableIterator<T> extends Iterator<T> {

	void close();
}
