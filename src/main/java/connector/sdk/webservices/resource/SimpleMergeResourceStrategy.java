/*
 * Merges two resource lists by position. The resource at each index of the first list is combined
 * with the one at the same index of the second, and the second's attributes win on shared keys.
 * When one list is longer, its extra resources are appended unchanged. If only one list has
 * content the result is a copy of it, and if both are empty the result is null.
 */
package connector.sdk.webservices.resource;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

public class SimpleMergeResourceStrategy implements ResourceResolutionStrategy {

	private static final Class<SimpleMergeResourceStrategy> CLASS = SimpleMergeResourceStrategy.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	@Override
	public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {
		LoggingUtil.entering(CLASS, "resolve", resourceCollection1, resourceCollection2);

		List<Resource> resolvedResources = null;
		if (Util.isEmpty(resourceCollection1) && Util.isEmpty(resourceCollection2)) {
			resolvedResources = null;
		} else {
			resolvedResources = new ArrayList<>();
		}

		LOGGER.debug("First collection size = {0} and second collection size = {1}.", ()-> (null != resourceCollection1) ? resourceCollection1.size() : null, ()-> (null != resourceCollection2) ? resourceCollection2.size() : null);

		if(!Util.isEmpty(resourceCollection1) && Util.isEmpty(resourceCollection2)){
			LOGGER.debug("Adding resources from first collection to resolved list...");

			resolvedResources = new ArrayList<>(resourceCollection1);
			LOGGER.debug("Added {0} resources to resolved list from first collection.", ()-> resourceCollection1.size());
		} 
		else if(Util.isEmpty(resourceCollection1) && !Util.isEmpty(resourceCollection2)){
			LOGGER.debug("Adding resources from second collection to resolved list...");

			resolvedResources = new ArrayList<>(resourceCollection2);
			LOGGER.debug("Added {0} resources to resolved list from second collection.", ()-> resourceCollection2.size());
		}
		else if(!Util.isEmpty(resourceCollection1) && !Util.isEmpty(resourceCollection2)){
			int index = 0;
			int secondCollectionSize = resourceCollection2.size();
			// Walks the first list, pairing items by index; e.g. sizes 3 and 1 give one merged
			// resource, followed by items 1 and 2 of the first list unchanged.
			for(Resource resource1 : resourceCollection1){
				if(index < secondCollectionSize){
					Resource resource2 = resourceCollection2.get(index);
					LOGGER.debug("Resolving resources: {0} and {1}", ()-> resource1, ()-> resource2);

					// Each pair yields a new Resource, so neither input resource is modified. A
					// null on either side adds nothing, and two nulls give an empty resource.
					Resource resolvedResource = new Resource();
					if(null != resource1){
						resolvedResource.putAll(resource1);
					}
					if(null != resource2){
						resolvedResource.putAll(resource2);
					}
					LOGGER.debug("Resolved resource: {0}", ()-> resolvedResource);

					resolvedResources.add(resolvedResource);
					index++;
				}
				else{
					LOGGER.debug("First collection is greater than second collection. First collection size: {0}, second collection size: {1}", ()-> resourceCollection1.size(), ()-> resourceCollection2.size());
					// Once the second list runs out, the rest of the first list is appended as is
					// and the loop ends.
					resolvedResources.addAll(resourceCollection1.subList(index, resourceCollection1.size()));
					break;
				}
			}

			int indexForLogging = index;
			LOGGER.debug("Adding remaining {0} resources from second collection to resolved list.", ()-> secondCollectionSize - indexForLogging);
			// When the second list is longer, its items from index on are appended; e.g. sizes 1
			// and 3 give one merged resource, followed by items 1 and 2 of the second list. When
			// the first list was longer, index already equals the second size, so nothing is
			// added.
			while (index < secondCollectionSize) {
				resolvedResources.add(resourceCollection2.get(index++));
			}
		}

		List<Resource> resourcesForLogging = resolvedResources;
		LOGGER.debug("Total {0} resources added to the resolved list.", ()-> (null == resourcesForLogging) ? 0 : resourcesForLogging.size());
		LoggingUtil.exiting(CLASS, "resolve", new Object[]{resourceCollection1, resourceCollection2}, resolvedResources);

		return resolvedResources;
	}
}
