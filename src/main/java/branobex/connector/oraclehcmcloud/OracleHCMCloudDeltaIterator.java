/*
 * Builds a delta aggregation from the HCM Atom feeds. The constructor reads the newhire,
 * empupdate, empassignment and termination feeds for entries updated since the application's
 * lastAggregationDate and collects the person numbers they name. The iterator then fetches one
 * account per person through the connector's getObject and sets to null each attribute that a feed
 * entry marked DELETED for that person. The start time of the run is written back as
 * lastAggregationDate only when readNext runs out of persons, so a run not read to its end leaves
 * the old date in place.
 */
package branobex.connector.oraclehcmcloud;

import static branobex.connector.oraclehcmcloud.OracleHCMCloudConstants.*;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Delta aggregation: the accounts of the persons that the Atom feeds of new hires, employee updates, assignments
 * and terminations report changed since the application's lastAggregationDate, each fetched once through getObject.
 * The address, phone and email attributes that a delete event marks are cleared. Once run to its end, it records the
 * time it started as the new lastAggregationDate.
 */
public class OracleHCMCloudDeltaIterator extends AbstractObjectIterator {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(OracleHCMCloudDeltaIterator.class);

	/**
	 * The mediator repeats a feed request while the response has a Link next header, pointing the
	 * endpoint at that next URL, and stops on the first page without one.
	 */
	private static final List<String> PAGING_STEPS = List.of("TERMINATE_IF $responseHeaders.Link.next$ == NULL",
			"$endpoint.url$ = $responseHeaders.Link.next$");

	private final OracleHCMCloudConnector connector;
	private final Schema schema;
	private final Map<String, Object> options;
	private final Application application;
	private final String aggregationStart;
	private final Iterator<Map.Entry<String, Set<String>>> changedPersons;
	private ResourceObject next;

	public OracleHCMCloudDeltaIterator(OracleHCMCloudConnector connector, Schema schema, Filter filter,
			Map<String, Object> options) throws ConnectorException {
		this.connector = connector;
		this.schema = schema;
		this.options = options;
		this.application = connector.getApplication();
		// Taken before any feed is read, so an entry updated while this run reads the feeds is
		// later than the stored date and is read again by the next run.
		this.aggregationStart = AGGREGATION_DATE_FORMAT.format(Instant.now());
		// Checked first so that a getObject setup error fails here, before any feed request is
		// sent.
		OracleHCMCloudUtil.validateGetObjectConfiguration(application);

		Map<String, Object> attributes = new HashMap<>();
		attributes.put("username", application.getStringAttributeValue("apiUsername"));
		attributes.put("password", application.getStringAttributeValue("apiPassword"));
		Map<String, String> feedMapping = getAtomFeedMapping();
		// Insertion order fixes the order in which the feeds are read, and with it the order of
		// the accounts returned.
		Map<String, OracleHCMCloudResponseParser> feeds = new LinkedHashMap<>();
		feeds.put("newhire", new OracleHCMCloudResponseParser(true, false, feedMapping));
		feeds.put("empupdate", new OracleHCMCloudResponseParser(feedMapping));
		feeds.put("empassignment", new OracleHCMCloudResponseParser(true, feedMapping));
		feeds.put("termination", new OracleHCMCloudResponseParser(feedMapping));

		// Person number to the attributes that a delete event marked.
		Map<String, Set<String>> persons = new LinkedHashMap<>();
		try (ExecutionMediator mediator = new ExecutionMediator(attributes)) {
			for (Map.Entry<String, OracleHCMCloudResponseParser> feed : feeds.entrySet()) {
				for (Resource change : mediator.processEndpoint(createFeedEndpointConfig(feed.getKey(), feed.getValue(),
						attributes), null, null)) {
					// Entries that are null, or that carry no person number or only whitespace,
					// are skipped.
					String personNumber = null == change ? null : Util.otos(change.get(PERSON_NUMBER));
					if (!Util.isEmpty(personNumber)) {
						// A person named in several entries or feeds keeps one entry at the place
						// it was first seen, and its deleted attributes are the union of them all:
						// CITY marked in empupdate and WORK_PHONE in termination give one person
						// with both.
						Set<String> deleted = persons.computeIfAbsent(personNumber, key -> new HashSet<>());
						change.forEach((name, value) -> {
							if (DELETED.equals(value)) {
								deleted.add(name);
							}
						});
					}
				}
			}
		} catch (CloneNotSupportedException e) {
			throw new ConnectorException(e);
		}
		LOGGER.info(() -> persons.size() + " persons changed since " + application.getStringAttributeValue(LAST_AGGREGATION_DATE));
		this.changedPersons = persons.entrySet().iterator();
		// Read ahead so that hasNext only checks for null; with no changed persons this call
		// already stores the new lastAggregationDate.
		this.next = readNext();
	}

	/**
	 * The paths of the schema attributes in the content of a feed entry: the atomFeedPath of each attribute of the
	 * application's jsonPathMapping.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getAtomFeedMapping() {
		Map<String, String> feedMapping = new HashMap<>();
		Map<String, Map<String, String>> jsonPathMapping = (Map<String, Map<String, String>>) application
				.getAttributeValue("jsonPathMapping");
		// No mapping gives an empty map, and attributes with a blank or missing atomFeedPath are
		// left out.
		if (!Util.isEmpty(jsonPathMapping)) {
			jsonPathMapping.forEach((attribute, paths) -> {
				if (!Util.isEmpty(paths.get("atomFeedPath"))) {
					feedMapping.put(attribute, paths.get("atomFeedPath"));
				}
			});
		}
		return feedMapping;
	}

	private EndpointConfig createFeedEndpointConfig(String feed, OracleHCMCloudResponseParser parser,
			Map<String, Object> attributes) {
		String pageSize = application.getStringAttributeValue("apiPageSize");
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		// The URL joins restEndpoint, the feed path and the feed name, then adds updated-min with
		// the stored date URL-encoded, so its colons go as %3A. A page-size parameter is added
		// only when apiPageSize is set. Each element of feed.entry becomes one resource with
		// CONTENT and SUMMARY, handed to this feed's parser. An empty customTimeOut reads as 0
		// through otoi.
		return new EndpointConfigBuilder(feed, "Account Aggregation")
				.url(application.getStringAttributeValue("restEndpoint") + ATOM_FEED_PATH + feed + "?updated-min="
						+ URLEncoder.encode(application.getStringAttributeValue(LAST_AGGREGATION_DATE), StandardCharsets.UTF_8)
						+ (Util.isEmpty(pageSize) ? "" : "&page-size=" + pageSize))
				.headers(headers).rootPath("$.feed.entry[*]")
				.attributeMapping(Map.of("CONTENT", "$.content", "SUMMARY", "$.summary")).responseParser(parser)
				.paginationSteps(PAGING_STEPS)
				.sslOptions(OracleHCMCloudUtil.clientOptions(Util.otoi(application.getStringAttributeValue("customTimeOut"))))
				.authenticationProvider(new BasicAuthentication(attributes, new HashMap<>())).build();
	}

	@Override
	public boolean hasNext() {
		return null != next;
	}

	@Override
	public ResourceObject next() {
		if (null == next) {
			throw new NoSuchElementException();
		}
		ResourceObject current = next;
		// Because the iterator reads ahead, the getObject call for the following person, and any
		// error it raises, happen during this call to next.
		next = readNext();
		return current;
	}

	private ResourceObject readNext() {
		while (changedPersons.hasNext()) {
			Map.Entry<String, Set<String>> person = changedPersons.next();
			try {
				ResourceObject account = connector.getObject(schema.getObjectType(), person.getKey(), options);
				// Map.replace only changes attributes the account already holds, so a deleted
				// attribute that the account lacks is not added.
				person.getValue().forEach(attribute -> account.getAttributes().replace(attribute, null));
				return account;
			} catch (ObjectNotFoundException e) {
				LOGGER.warn(() -> "Skipping changed person " + person.getKey() + ": no worker found");
			} catch (ConnectorException e) {
				// Iterator methods cannot throw checked exceptions, so an API error goes out
				// unchecked after the handler maps it.
				throw new RuntimeException(OracleHCMCloudExceptionHandler.handleApiConnectorException(e));
			}
		}
		// Reached only once every changed person has been handled.
		application.setAttribute(LAST_AGGREGATION_DATE, aggregationStart);
		return null;
	}

	@Override
	public void close() {
	}
}
