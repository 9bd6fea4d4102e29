/*
 * Resolves two resource lists by concatenation: all of the first list followed by all of the
 * second, with no matching or de-duplication. The result is a new list, or null when both inputs
 * are empty.
 */
package connector.sdk.webservices.resource;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

public class AppendResourceStrategy implements ResourceResolutionStrategy {

	private static final Class<AppendResourceStrategy> CLASS = AppendResourceStrategy.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	@Override
	public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {
		LoggingUtil.entering(CLASS, "resolve", resourceCollection1, resourceCollection2);

		// The result is null only when both inputs are empty, so the addAll calls below always
		// have a list to fill; e.g. sizes 2 and 0 give a list of 2, and sizes 0 and 0 give null.
		List<Resource> finalResources = (Util.isEmpty(resourceCollection1) && Util.isEmpty(resourceCollection2)) ? null : new ArrayList<>();

		if(!Util.isEmpty(resourceCollection1)){
			LOGGER.debug("Resource list from first collection is not empty. Size = {0}", ()-> resourceCollection1.size());
			LOGGER.trace("Contents of resource list from first collection: {0}", ()-> resourceCollection1);

			// addAll adds the same Resource objects rather than copies, so a change to a resolved
			// resource also shows in the input list.
			finalResources.addAll(resourceCollection1);
			LOGGER.debug("Added {0} resources to resolved list from first collection.", ()-> resourceCollection1.size());
			LOGGER.trace("Contents of resolved list after adding resources from first collection: {0}", ()-> finalResources);
		}

		if(!Util.isEmpty(resourceCollection2)){
			LOGGER.debug("Resource list from second collection is not empty. Size = {0}", ()-> resourceCollection2.size());
			LOGGER.trace("Contents of resource list from second collection {0}", ()-> resourceCollection2);

			finalResources.addAll(resourceCollection2);
			LOGGER.debug("Added {0} resources to resolved list from second collection.", ()-> resourceCollection2.size());
			LOGGER.trace("Contents of resolved list after adding resources from second collection: {0}", ()-> finalResources);
		}

		// A null result is logged as zero resources.
		LOGGER.debug("Total {0} resources added to the resolved list.", ()-> (null == finalResources) ? 0 : finalResources.size());
		LoggingUtil.exiting(CLASS, "resolve", new Object[]{resourceCollection1, resourceCollection2}, finalResources);

		return finalResources;
	}

}
