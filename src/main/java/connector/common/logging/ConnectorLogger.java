package connector.common.logging;

import connector.common.LoggingUtil;

/**
 * The logger of a connector: message suppliers, with sensitive values masked.
 */
public class ConnectorLogger extends LoggingUtil {

	private ConnectorLogger(Class<?> clazz) {
		super(clazz);
	}

	public static ConnectorLogger getLogger(Class<?> clazz) {
		return new ConnectorLogger(clazz);
	}
}
