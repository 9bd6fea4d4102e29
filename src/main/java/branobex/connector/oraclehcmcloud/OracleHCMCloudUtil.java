package branobex.connector.oraclehcmcloud;

import static branobex.connector.oraclehcmcloud.OracleHCMCloudConstants.*;

import connector.common.Util;
import connector.common.http.client.HttpConfigConstants;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;

/**
 * Settings checks, SFTP file access and the Workers REST API requests of the Oracle HCM Cloud connector.
 */
public class OracleHCMCloudUtil {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(OracleHCMCloudUtil.class);

	private final Application application;

	public OracleHCMCloudUtil(Application application) {
		this.application = application;
	}

	/**
	 * Checks the settings that reading the active workers file needs: its path, the SFTP server and, unless the file
	 * is plain ({@code nonSigned}), the PGP keys.
	 */
	public static void validateConfiguration(Application application) throws ConnectorException {
		// The checks run in this order, so the first missing setting decides the message.
		requireSetting(application, "activeWorkerFilePath", "Active workers file path is empty");
		requireSetting(application, "sftpHost", "SFTP host is empty");
		requireSetting(application, "sftpUsername", "SFTP username is empty");
		requireSetting(application, "sftpPassword", "SFTP password is empty");
		requireSetting(application, "sftpHostKey", "SFTP host key is empty");
		// PGP keys are needed only for the encrypted file.
		if (!application.getBooleanAttributeValue("nonSigned")) {
			requireSetting(application, "privateKey", "PGP private key is empty");
			requireSetting(application, "privateKeyPassword", "PGP private key password is empty");
			requireSetting(application, "publicKey", "PGP public key is empty");
		}
	}

	/**
	 * Checks the settings of the Workers REST API.
	 */
	public static void validateGetObjectConfiguration(Application application) throws ConnectorException {
		requireSetting(application, "restEndpoint", "REST endpoint is empty");
		requireSetting(application, "apiUsername", "API username is empty");
		requireSetting(application, "apiPassword", "API password is empty");
	}

	private static void requireSetting(Application application, String name, String message) throws ConnectorException {
		if (Util.isEmpty(application.getStringAttributeValue(name))) {
			throw OracleHCMCloudExceptionHandler.handleConnectorException(new InvalidConfigurationException(message));
		}
	}

	/**
	 * The worker types that the application selects: E, C, P and N for fetchEmployee, fetchContractor,
	 * fetchPendingWorker and fetchNonWorker.
	 */
	static Set<String> getSelectedWorkerTypes(Application application) throws ConnectorException {
		Set<String> workerTypes = new HashSet<>();
		// The iterator upper-cases a row's worker type before lookup, so these constants must be
		// upper case to ever match.
		Map.of(EMPLOYEE, "fetchEmployee", CONTRACTOR, "fetchContractor", PENDING_WORKER, "fetchPendingWorker",
				NON_WORKER, "fetchNonWorker").forEach((workerType, setting) -> {
					if (application.getBooleanAttributeValue(setting)) {
						workerTypes.add(workerType);
					}
				});
		// With nothing selected every row would be skipped, so this is treated as a configuration
		// error.
		if (workerTypes.isEmpty()) {
			throw new InvalidConfigurationException("Aggregate atlease one worker type");
		}
		return workerTypes;
	}

	/**
	 * Opens a file of the configured SFTP server for reading. Closing the stream closes the SFTP channel, and the
	 * session when this method opened it.
	 *
	 * @param session an open session to read through, or null to open one with the configured settings
	 */
	public InputStream getFileStream(String path, Session session)
			throws ConnectorException, JSchException, SftpException {
		// A session passed in belongs to the caller and is never disconnected here. Only a session
		// opened here is closed with the stream.
		Session sftpSession = null != session ? session : openSession();
		ChannelSftp channel = null;
		try {
			channel = (ChannelSftp) sftpSession.openChannel("sftp");
			channel.connect(timeoutMillis());
			final ChannelSftp openChannel = channel;
			LOGGER.debug(() -> "Reading file " + path + " from the SFTP server");
			return new FilterInputStream(channel.get(path)) {
				@Override
				public void close() throws IOException {
					try {
						// The finally releases the channel and session even when closing the
						// underlying stream fails.
						super.close();
					} finally {
						openChannel.disconnect();
						if (null == session) {
							sftpSession.disconnect();
						}
					}
				}
			};
		} catch (JSchException | SftpException e) {
			// On failure, only what this call opened is released; the caller's session stays
			// connected.
			if (null != channel) {
				channel.disconnect();
			}
			if (null == session) {
				sftpSession.disconnect();
			}
			throw e;
		}
	}

	private Session openSession() throws ConnectorException, JSchException {
		String host = application.getStringAttributeValue("sftpHost");
		String username = application.getStringAttributeValue("sftpUsername");
		String port = application.getStringAttributeValue("sftpPort");
		JSch jsch = new JSch();
		// The setting is a public key line such as "ecdsa-sha2-nistp256 AAAA… comment". The second
		// whitespace-separated field is the Base64 key, so the value needs at least two fields.
		String hostKey = application.getStringAttributeValue("sftpHostKey").trim().split("\\s+")[1];
		jsch.getHostKeyRepository().add(new HostKey(host, Base64.getDecoder().decode(hostKey)), null);
		// An empty port falls back to 22.
		Session session = jsch.getSession(username, host, Util.isEmpty(port) ? 22 : Util.otoi(port));
		session.setPassword(application.getStringAttributeValue("sftpPassword"));
		// The alias and strict checking make connect fail with "reject HostKey" when the server's
		// key differs from the configured one.
		session.setHostKeyAlias(host);
		session.setConfig("StrictHostKeyChecking", "yes");
		try {
			session.connect(timeoutMillis());
		} catch (JSchException e) {
			// JSch reports a wrong password as "Auth fail". It becomes a configuration error;
			// String.valueOf guards a null message.
			if (String.valueOf(e.getMessage()).startsWith("Auth fail")) {
				throw new InvalidConfigurationException("Failed to authenticate to SFTP server " + host + " as " + username);
			}
			throw e;
		}
		return session;
	}

	private int timeoutMillis() {
		// customTimeOut is in seconds, e.g. 30 gives 30000 ms.
		return Util.otoi(application.getStringAttributeValue("customTimeOut")) * 1000;
	}

	/**
	 * The request of one worker from the Workers REST API, with its work relationships, assignments and managers.
	 * The effective date is the hire date when one is given, else today plus {@code futureOffset} days when
	 * {@code isEff}, else none (today).
	 *
	 * @param attributes the connector's request attributes: url, username, password, rootPath, attributeMappings,
	 *                   successCodes, possibleHttpErrorCodes, possibleHttpErrorMessages, futureOffset
	 * @param timeout    the timeout of the request in seconds, none when 0
	 */
	@SuppressWarnings("unchecked")
	public static EndpointConfig createWorkersGetObjectEndpointConfig(Map<String, Object> attributes,
			String personNumber, int timeout, boolean isEff, String hireDate) {
		// A hire date wins over isEff. With futureOffset 30 and isEff, the date is 30 days after
		// today in yyyy-MM-dd form.
		String effectiveDate = !Util.isEmpty(hireDate) ? hireDate
				: isEff ? LocalDate.now().plusDays(Util.otoi(attributes.get("futureOffset"))).toString() : null;
		// Only the q value is URL-encoded: PersonNumber='1001' becomes PersonNumber%3D%271001%271.
		String url = Util.otos(attributes.get("url")) + WORKERS_PATH + "?q="
				+ URLEncoder.encode("PersonNumber='" + personNumber + "'", StandardCharsets.UTF_8) + "&expand="
				+ WORKERS_EXPAND + (null == effectiveDate ? "" : "&effectiveDate=" + effectiveDate);
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		return new EndpointConfigBuilder("Get Object Workers", "Get Object").url(url).headers(headers)
				.rootPath(Util.otos(attributes.get("rootPath")))
				.attributeMapping((Map<String, String>) attributes.get("attributeMappings"))
				.successCodes(null == attributes.get("successCodes") ? null
						: ((Collection<?>) attributes.get("successCodes")).stream().map(String::valueOf).toArray(String[]::new))
				.possibleHttpErrorCodes(null == attributes.get("possibleHttpErrorCodes") ? null
						: ((Collection<?>) attributes.get("possibleHttpErrorCodes")).stream().map(Util::otoi).collect(Collectors.toSet()))
				.possibleHttpErrorMessages(null == attributes.get("possibleHttpErrorMessages") ? null
						: ((Collection<?>) attributes.get("possibleHttpErrorMessages")).stream().map(String::valueOf).collect(Collectors.toSet()))
				.sslOptions(clientOptions(timeout)).authenticationProvider(new BasicAuthentication(attributes, new HashMap<>()))
				.build();
	}

	/**
	 * The client options of a request with the given timeout in seconds, none when 0.
	 */
	static Map<String, Object> clientOptions(int timeout) {
		Map<String, Object> clientOptions = new HashMap<>();
		// A timeout of 0 or less leaves the option out.
		if (timeout > 0) {
			clientOptions.put(HttpConfigConstants.TIMEOUT, timeout);
		}
		return clientOptions;
	}

	/**
	 * Derives the future-dated attributes of a worker from its own dates: a hire, an assignment change or a
	 * termination that lies after today.
	 */
	public static void processWorkersGetObjectRO(Map<String, Object> ro) {
		// yyyy-MM-dd dates compare as strings in date order, so a string after today's is a future
		// date. Today itself is not future.
		String today = LocalDate.now().toString();
		putIfFuture(ro, HIRE_DATE, FUTURE_WORKRELATIONSHIP_START_DATE, today);
		putIfFuture(ro, TERMINATION_DATE, FUTURE_WORKRELATIONSHIP_END_DATE, today);
		// The action is copied only when the assignment start lies in the future.
		if (putIfFuture(ro, ASSIGNMENT_EFFECTIVE_START_DATE, FUTURE_ASSIGNMENT_START_DATE, today)) {
			ro.put(FUTURE_ASSIGNMENT_ACTION, ro.get(ASSIGNMENT_ACTION_CODE));
		}
	}

	private static boolean putIfFuture(Map<String, Object> ro, String dateAttribute, String futureAttribute,
			String today) {
		String date = Util.otos(ro.get(dateAttribute));
		if (!Util.isEmpty(date) && date.compareTo(today) > 0) {
			ro.put(futureAttribute, date);
			return true;
		}
		return false;
	}
}
