/*
 * Merges two resource lists by the value of one identifier attribute. Resources from the first
 * list are grouped by that value, and the second list is indexed by it. Each first-list resource
 * whose value matches then takes the attributes of the matching second-list resource on top of its
 * own. Second-list resources with no match are dropped, so the result holds only first-list
 * resources, changed in place.
 */
package connector.sdk.webservices.resource;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MergeResourceByIdStrategy implements ResourceResolutionStrategy {

	private static final Class<MergeResourceByIdStrategy> CLASS = MergeResourceByIdStrategy.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	/**
	 * Attribute name whose value links resources across the two lists.
	 */
	private String resourceMatchIdentifier;

	public MergeResourceByIdStrategy(String resourceMatchIdentifier) {
		this.resourceMatchIdentifier = resourceMatchIdentifier;
	}

	@Override
	public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {
		LoggingUtil.entering(CLASS, "resolve", resourceCollection1, resourceCollection2);

		Map<Object, List<Resource>> idToResourceMap1 = null;
		if(!Util.isEmpty(resourceCollection1)){
			// Null entries are removed from the caller's list itself before grouping, because
			// r.get would fail on them.
			resourceCollection1.removeAll(Collections.singleton(null));
			// Resources sharing an identifier value are grouped into one list in encounter order;
			// e.g. two first-list resources with id 7 both land under key 7, and both receive the
			// merge.
			idToResourceMap1 = resourceCollection1.stream().collect(Collectors.toMap(r -> r.get(resourceMatchIdentifier),
					r -> new ArrayList<>(List.of(r)), (l1, l2) -> { l1.addAll(l2); return l1; }));
			Set<Object> setForLogging = idToResourceMap1.keySet();
			LOGGER.debug("Keys filtered for attribute name ''{0}'' from first collection: {1}", ()->resourceMatchIdentifier, ()->setForLogging);
		}

		Map<Object, Resource> idToResourceMap2 = null;
		if(!Util.isEmpty(resourceCollection2)){
			resourceCollection2.removeAll(Collections.singleton(null));
			// For duplicate identifier values in the second list, only the first resource is kept.
			idToResourceMap2 = resourceCollection2.stream().collect(Collectors.toMap(r -> r.get(resourceMatchIdentifier), r -> r, (r1, r2) -> r1));
			Set<Object> setForLogging = idToResourceMap2.keySet();
			LOGGER.debug("Keys filtered for attribute name ''{0}'' from second collection: {1}", ()->resourceMatchIdentifier, ()->setForLogging);
		}

		// An empty map stands in when the first list is empty, so the result is then an empty list
		// rather than null.
		if(null == idToResourceMap1){
			idToResourceMap1 = new HashMap<>();
		}

		if(!Util.isEmpty(idToResourceMap2)){
			for(Map.Entry<Object, Resource> entry : idToResourceMap2.entrySet()){
				LOGGER.debug("Attempting to merge resource with identifier value ''{0}''...", ()->entry.getKey());

				// computeIfPresent runs only for ids that also occur in the first list, and putAll
				// lets the second resource overwrite attributes with the same name. For an id with
				// no match it returns null, which is only logged.
				List<Resource> mergedResources = idToResourceMap1.computeIfPresent(entry.getKey(), (k, v) -> {
					v.forEach(r -> r.putAll(entry.getValue()));
					return v;
				});
				if(null == mergedResources){
					LOGGER.debug("Resource with identifier value ''{0}'' after merging is null.", ()->entry.getKey());
				}
				else{
					LOGGER.debug("Resource with identifier value ''{0}'' is merged successfully.", ()->entry.getKey());
				}
			}
		}

		// Result order follows the HashMap built by toMap, not the input order.
		List<Resource> finalResources = idToResourceMap1.values().stream().flatMap(List::stream).collect(Collectors.toList());
		LOGGER.debug("Total {0} resources added to the resolved list.", ()-> finalResources.size());
		LoggingUtil.exiting(CLASS, "resolve", new Object[]{resourceCollection1, resourceCollection2}, finalResources);

		return finalResources;
	}

}
