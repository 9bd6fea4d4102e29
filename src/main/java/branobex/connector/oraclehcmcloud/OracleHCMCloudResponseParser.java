package branobex.connector.oraclehcmcloud;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.JsonResponseParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class OracleHCMCloudResponseParser.
 */
public class OracleHCMCloudResponseParser extends JsonResponseParser {

	/** The log. */
	private static ConnectorLogger log = ConnectorLogger.getLogger(OracleHCMCloudResponseParser.class);

	/** The is new hire endpoint. */
	private boolean isNewHireEndpoint = false;

	/** The update manager assignment ID delta flag. */
	private boolean updateManagerAssignmentIDDeltaFlag = false;

	/** The connector. */
	private OracleHCMCloudConnector connector = null;

	/** The schema To Atom Feed Mapping. */
	private Map<String, String> schemaToAtomFeedMapping = new HashMap<>();

	/**
	 * Instantiates a new Oracle HCM cloud response parser.
	 *
	 * @param schemaToAtomFeedMapping
	 *            the schema to atom feed mapping
	 */
	public OracleHCMCloudResponseParser(Map<String, String> schemaToAtomFeedMapping) {
		super();
		// The map is kept by reference and read on every parse, so later changes to it affect
		// parsing.
		this.schemaToAtomFeedMapping = schemaToAtomFeedMapping;
	}

	/**
	 * Instantiates a new Oracle HCM cloud response parser.
	 *
	 * @param updateManagerAssignmentIDDelta
	 *            the update manager assignment ID delta flag
	 * @param schemaToAtomFeedMapping
	 *            the schema to atom feed mapping
	 */
	public OracleHCMCloudResponseParser(boolean updateManagerAssignmentIDDelta,
			Map<String, String> schemaToAtomFeedMapping) {
		super();
		// The new-hire flag stays false with this constructor.
		this.updateManagerAssignmentIDDeltaFlag = updateManagerAssignmentIDDelta;
		this.schemaToAtomFeedMapping = schemaToAtomFeedMapping;
	}

	/**
	 * Instantiates a new Oracle HCM cloud response parser.
	 *
	 * @param newHire
	 *            the new hire
	 * @param updateManagerAssignmentIDDelta
	 *            the update manager assignment ID delta flag
	 * @param schemaToAtomFeedMapping
	 *            the schema to atom feed mapping
	 */
	public OracleHCMCloudResponseParser(boolean newHire, boolean updateManagerAssignmentIDDelta,
			Map<String, String> schemaToAtomFeedMapping) {
		super();
		this.isNewHireEndpoint = newHire;
		this.updateManagerAssignmentIDDeltaFlag = updateManagerAssignmentIDDelta;
		this.schemaToAtomFeedMapping = schemaToAtomFeedMapping;
	}

	/**
	 * Parses the given raw response utilizing the passed in root path and
	 * attribute mappings.
	 *
	 * @param rawResponse
	 *            the raw response
	 * @param rootPath
	 *            the root path
	 * @param attributeMappings
	 *            the attribute mappings
	 * @return the list
	 */
	@Override
	public List<Resource> parseResources(String rawResponse, String rootPath, Map<String, String> attributeMappings) {

		List<Resource> resources = super.parseResources(rawResponse, rootPath, attributeMappings);
		List<Resource> resourceObjects = new ArrayList<>();
		// A null or empty parse yields an empty list, never null.
		if (!Util.isEmpty(resources)) {
			resources.forEach(resource -> {
				log.debug(() -> "Resource from resourceObjects : " + resource);
				if (resource.containsKey("CONTENT")) {
					String summary = (String) resource.get("SUMMARY");
					// The match is a case-insensitive substring, so "DELETED" anywhere in the
					// summary counts; a missing or empty summary is treated as a normal update.
					if (!Util.isNothing(summary) && summary.toUpperCase().contains("DELETED")) {
						log.debug(() -> "Found delete event trigged");
						Resource deleteResponse = prepareResourceFromContent(
								(String) resource.get("CONTENT"), true);
						// The DELETED markers are written after the delete resource is built, so
						// they overwrite whatever values it holds for those attributes.
						checkDeleteEventsDetails(summary, deleteResponse);
						resourceObjects.add(deleteResponse);
					} else {
						resourceObjects
								.add(prepareResourceFromContent((String) resource.get("CONTENT"), false));
					}
				} else {
					// Entries without CONTENT are passed through unchanged, bypassing the
					// atom-feed mapping.
					resourceObjects.add(resource);
				}
			});
		}

		return resourceObjects;
	}

	/**
	 * Check delete events details.
	 *
	 * @param summary
	 *            the summary
	 * @param resource
	 *            the resource
	 */
	private void checkDeleteEventsDetails(String summary, Resource resource) {
		log.debug(() -> "Resource from resourceObjects : " + resource);
		// These checks are independent; a summary naming several kinds, e.g. address and phone,
		// marks every matching group.
		if (summary.toUpperCase().contains("ADDRESS")) {
			log.debug(() -> "Found delete event on address, nullifying address attributes");
			for (String addAttr : OracleHCMCloudConstants.EMPLOYEE_ADDRESS_ATTR) {
				// Attributes receive the literal string "DELETED" rather than being removed from
				// the resource.
				resource.put(addAttr, "DELETED");
			}
		}

		if (summary.toUpperCase().contains("PHONE")) {
			log.debug(() -> "Found delete event on phone, nullifying phone attributes");
			for (String phoneAttr : OracleHCMCloudConstants.EMPLOYEE_PHONE_ATTR) {
				resource.put(phoneAttr, "DELETED");
			}
		}

		if (summary.toUpperCase().contains("EMAIL")) {
			log.debug(() -> "Found delete event on email, nullifying email attributes");
			for (String emailAttr : OracleHCMCloudConstants.EMPLOYEE_EMAIL_ATTR) {
				resource.put(emailAttr, "DELETED");
			}
		}
	}

	/**
	 * Prepare resource from content.
	 *
	 * @param content
	 *            the content
	 * @param isDelete
	 *            the is delete
	 * @return the resource
	 */
	private Resource prepareResourceFromContent(String content, boolean isDelete) {
		// When parseJson yields null this returns null, and the caller adds that null to the
		// result list as is.
		Object entry = JsonUtil.parseJson(content);
		if ( null != entry ) {
			String entryStr = JsonUtil.toJson(entry);			
			if ( isDelete ) {
				// A fresh copy of the mapping is built per entry, so the lookups never share a map
				// across resources.
				return prepareDeleteRo(prepareDeltaAggregationAttributeMappings(),entryStr);
			}else {
				return prepareResponseRo(prepareDeltaAggregationAttributeMappings(), entryStr);				
			}
		}else {
			return null;
		}
	}

	/**
	 * Prepare resource object.
	 *
	 * @param attributeMappings
	 *            the attribute mappings
	 * @param json
	 *            the json
	 * @return the resource
	 */
	private Resource prepareResponseRo(Map<String, String> attributeMappings, String json) {
		Resource resourceObject = new Resource();
		if (!Util.isEmpty(attributeMappings)) {
			Collection<String> paths = attributeMappings.values();
			Map<String, Object> pathToValueMap = JsonUtil.get(json, paths);
			if (!Util.isEmpty(pathToValueMap)) {
				attributeMappings.entrySet().stream().forEach(entry -> {
					// Every mapped key is put, whether or not its path produced a value.
					resourceObject.put(entry.getKey(), pathToValueMap.get(entry.getValue()));
				});
			}
		}
		// Only update resources get this flag; delete resources never carry newHire.
		if (isNewHireEndpoint) {
			resourceObject.put("newHire", true);
		}

		return resourceObject;
	}
	
	/**
	 * Prepare resource object for a delete event; only the person number is
	 * read from the content, every other attribute is left empty.
	 *
	 * @param attributeMappings
	 *            the attribute mappings
	 * @param json
	 *            the json
	 * @return the resource
	 */
	private Resource prepareDeleteRo(Map<String, String> attributeMappings, String json) {
		Resource resourceObject = new Resource();
		if (!Util.isEmpty(attributeMappings)) {
			Collection<String> paths = attributeMappings.values();
			Map<String, Object> pathToValueMap = JsonUtil.get(json, paths);
			if (!Util.isEmpty(pathToValueMap)) {
				attributeMappings.entrySet().stream().forEach(entry -> {
					// Only the key matching PERSON_NUMBER, in any case, is looked up by its own
					// path; every other key is looked up with a null path.
					resourceObject.put(entry.getKey(), pathToValueMap.get(entry.getKey().equalsIgnoreCase("PERSON_NUMBER") ? entry.getValue() : null));					
				});
			}
		}
		
		return resourceObject;
	}

	/**
	 * Prepare delta aggregation attribute mappings.
	 *
	 * @return the map
	 */
	private Map<String, String> prepareDeltaAggregationAttributeMappings() {
		Map<String, String> contextAttributeMapping = new HashMap<>();
		// With a null or empty mapping, resources carry no mapped attributes at all.
		if (!Util.isEmpty(schemaToAtomFeedMapping)) {
			schemaToAtomFeedMapping.entrySet()
					.forEach(entry -> contextAttributeMapping.put(entry.getKey(), entry.getValue()));
		}
		return contextAttributeMapping;
	}

}
