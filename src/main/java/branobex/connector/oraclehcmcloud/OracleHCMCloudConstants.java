package branobex.connector.oraclehcmcloud;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Names and values that the Oracle HCM Cloud connector's classes share.
 */
public final class OracleHCMCloudConstants {

	/** Account attributes of the active workers file and of getObject. */
	public static final String PERSON_NUMBER = "PERSON_NUMBER";
	public static final String WORKER_TYPE = "WORKER_TYPE";
	public static final String HIRE_DATE = "HIRE_DATE";
	public static final String TERMINATION_DATE = "TERMINATION_DATE";
	public static final String ASSIGNMENT_EFFECTIVE_START_DATE = "ASSIGNMENT_EFFECTIVE_START_DATE";
	public static final String ASSIGNMENT_ACTION_CODE = "ASSIGNMENT_ACTION_CODE";

	/** Future-dated attributes that getObject derives. */
	public static final String FUTURE_WORKRELATIONSHIP_START_DATE = "FUTURE_WORKRELATIONSHIP_START_DATE";
	public static final String FUTURE_WORKRELATIONSHIP_END_DATE = "FUTURE_WORKRELATIONSHIP_END_DATE";
	public static final String FUTURE_ASSIGNMENT_START_DATE = "FUTURE_ASSIGNMENT_START_DATE";
	public static final String FUTURE_ASSIGNMENT_ACTION = "FUTURE_ASSIGNMENT_ACTION";

	/** The columns that the connector's own logic needs in the active workers file. */
	public static final List<String> ACCOUNT_AGG_MANDATORY_SCHEMA_ATTR = List.of(PERSON_NUMBER, WORKER_TYPE);

	/** Attributes that a delete event of an address, a phone or an email clears. */
	public static final List<String> EMPLOYEE_ADDRESS_ATTR = List.of("ADDRESS_LINE_1", "CITY", "POSTAL_CODE", "COUNTRY");
	public static final List<String> EMPLOYEE_PHONE_ATTR = List.of("WORK_PHONE");
	public static final List<String> EMPLOYEE_EMAIL_ATTR = List.of("WORK_EMAIL");
	public static final String DELETED = "DELETED";

	/** Application attribute where an aggregation run to its end records when it started. */
	public static final String LAST_AGGREGATION_DATE = "lastAggregationDate";
	public static final DateTimeFormatter AGGREGATION_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** Worker types: employee, contingent worker, pending worker, non-worker. */
	public static final String EMPLOYEE = "E";
	public static final String CONTRACTOR = "C";
	public static final String PENDING_WORKER = "P";
	public static final String NON_WORKER = "N";

	/** The Workers resource and the Atom feeds of the REST API. */
	public static final String WORKERS_PATH = "/hcmRestApi/resources/11.13.18.05/workers";
	public static final String WORKERS_EXPAND = "workRelationships.assignments.managers";
	public static final String ATOM_FEED_PATH = "/hcmRestApi/atomservlet/employee/";

	private OracleHCMCloudConstants() {
	}
}
