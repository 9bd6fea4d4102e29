/*
 * Writes log messages through log4j, building each message only when its level is enabled and
 * masking every sensitive value of the current LogContext before it is written. Instance methods
 * take supplier parameters and follow the troubleshoot flag. The static methods take plain values,
 * look up the logger by class on each call and keep the level as given.
 */
package connector.common;

import connector.common.logging.LogContext;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Logging over log4j. Messages are MessageFormat patterns whose parameters are
 * suppliers, evaluated only when the level is enabled. Every value registered
 * in the {@link LogContext} as sensitive is masked in what is written. In
 * troubleshooting mode, debug and trace messages are written at info level.
 */
public class LoggingUtil {

	private static final String MASK = "****";

	private final Logger logger;
	private final boolean troubleshoot;

	public LoggingUtil(Class<?> clazz) {
		// Without the flag, levels are kept as given.
		this(clazz, false);
	}

	public LoggingUtil(Class<?> clazz, boolean troubleshoot) {
		this.logger = LogManager.getLogger(clazz);
		this.troubleshoot = troubleshoot;
	}

	public void trace(String pattern, Supplier<?>... params) {
		log(Level.TRACE, pattern, params);
	}

	public void trace(Supplier<?> message) {
		log(Level.TRACE, message, null);
	}

	public void debug(String pattern, Supplier<?>... params) {
		log(Level.DEBUG, pattern, params);
	}

	public void debug(Supplier<?> message) {
		log(Level.DEBUG, message, null);
	}

	public void info(String pattern, Supplier<?>... params) {
		log(Level.INFO, pattern, params);
	}

	public void info(Supplier<?> message) {
		log(Level.INFO, message, null);
	}

	public void warn(String pattern, Supplier<?>... params) {
		log(Level.WARN, pattern, params);
	}

	public void warn(Supplier<?> message) {
		log(Level.WARN, message, null);
	}

	public void error(Supplier<?> message) {
		log(Level.ERROR, message, null);
	}

	public void error(Supplier<?> message, Throwable throwable) {
		log(Level.ERROR, message, throwable);
	}

	private Level effectiveLevel(Level level) {
		// isLessSpecificThan holds for DEBUG and TRACE, so in troubleshoot mode both go out at
		// INFO, while WARN and ERROR are unchanged.
		return troubleshoot && level.isLessSpecificThan(Level.DEBUG) ? Level.INFO : level;
	}

	private void log(Level level, String pattern, Supplier<?>[] params) {
		Level effective = effectiveLevel(level);
		if (logger.isEnabled(effective)) {
			// A null supplier gives a null parameter, which MessageFormat writes as the text null.
			Object[] values = null == params ? new Object[0]
					: Arrays.stream(params).map(param -> null == param ? null : param.get()).toArray();
			// With no parameters the pattern is written as it stands, so quotes and braces in it
			// are not read as MessageFormat syntax. With parameters, debug("{0} of {1}", () -> 3,
			// () -> 5) writes "3 of 5".
			logger.log(effective, mask(values.length == 0 ? pattern : MessageFormat.format(pattern, values)));
		}
	}

	private void log(Level level, Supplier<?> message, Throwable throwable) {
		Level effective = effectiveLevel(level);
		if (logger.isEnabled(effective)) {
			// String.valueOf turns a null message into the text null.
			logger.log(effective, mask(String.valueOf(message.get())), throwable);
		}
	}

	private static void log(Class<?> clazz, Level level, String pattern, Object[] params, Throwable throwable) {
		Logger classLogger = LogManager.getLogger(clazz);
		if (classLogger.isEnabled(level)) {
			// These static forms use the level as given, with no troubleshoot promotion.
			String message = Util.isEmpty(params) ? pattern : MessageFormat.format(pattern, params);
			classLogger.log(level, mask(message), throwable);
		}
	}

	/**
	 * Replaces every sensitive value of the log context in a message.
	 */
	private static String mask(String message) {
		String masked = message;
		for (String sensitive : LogContext.get().sensitive()) {
			// A blank sensitive value is skipped, since replacing an empty string would put the
			// mask between every character.
			if (!Util.isEmpty(sensitive) && null != masked) {
				masked = masked.replace(sensitive, MASK);
			}
		}
		return masked;
	}

	public static void entering(Class<?> clazz, String method, Object... params) {
		// The check comes first so that deepToString formats the arguments only when tracing is
		// on.
		if (LogManager.getLogger(clazz).isTraceEnabled()) {
			log(clazz, Level.TRACE, "Entering {0}: {1}", new Object[] { method, Arrays.deepToString(params) }, null);
		}
	}

	public static void exiting(Class<?> clazz, String method, Object[] params, Object result) {
		if (LogManager.getLogger(clazz).isTraceEnabled()) {
			log(clazz, Level.TRACE, "Exiting {0}: {1} returned {2}",
					new Object[] { method, Arrays.deepToString(params), result }, null);
		}
	}

	public static void debug(Class<?> clazz, String pattern, Object... params) {
		log(clazz, Level.DEBUG, pattern, params, null);
	}

	public static void warn(Class<?> clazz, String pattern, Object... params) {
		log(clazz, Level.WARN, pattern, params, null);
	}

	public static void error(Class<?> clazz, String pattern, Object[] params, Throwable throwable) {
		log(clazz, Level.ERROR, pattern, params, throwable);
	}
}
