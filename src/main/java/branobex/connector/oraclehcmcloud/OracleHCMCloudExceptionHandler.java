/*
 * Converts any throwable raised during connector processing into a ConnectorException that carries
 * a detail message and, where one applies, a user-facing suggestion. handleConnectorException
 * walks to the innermost cause and tests its message against fixed markers in a first-match-wins
 * chain to pick an exception class and suggestion. buildAndThrowException then creates that class
 * reflectively and links the original throwable as its cause. handleApiConnectorException is a
 * separate path for HTTP failures that maps the status code of an innermost HttpException to a
 * fixed message. No state is shared between calls apart from the logger and getRootException.
 */
package branobex.connector.oraclehcmcloud;

import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import java.net.HttpURLConnection;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.TimeoutException;

/**
 * This class has static methods to handle various exceptions occurred during processing. Exception messages and
 * error suggestions are defined in this class.
 */
public class OracleHCMCloudExceptionHandler {

    /** Logger. */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(OracleHCMCloudExceptionHandler.class);

    /**
     * Marker constants are matched with case-sensitive substring checks against the root cause
     * message, while the suggestion constants are the text attached to the returned exception.
     */
    private static final String CONNECT_TIMEDOUT = "connect timed out";
    private static final String UNKNOWNHOSTEXCEPTION = "UnknownHostException";
    private static final String TIMEOUT_EXPIRED = "Timeout expired";
    private static final String NETWORK_UNREACHABLE = "Network is unreachable";
    private static final String FAILED_TO_AUTH = "Failed to authenticate";
    private static final String FILE_NOT_FOUND = "No such file";
    private static final String INVALID_PUBLIC_KEY = "invalid armor";
    private static final String INVALID_PRIVATE_KEY = "secret key for message not found";
    private static final String INVALID_PRIVATE_KEY_MSG = "unknown object in stream";
    private static final String INVALID_PRIVATE_KEY_PASSWORD = "checksum mismatch at in checksum";
    private static final String CONNECTION_REFUSED = "Connection refused";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_UNKNOWNHOST = "Ensure that SFTP server provided is correct.";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_CONNECT_TIMED_OUT = "a) Ensure that SFTP server provided is correct and reachable b) Ensure that SFTP port provided is correct and not blocked.";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_FAILED_TO_AUTH = "Ensure SFTP server credentials are correct.";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_FILE_NOT_FOUND = "Ensure active file present at path.";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_CONNECTION_REFUSED = "Ensure that SFTP port provided is correct.";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_NETWORK_UNREACHABLE = "Ensure network is accessible.";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_INVALID_KEY = "Ensure that pgp encrpted file is provided or correct Public Key, Private Key and Private Key Password is provided";
    private static final String NO_CLASS_DEF_FOUND_ERROR = "NoClassDefFoundError";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_NO_CLASS_FOUND = "No Class Found";
    private static final String SIGNATURE_NOT_FOUND = "Signature not found";
    private static final String ORACLE_HCM_CLOUD_SUGGESTION_DEFAULT = "Ensure that "
            + "configuration parameters is correct and SFTP server is reachable";

    private static final String ORACLE_HCM_CLOUD_SUGGESTION_JAVA_HEAP_SPACE = "Ensure sufficient heap space available";
    private static final String JAVA_HEAP_SPACE = "Java heap space";

    /**
     * Public constructor.
     */
    public OracleHCMCloudExceptionHandler() {
    }

    /**
     * This method returns proper ConnectorException for an input exception. This finds root cause of given exception
     * and decides proper ConnectorException based on given message in root cause.
     *
     * @param ex
     *            Instance of Throwable
     * @return Instance of ConnectorException
     */
    public static ConnectorException handleConnectorException(final Throwable ex) {
        Throwable rootCause;
        Class<?> clazz;
        String errorMsg;
        String suggestionKey;

        // A ConnectorException that already has a suggestion is returned unchanged, so handling it
        // again keeps the first classification. One without a suggestion falls through and is
        // classified again.
        if (ex instanceof ConnectorException && null != ((ConnectorException) ex).getPossibleSuggestion()) {
            return (ConnectorException) ex;
        } else {
            // ex must not be null, because getRootException reads its cause at once and would
            // throw a NullPointerException.
            rootCause = getRootException(ex);
            clazz = ConnectorException.class;
            // The detail text comes from the outer exception, not the root cause; the root cause
            // only decides the class and the suggestion.
            errorMsg = ex.getMessage();
            suggestionKey = null;

            // When the root message is null no branch runs, so the result is a plain
            // ConnectorException with a null suggestion. The class-name check for
            // NoClassDefFoundError sits inside this guard and is skipped in that case.
            if (rootCause != null && rootCause.getMessage() != null) {
                // The first matching branch wins, so order matters. For example, a root message
                // "Connection refused: connect timed out" matches this check before the
                // "Connection refused" one and yields a TimeoutException.
                if (rootCause.getMessage().contains(CONNECT_TIMEDOUT)) {
                    clazz = TimeoutException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_CONNECT_TIMED_OUT;
                } else if (rootCause.getMessage().contains(UNKNOWNHOSTEXCEPTION)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_UNKNOWNHOST;
                } else if (rootCause.getMessage().contains(NETWORK_UNREACHABLE)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_NETWORK_UNREACHABLE;
                } else if (rootCause.getMessage().contains(CONNECTION_REFUSED)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_CONNECTION_REFUSED;
                } else if (rootCause.getMessage().contains(FAILED_TO_AUTH)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_FAILED_TO_AUTH;
                } else if (rootCause.getMessage().contains(FILE_NOT_FOUND)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_FILE_NOT_FOUND;
                } else if (rootCause.getMessage().contains(INVALID_PUBLIC_KEY)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_INVALID_KEY;
                } else if (rootCause.getMessage().contains(INVALID_PRIVATE_KEY)
                        || rootCause.getMessage().contains(INVALID_PRIVATE_KEY_MSG)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_INVALID_KEY;
                } else if (rootCause.getMessage().contains(INVALID_PRIVATE_KEY_PASSWORD)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_INVALID_KEY;
                } else if (rootCause.getMessage().contains(SIGNATURE_NOT_FOUND)) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_INVALID_KEY;
                } else if (rootCause.getClass().getName().contains(NO_CLASS_DEF_FOUND_ERROR)) {
                    clazz = ConnectorException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_NO_CLASS_FOUND;
                } else if (rootCause.getMessage().contains(JAVA_HEAP_SPACE)) {
                    clazz = ConnectorException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_JAVA_HEAP_SPACE;
                } else if (rootCause.getMessage().contains("Active workers file path is empty")) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = "Ensure active workers file path is provided";
                } else if (rootCause.getMessage().contains("File not found")) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = "Ensure active workers file present at given path";
                } else if (rootCause.getMessage().contains("Identity attribute missing")) {
                    clazz = ConnectorException.class;
                    suggestionKey = "Ensure that Identity Attribute is specified in application";
                } else if (rootCause.getMessage().contains("Mandatory schema attribute missing")) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = "Ensure that all mandatory schema attributes are specified in application";
                } else if (rootCause.getMessage().contains("Aggregate atlease one worker type")) {
                    clazz = InvalidConfigurationException.class;
                    suggestionKey = "Ensure that atlease one worker type check box is selected";
                } else {
                    // Any other non-null root message falls back to a generic ConnectorException
                    // with the default configuration and reachability suggestion.
                    clazz = ConnectorException.class;
                    suggestionKey = ORACLE_HCM_CLOUD_SUGGESTION_DEFAULT;
                }
            }

            // Despite the helper's name, the exception is only built and returned here; throwing
            // it is left to the caller.
            return buildAndThrowException(ex, clazz, errorMsg, suggestionKey);
        }
    }

    /**
     * This method is to construct the Instance for Exception
     *
     * @param ex
     *            exception.
     * @param clazz
     *            class.
     * @param error
     *            message
     * @param suggestion
     *            message
     * @return ConnectorException.
     */
    private static ConnectorException buildAndThrowException(final Throwable ex, final Class<?> clazz, final String error, final String suggestion) {
        // This stays null until one of the branches below assigns it, and the catch block
        // guarantees a non-null value is returned.
        ConnectorException bucketExp = null;

        try {
            // Only an exact class match reuses ex. For example, a plain ConnectorException without
            // a suggestion that falls to the default branch keeps its own cause and detailed error
            // and only gains the suggestion. Subclasses of the chosen class are wrapped instead.
            if (clazz.equals(ex.getClass())) {
                bucketExp = (ConnectorException) ex;
            } else {
                // Reflective creation needs an accessible no-argument constructor on the chosen
                // class. Any failure here, in initCause or in the setters goes to the catch block.
                bucketExp = (ConnectorException) clazz.newInstance();
                bucketExp.initCause(ex);
                bucketExp.setDetailedError(error);
            }

            bucketExp.setPossibleSuggestion(suggestion);
        } catch (Exception e) {
            LOGGER.info(() -> "Failed to create bucket - " + e.toString());
            // The fallback wraps ex with no detailed error and no suggestion, so the
            // classification made by the caller is lost in this case.
            bucketExp = new ConnectorException(ex);
        }
        return bucketExp;
    }

    /**
     * This method returns root cause of given exception.
     *
     * @param exception
     *            Instance of Throwable
     * @return Instance of Throwable
     */
    private static Throwable getRootException(final Throwable exception) {

        Throwable rootException = exception;
        // The loop follows getCause until it returns null, so the result is the argument itself
        // when it has no cause.
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    /**
     * This method handles exceptions and returns instance of Connector Exception.
     *
     * @param exception
     *            Throwable instance.
     * @return ConnectorException instance
     */
    public static ConnectorException handleApiConnectorException(final Throwable exception) {
        ConnectorException ce;
        // The full exception with its stack trace is logged before classification, because the
        // HTTP branch below builds its result from a message alone.
        LOGGER.error(() -> "Handling exception : " + exception.getClass(), exception);

        // Only the innermost throwable is tested. An HttpException that wraps another cause is not
        // the root, so it goes to the else branch and its root cause is wrapped instead.
        final Throwable rootException = getRootException(exception);

        if (rootException instanceof HttpException) {
            final HttpException httpEx = (HttpException) rootException;
            final int errorCode = httpEx.getErrorCode();
            String errorMsg = null == httpEx.getCause() ? httpEx.getMessage() : httpEx.getCause().getMessage();
            final String logErrorMsg = errorMsg;
            LOGGER.error(() -> "Handling HttpException: Error code : " + errorCode + " Message : " + logErrorMsg, exception);
            // Codes 404, 403 and 401 get fixed messages. Code 400 gets the fixed field message
            // only when the text contains "is not valid"; for example, "Field x is not valid" is
            // replaced, while any other 400 text, and every other code, falls back to the
            // HttpException's own message.
            switch (errorCode) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorMsg = "Unable to connect to host. Please check the base URL";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMsg = "Operation forbidden. Please check user permissions";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorMsg = "Invalid URL, username or password";
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                if (errorMsg != null && errorMsg.contains("is not valid")) {
                    errorMsg = "URL request parameter fields is invalid, Ensure Workers API Additional Fields has correct values";
                } else {
                    errorMsg = httpEx.getMessage();
                }
                break;
            default:
                errorMsg = httpEx.getMessage();
                break;
            }
            // Only the message string is passed to the constructor, so the HttpException is not
            // attached as the cause; its details survive only in the log entries above.
            ce = new ConnectorException(errorMsg);
        } else {
            // For a non-HTTP root, the innermost throwable is wrapped and any outer wrapper layers
            // are dropped from the result.
            ce = new ConnectorException(rootException);
        }
        return ce;
    }

}
