package connector.common.logging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the values that must never be written to a log, such as passwords and
 * access tokens. LoggingUtil masks each of them in what it writes.
 */
public final class LogContext {

	private static final LogContext INSTANCE = new LogContext();

	private final Set<String> sensitive = ConcurrentHashMap.newKeySet();

	private LogContext() {
	}

	public static LogContext get() {
		return INSTANCE;
	}

	/**
	 * The sensitive values; callers may add to it.
	 */
	public Set<String> sensitive() {
		return sensitive;
	}

	public static void addSensitiveValue(String value) {
		if (null != value && !value.isEmpty()) {
			INSTANCE.sensitive.add(value);
		}
	}
}
