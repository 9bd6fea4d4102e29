/*
 * Example of the host's part, and no more: it loads an application from stubs/data/application.json, creates the
 * Oracle HCM Cloud connector and runs the operation named on its command line.
 */
package stubs;

import connector.common.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.oraclehcmcloud.OracleHCMCloudConnector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class HostExample {

	private static final Path APPLICATION = Path.of("stubs/data/application.json");
	private static final String OVERRIDE_PREFIX = "app.";

	/**
	 * Usage: HostExample test | schema | aggregate | delta | get &lt;personNumber&gt;. A system property
	 * app.&lt;attribute&gt; sets an attribute of the application.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> overrides = new HashMap<>();
		System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(OVERRIDE_PREFIX))
				.forEach(name -> overrides.put(name.substring(OVERRIDE_PREFIX.length()), System.getProperty(name)));
		Application application = loadApplication(overrides);
		OracleHCMCloudConnector connector = new OracleHCMCloudConnector(application);
		String operation = args.length > 0 ? args[0] : "";
		try {
			switch (operation) {
			case "test":
				connector.testConfiguration();
				System.out.println("Test connection succeeded.");
				break;
			case "schema":
				connector.discoverSchema("account", new HashMap<>()).getAttributes()
						.forEach(attribute -> System.out.println(attribute.getName() + " (" + attribute.getType() + ")"));
				break;
			case "aggregate":
			case "delta":
				CloseableIterator<ResourceObject> accounts = connector.iterateObjects("account", null,
						new HashMap<>(Map.of("deltaAggregation", "delta".equals(operation))));
				accounts.forEachRemaining(System.out::println);
				accounts.close();
				System.out.println("lastAggregationDate: " + application.getStringAttributeValue("lastAggregationDate"));
				break;
			case "get":
				System.out.println(connector.getObject("account", args[1], new HashMap<>()));
				break;
			default:
				System.out.println("Usage: HostExample test | schema | aggregate | delta | get <personNumber>");
			}
		} catch (ConnectorException | RuntimeException e) {
			ConnectorException failure = connectorException(e);
			if (null == failure) {
				throw e;
			}
			System.out.println(failure.getClass().getSimpleName() + ": " + failure.getMessage());
			System.out.println("Detailed error: " + failure.getDetailedError());
			System.out.println("Possible suggestion: " + failure.getPossibleSuggestion());
		}
	}

	/**
	 * The application of stubs/data/application.json: its attributes, with the given ones set, and its schemas.
	 */
	@SuppressWarnings("unchecked")
	public static Application loadApplication(Map<String, String> overrides) throws IOException {
		Map<String, Object> data = JsonUtil.toMap(Files.readString(APPLICATION));
		Map<String, Object> attributes = (Map<String, Object>) data.get("attributes");
		attributes.putAll(overrides);
		List<Schema> schemas = new ArrayList<>();
		for (Map<String, Object> schema : (List<Map<String, Object>>) data.get("schemas")) {
			schemas.add(new Schema((String) schema.get("objectType"), (String) schema.get("identityAttribute"),
					((List<String>) schema.get("attributes")).stream().map(name -> new AttributeDefinition(name, "string"))
							.collect(Collectors.toList())));
		}
		return new Application(attributes, schemas);
	}

	/**
	 * The ConnectorException that a failed operation carries to the host: the first one with a possible suggestion,
	 * else the innermost one, thrown as it is or as the cause of a RuntimeException or a ConnectorException.
	 */
	public static ConnectorException connectorException(Throwable thrown) {
		Throwable failure = thrown;
		while (failure.getCause() instanceof ConnectorException && !(failure instanceof ConnectorException
				&& null != ((ConnectorException) failure).getPossibleSuggestion())) {
			failure = failure.getCause();
		}
		return failure instanceof ConnectorException ? (ConnectorException) failure : null;
	}
}
