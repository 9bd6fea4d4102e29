/*
 * Tests the connector end to end through the calls the host makes. Once per class, a temporary
 * root is filled with copied and written worker files, and an SFTP server and a REST server are
 * started on port 0. Each test then builds a fresh connector whose attributes point at both
 * servers, overriding single attributes as the case needs. The helpers aggregate, failure and
 * inDays turn iteration, thrown exceptions and dates into plain values for the assertions. The
 * cases cover configuration checks, schema discovery from the file header, full and delta
 * aggregation, single-object reads and the suggestion text each failure carries.
 */
package branobex.connector.oraclehcmcloud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import stubs.HostExample;
import stubs.OracleHCMCloudStandIn;
import stubs.SftpStandIn;

/**
 * The connector as the host calls it, against the SFTP and Oracle HCM Cloud stand-ins with the data of stubs/data.
 */
class OracleHCMCloudConnectorTest {

	@TempDir
	static Path sftpRoot;
	/**
	 * Shared by all tests: both servers are started once in startStandIns and closed once in
	 * stopStandIns.
	 */
	static SftpStandIn sftp;
	static OracleHCMCloudStandIn rest;

	@BeforeAll
	static void startStandIns() throws Exception {
		// Files.copy without a replace option throws if the target exists, so each name is copied
		// exactly once into the fresh root.
		for (String file : List.of("active_workers.csv", "active_workers.csv.pgp")) {
			Files.copy(Path.of("stubs/data/sftp/hcm", file), sftpRoot.resolve(file));
		}
		// An encrypted file for the case where decryption or signature checking is expected to
		// fail with the PGP suggestion.
		Files.copy(Path.of("src/test/resources/unsigned_workers.csv.pgp"), sftpRoot.resolve("unsigned_workers.csv.pgp"));
		// A header without WORKER_TYPE, which discoverSchemaRefusesAHeaderWithoutTheWorkerType
		// expects to be refused.
		Files.writeString(sftpRoot.resolve("no_worker_type.csv"), "PERSON_NUMBER,DISPLAY_NAME\n1001,Alice Archer\n");
		// Pipe-delimited, so it splits into three columns only when configDelimiter is set to '|'.
		Files.writeString(sftpRoot.resolve("pipe_workers.csv"), "PERSON_NUMBER|WORKER_TYPE|JOB_TITLE\n1001|E|Analyst\n");
		// Port 0 here; connector() reads the bound port back through getPort, so no fixed port is
		// needed.
		sftp = new SftpStandIn(0, sftpRoot, "hcmextract", "sftp-secret");
		rest = new OracleHCMCloudStandIn(0, Path.of("stubs/data/hcm-data.json"), "integration.user", "api-secret");
	}

	@AfterAll
	static void stopStandIns() throws Exception {
		sftp.close();
		rest.close();
	}

	/**
	 * The connector of the host example's application, pointed at the stand-ins, with the given attributes.
	 */
	static OracleHCMCloudConnector connector(String... attributeValues) throws Exception {
		// Map.of is immutable, so the defaults are copied into a HashMap that the overrides can be
		// written into. The defaults select the signed .pgp file and carry the server's own host
		// key.
		Map<String, String> attributes = new HashMap<>(Map.of("activeWorkerFilePath", "/active_workers.csv.pgp",
				"sftpPort", String.valueOf(sftp.getPort()), "sftpHostKey", sftp.getHostKey(), "restEndpoint",
				"http://127.0.0.1:" + rest.getPort()));
		// Arguments are read as name, value pairs: connector("nonSigned", "true") puts
		// nonSigned=true. A later pair replaces a default or an earlier pair of the same name, and
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attributeValues.length; i += 2) {
			attributes.put(attributeValues[i], attributeValues[i + 1]);
		}
		return new OracleHCMCloudConnector(HostExample.loadApplication(attributes));
	}

	/**
	 * Drains the iterator into a list in iteration order and then closes it. The options are
	 * passed through unchanged, for example deltaAggregation=true.
	 */
	static List<ResourceObject> aggregate(OracleHCMCloudConnector connector, Map<String, Object> options)
			throws ConnectorException {
		List<ResourceObject> accounts = new ArrayList<>();
		CloseableIterator<ResourceObject> iterator = connector.iterateObjects("account", null, options);
		iterator.forEachRemaining(accounts::add);
		iterator.close();
		return accounts;
	}

	/**
	 * The ConnectorException that a failed operation carries to the host.
	 */
	static ConnectorException failure(Executable operation) {
		// assertThrows(Exception.class) accepts any subclass and fails the test if the operation
		// returns normally. The thrown exception is then handed to HostExample.connectorException.
		return HostExample.connectorException(assertThrows(Exception.class, operation));
	}

	/**
	 * ISO yyyy-MM-dd of today plus the given days, computed at call time so the expected dates
	 * follow the day the test runs.
	 */
	static String inDays(int days) {
		return LocalDate.now().plusDays(days).toString();
	}

	@Test
	void testConfigurationReadsTheSignedFile() throws Exception {
		connector().testConfiguration();
	}

	@Test
	void testConfigurationRefusesAnotherHostKey() throws Exception {
		// A freshly generated EC key surely differs from the server's key, so the connection must
		// be refused with a message containing "reject HostKey".
		String otherKey = PublicKeyEntry.toString(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic());
		ConnectorException failure = failure(() -> connector("sftpHostKey", otherKey).testConfiguration());
		assertTrue(failure.getDetailedError().contains("reject HostKey"), failure.getDetailedError());
	}

	@Test
	void discoverSchemaGivesTheFileHeader() throws Exception {
		Schema schema = connector().discoverSchema("account", new HashMap<>());
		// Every column of the active worker file's header, in file order.
		assertEquals(List.of("PERSON_NUMBER", "DISPLAY_NAME", "WORKER_TYPE", "HIRE_DATE", "TERMINATION_DATE", "JOB_TITLE",
				"WORK_EMAIL", "WORK_PHONE", "ADDRESS_LINE_1", "CITY", "POSTAL_CODE", "COUNTRY"), schema.getAttributeNames());
	}

	@Test
	void aPipeDelimiterSplitsTheFileAsItIs() throws Exception {
		// nonSigned is true because this file is plain text, not PGP.
		OracleHCMCloudConnector connector = connector("activeWorkerFilePath", "/pipe_workers.csv", "nonSigned", "true",
				"configDelimiter", "|");
		assertEquals(List.of("PERSON_NUMBER", "WORKER_TYPE", "JOB_TITLE"),
				connector.discoverSchema("account", null).getAttributeNames());
		assertEquals("Analyst", aggregate(connector, new HashMap<>()).get(0).getAttributes().get("JOB_TITLE"));
	}

	@ParameterizedTest
	@CsvSource({ "/active_workers.csv.pgp, false", "/active_workers.csv, true" })
	void fullAggregationGivesARowPerSelectedWorker(String file, String nonSigned) throws Exception {
		// The signed .pgp file with nonSigned=false and the plain CSV with nonSigned=true must
		// yield the same rows.
		OracleHCMCloudConnector connector = connector("activeWorkerFilePath", file, "nonSigned", nonSigned);
		List<ResourceObject> accounts = aggregate(connector, new HashMap<>());

		// 1004 is a non-worker, which the application does not fetch
		assertEquals(List.of("1001", "1002", "1003", "1005"),
				accounts.stream().map(ResourceObject::getIdentity).collect(Collectors.toList()));
		// Index 1 is the second identity in the list, 1002.
		assertEquals("Consultant", accounts.get(1).getAttributes().get("JOB_TITLE"));
		assertEquals("C", accounts.get(1).getAttributes().get("WORKER_TYPE"));
		// A full run is expected to store lastAggregationDate on the application.
		assertNotNull(connector.getApplication().getStringAttributeValue("lastAggregationDate"));
	}

	@Test
	void deltaAggregationGivesThePersonsChangedSinceTheLastAggregation() throws Exception {
		// Three days back, as an ISO-8601 instant, which is the form the connector's value is
		// compared against below.
		String lastAggregation = Instant.now().minus(Duration.ofDays(3)).toString();
		OracleHCMCloudConnector connector = connector("lastAggregationDate", lastAggregation);
		Map<String, ResourceObject> accounts = aggregate(connector, new HashMap<>(Map.of("deltaAggregation", true)))
				.stream().collect(Collectors.toMap(ResourceObject::getIdentity, account -> account));

		// 1004 changed before the last aggregation, 1002 is on the second page of a feed, 1001 is in two feeds
		assertEquals(List.of("1001", "1002", "1005", "1006"), accounts.keySet().stream().sorted().collect(Collectors.toList()));
		Map<String, Object> alice = accounts.get("1001").getAttributes();
		assertNull(alice.get("WORK_EMAIL"), "a delete event clears the email");
		assertEquals("+1 555 0101", alice.get("WORK_PHONE"));
		// The new date must sort after the one passed in, so the run updated it.
		assertTrue(connector.getApplication().getStringAttributeValue("lastAggregationDate").compareTo(lastAggregation) > 0);
	}

	@Test
	void getObjectMergesFutureDatedData() throws Exception {
		OracleHCMCloudConnector connector = connector();
		// A person with future-dated assignment data; the options are null.
		Map<String, Object> alice = connector.getObject("account", "1001", null).getAttributes();
		assertEquals("Analyst", alice.get("JOB_TITLE"));
		assertEquals(inDays(15), alice.get("FUTURE_ASSIGNMENT_START_DATE"));
		assertEquals("PROMOTION", alice.get("FUTURE_ASSIGNMENT_ACTION"));
		assertEquals("300000000003005", alice.get("MANAGER_ASSIGNMENT_ID"));

		// of Bob's two work relationships, the primary one
		assertEquals("C", connector.getObject("account", "1002", null).getAttributes().get("WORKER_TYPE"));
		// 1005's work relationship ends 20 days after today.
		assertEquals(inDays(20), connector.getObject("account", "1005", null).getAttributes()
				.get("FUTURE_WORKRELATIONSHIP_END_DATE"));
	}

	@Test
	void getObjectOfAFutureHireReadsTheHireDate() throws Exception {
		Map<String, Object> carol = connector().getObject("account", "1003", null).getAttributes();
		assertEquals("Engineer", carol.get("JOB_TITLE"));
		assertEquals(inDays(10), carol.get("FUTURE_WORKRELATIONSHIP_START_DATE"));
	}

	@Test
	void getObjectOfAnUnknownPersonIsNotFound() {
		// An unknown identity must raise ObjectNotFoundException rather than a general failure.
		assertThrows(ObjectNotFoundException.class, () -> connector().getObject("account", "9999", null));
	}

	@Test
	void getObjectWithAWrongApiPasswordFails() {
		// Only the REST password is wrong; the SFTP settings stay valid.
		ConnectorException failure = failure(() -> connector("apiPassword", "wrong").getObject("account", "1001", null));
		assertTrue(failure.getMessage().contains("Invalid URL, username or password"), failure.getMessage());
	}

	/**
	 * The delimiter is '|' because the suggestions contain commas. Each row overrides one
	 * attribute, and '' passes an empty string. For example, privateKeyPassword=wrong must yield
	 * the PGP suggestion.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"activeWorkerFilePath|''|Ensure active workers file path is provided",
			"sftpPassword|wrong|Ensure SFTP server credentials are correct.",
			"activeWorkerFilePath|/missing.csv.pgp|Ensure active file present at path.",
			"activeWorkerFilePath|/unsigned_workers.csv.pgp|Ensure that pgp encrpted file is provided or correct Public Key, Private Key and Private Key Password is provided",
			"privateKeyPassword|wrong|Ensure that pgp encrpted file is provided or correct Public Key, Private Key and Private Key Password is provided" })
	void testConfigurationFailuresCarryASuggestion(String attribute, String value, String suggestion) {
		ConnectorException failure = failure(() -> connector(attribute, value).testConfiguration());
		// Every one of these failures must be an InvalidConfigurationException, not just a
		// ConnectorException.
		assertInstanceOf(InvalidConfigurationException.class, failure);
		assertEquals(suggestion, failure.getPossibleSuggestion());
	}

	@Test
	void discoverSchemaRefusesAHeaderWithoutTheWorkerType() {
		// nonSigned is true because this file is written as plain CSV.
		ConnectorException failure = failure(() -> connector("activeWorkerFilePath", "/no_worker_type.csv", "nonSigned",
				"true").discoverSchema("account", null));
		assertEquals("Ensure that all mandatory schema attributes are specified in application",
				failure.getPossibleSuggestion());
	}

	@Test
	void aggregationNeedsAWorkerType() {
		// All three fetch flags are off, so no worker type is selected.
		String[] noWorkerType = { "fetchEmployee", "false", "fetchContractor", "false", "fetchPendingWorker", "false" };
		// Schema discovery must also fail; only the aggregation's suggestion text is checked.
		assertThrows(ConnectorException.class, () -> connector(noWorkerType).discoverSchema("account", null));
		assertEquals("Ensure that atlease one worker type check box is selected",
				failure(() -> aggregate(connector(noWorkerType), new HashMap<>())).getPossibleSuggestion());
	}
}
