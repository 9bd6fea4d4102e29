/*
 * Streams accounts from the active workers file, which is read straight from SFTP when `nonSigned`
 * is set and through PGPDecryptor otherwise. The constructor checks the settings, opens the
 * stream, reads the header line and prefetches the first matching account. Each `next()` then
 * returns the prefetched account and reads ahead to the next one, so `hasNext()` never touches the
 * file. Each data line is split on the literal delimiter, keyed by the header columns, filtered by
 * worker type and turned into an account by the connector. When the lines run out, `readNext`
 * records the start time and closes the streams.
 */
package branobex.connector.oraclehcmcloud;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Full aggregation: one account for each row of the active workers file whose worker type is selected. Once run to
 * its end, it records the time it started as the application's lastAggregationDate.
 */
public class OracleHCMCloudIterator extends AbstractObjectIterator {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(OracleHCMCloudIterator.class);

	private final OracleHCMCloudConnector connector;
	private final Schema schema;
	private final Application application;
	private final String aggregationStart;
	private final Set<String> workerTypes;
	private final InputStream fileStream;
	private final BufferedReader reader;
	private final Pattern delimiter;
	private final List<String> header;
	private ResourceObject next;

	public OracleHCMCloudIterator(OracleHCMCloudConnector connector, Schema schema, Filter filter,
			Map<String, Object> options) throws Exception {
		this.connector = connector;
		this.schema = schema;
		this.application = connector.getApplication();
		// The start time is fixed here, before the file is opened, and `readNext` writes it to the
		// application only after the last line.
		this.aggregationStart = OracleHCMCloudConstants.AGGREGATION_DATE_FORMAT.format(Instant.now());
		OracleHCMCloudUtil.validateConfiguration(application);
		this.workerTypes = OracleHCMCloudUtil.getSelectedWorkerTypes(application);
		String path = application.getStringAttributeValue("activeWorkerFilePath");
		// A null session makes `getFileStream` open its own session, which closing the returned
		// stream also disconnects.
		this.fileStream = application.getBooleanAttributeValue("nonSigned")
				? new OracleHCMCloudUtil(application).getFileStream(path, null)
				: new PGPDecryptor(application).decryptFile(path);
		this.reader = new BufferedReader(new InputStreamReader(fileStream, StandardCharsets.UTF_8));
		String configDelimiter = application.getStringAttributeValue("configDelimiter");
		String delimiterText = Util.isNotNullOrEmpty(configDelimiter) ? configDelimiter : ",";
		// `LITERAL` makes a delimiter such as "|" or "." split on itself rather than act as a
		// regex; an empty setting falls back to a comma.
		this.delimiter = Pattern.compile(delimiterText, Pattern.LITERAL);
		// The caller gets no iterator to close if this block throws, so the streams are closed
		// here before the exception is rethrown.
		try {
			String headerLine = reader.readLine();
			if (Util.isNullOrEmpty(headerLine)) {
				throw new InvalidConfigurationException("header not found, file is empty");
			}
			this.header = connector.splitHeader(headerLine, delimiterText);
		} catch (Exception e) {
			close();
			throw e;
		}
		// Prefetching the first account lets an empty or fully filtered file report `hasNext()`
		// false at once.
		this.next = readNext();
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
		next = readNext();
		return current;
	}

	private ResourceObject readNext() {
		try {
			for (String line = reader.readLine(); null != line; line = reader.readLine()) {
				if (line.trim().isEmpty()) {
					continue;
				}
				// The limit of -1 keeps trailing empty fields, so "7,E,," gives four values, not
				// two. The loop stops at the shorter of the header and the row, so a short row
				// leaves its missing columns out of the map.
				String[] values = delimiter.split(line, -1);
				Map<String, Object> row = new HashMap<>();
				for (int i = 0; i < header.size() && i < values.length; i++) {
					row.put(header.get(i), values[i]);
				}
				String workerType = Util.otos(row.get(OracleHCMCloudConstants.WORKER_TYPE));
				// The match is trimmed and upper-cased, so " e" counts as E; a row with no
				// `WORKER_TYPE` value is always skipped.
				if (null != workerType && workerTypes.contains(workerType.trim().toUpperCase())) {
					return connector.defaultTransformObject(schema, row);
				}
				LOGGER.debug(() -> "Skipping worker " + row.get(OracleHCMCloudConstants.PERSON_NUMBER)
						+ " of worker type " + workerType);
			}
		} catch (IOException e) {
			// Iterator methods cannot throw checked exceptions, so the read failure is closed over
			// and rethrown unchecked.
			close();
			throw new RuntimeException(OracleHCMCloudExceptionHandler.handleConnectorException(e));
		}
		// This is reached only when `readLine` returns null at end of file; the null return makes
		// `hasNext()` false, and `next()` then throws without reading again.
		application.setAttribute(OracleHCMCloudConstants.LAST_AGGREGATION_DATE, aggregationStart);
		close();
		return null;
	}

	@Override
	public void close() {
		// Close failures are logged, not thrown, so closing at the end of the file cannot fail the
		// last `next()`.
		try {
			reader.close();
			fileStream.close();
		} catch (IOException e) {
			LOGGER.error(() -> "Failed to close streams ", e);
		}
	}
}
