/*
 * Serves worker accounts from two sources. Aggregation and schema discovery read a delimited
 * worker file, fetched plainly when "nonSigned" is set and otherwise through PGPDecryptor.
 * Single-account lookup calls a REST workers endpoint through ExecutionMediator. iterateObjects
 * picks a full or delta iterator from the "deltaAggregation" option and the stored
 * "lastAggregationDate". getObject makes up to three endpoint calls and merges their results. Each
 * call cuts the nested workRelationships/assignments data down to one relationship, one assignment
 * and one manager, then maps those fields to schema names from the application's
 * "schemaToAttributeMapping" attribute.
 */
package branobex.connector.oraclehcmcloud;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracing;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class OracleHCMCloudConnector extends AbstractConnector {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(OracleHCMCloudConnector.class);
	/**
	 * Holds the same Application passed to the superclass, so helpers can read configuration
	 * attributes directly without going through getApplication().
	 */
	private Application application;

	public OracleHCMCloudConnector(Application application) {
		super(application);
		this.application = application;
	}

	@Override
	@ConnectorTracing
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
			@ConnectorTracing(logMessage = "iterateObjects:Calling iterator :") Map<String, Object> options)
			throws ConnectorException {
		AbstractObjectIterator iterator = null;
		// The schema lookup sits outside the try, so a missing schema reaches the caller as thrown
		// instead of being wrapped like the iterator failures below.
		Schema schema = getSchema(objectType);
		// The delta path is taken only when the option is set and the application already stores a
		// non-empty lastAggregationDate; otherwise a full iterator is built.
		boolean isDeltaAgg = Util.getBoolean(options, "deltaAggregation");
		try {
			if (isDeltaAgg) {
				if (Util.isNullOrEmpty(getApplication().getStringAttributeValue("lastAggregationDate"))) {
					LOGGER.warn(() -> "lastAggregationDate not found, switching to full aggregation");
					// Resetting the flag also steers the catch block: a failure while building
					// this fallback full iterator is reported through handleConnectorException,
					// not the API handler.
					isDeltaAgg = false;
					iterator = new OracleHCMCloudIterator(this, schema, filter, options);
				} else {
					iterator = new OracleHCMCloudDeltaIterator(this, schema, filter, options);
				}
			} else {
				iterator = new OracleHCMCloudIterator(this, schema, filter, options);
			}
		} catch (Throwable e) {
			if (isDeltaAgg) {
				LOGGER.error(() -> "Error while delta aggregation : ", e);
				throw new RuntimeException(OracleHCMCloudExceptionHandler.handleApiConnectorException(e));
			} else {
				LOGGER.error(() -> "Error while aggregation : ", e);
				throw new RuntimeException(OracleHCMCloudExceptionHandler.handleConnectorException(e));
			}
		}
		return iterator;
	}

	@Override
	@ConnectorTracing
	public void testConfiguration() throws ConnectorException {
		InputStream decryptedStream = null;
		BufferedReader br = null;
		BufferedInputStream bis = null;
		// Only the active worker file is opened here; the other worker files named in the log
		// message are not touched by the test.
		String activeFilePath = (String) getApplication().getAttributeValue("activeWorkerFilePath");
		LOGGER.debug(() -> "Skipping validation for Terminated and Future workers file in test connection");
		// Validation runs before the try, so its exceptions reach the caller unwrapped rather than
		// through the exception handler.
		OracleHCMCloudUtil.validateConfiguration(application);
		try {
			if(application.getBooleanAttributeValue("nonSigned")) {
				OracleHCMCloudUtil utils = new OracleHCMCloudUtil(application);
				decryptedStream = utils.getFileStream(activeFilePath, null);
			}
			else {
				PGPDecryptor pgp = new PGPDecryptor(application);
				decryptedStream = pgp.decryptFile(activeFilePath);
			}
			// Reuses the stream when it is already buffered instead of adding a second buffer
			// layer.
			if (decryptedStream instanceof BufferedInputStream) { //checking if passed stream is already a instance of Buffered input Stream 
				bis = (BufferedInputStream) decryptedStream;
            } else {
            	 // wrapping the passed stream in the BufferedInputStream 
            	bis = new BufferedInputStream(decryptedStream);
            }
			br = new BufferedReader(new InputStreamReader(bis));
			// Reading one line is the whole check: it shows the file could be fetched, decrypted
			// if needed, and read. An empty file gives null here and still passes.
			br.readLine();
		} catch (Throwable e) {
			LOGGER.error(() -> "Error while test connection : ", e);
			throw new RuntimeException(OracleHCMCloudExceptionHandler.handleConnectorException(e));
		}
		finally {
			// Closes the reader, the buffer and the source in that order. A close failure is only
			// logged, so it never replaces the result of the test.
			try {
			if (br != null)
				br.close();
			if (bis != null)
				bis.close();
			if (decryptedStream != null)
				decryptedStream.close();
			} catch (IOException e) {
				LOGGER.error(() -> "Failed to close streams ", e);
			}
		}
	}

	@Override
	@ConnectorTracing
	public Schema discoverSchema(String objectType,
			@ConnectorTracing(logMessage = "discoverSchema:Calling schema :") Map<String, Object> options)
			throws ConnectorException {
		Schema schema = null;
		String activeFilePath = (String) getApplication().getAttributeValue("activeWorkerFilePath");
		LOGGER.debug(() -> "Skipping validation for Terminated and Future workers file in test connection");
		OracleHCMCloudUtil.validateConfiguration(application);
		// At least one of the four worker-type flags must be true; otherwise discovery fails
		// before any file is opened.
		boolean fetchContractor = getApplication().getBooleanAttributeValue("fetchContractor");
		boolean fetchEmployee = getApplication().getBooleanAttributeValue("fetchEmployee");
		boolean fetchPendingWorker = getApplication().getBooleanAttributeValue("fetchPendingWorker");
		boolean fetchNonWorker = getApplication().getBooleanAttributeValue("fetchNonWorker");
		if (!fetchEmployee && !fetchContractor && !fetchNonWorker && !fetchPendingWorker) {
			throw new ConnectorException("Aggregate atlease one worker type");
		}

		BufferedReader br = null;
		BufferedInputStream bis = null;
		InputStream decryptedStream = null;
		try {
			// Only "account" is discovered; any other type is logged and the method returns null.
			if (objectType.equals("account")) {
				if(application.getBooleanAttributeValue("nonSigned")) {
					OracleHCMCloudUtil utils = new OracleHCMCloudUtil(application);
					decryptedStream = utils.getFileStream(activeFilePath, null);
				}
				else {
					PGPDecryptor pgp = new PGPDecryptor(application);
					decryptedStream = pgp.decryptFile(activeFilePath);
				}
				if (decryptedStream instanceof BufferedInputStream) { //checking if passed stream is already a instance of Buffered input Stream 
					bis = (BufferedInputStream) decryptedStream;
	            } else {
	            	 // wrapping the passed stream in the BufferedInputStream 
	            	bis = new BufferedInputStream(decryptedStream);
	            }
				br = new BufferedReader(new InputStreamReader(bis));
				// The first line of the file supplies the column names that become the schema
				// attributes.
				String header = getFileHeaders(br);
				// The delimiter defaults to a comma and is replaced by any non-empty
				// configDelimiter, for example "|" for a pipe-separated file.
				String delimiter = ",";
				if (Util.isNotNullOrEmpty(getApplication().getStringAttributeValue("configDelimiter")))
					delimiter = getApplication().getStringAttributeValue("configDelimiter");
				final String logDelimiter = delimiter;
				LOGGER.warn(() -> "CSV delimiter is : " + logDelimiter);
				// The application's existing account schema is reused and its attribute list is
				// replaced wholesale. It must already name an identity attribute.
				schema = application.getSchema("account");
				if (Util.isNullOrEmpty(schema.getIdentityAttribute())) {
					throw new ConnectorException("Identity attribute missing");
				}
				schema.setAttributes(getAttributeList(header, delimiter));
			} else {
				LOGGER.error(() -> "Discover schema for type : " + objectType + " not supported");
			}

		} catch (Throwable e) {
			// Every failure, including the ConnectorExceptions thrown above, is passed through
			// handleConnectorException and rethrown as a ConnectorException.
			LOGGER.error(() -> "Error while discover schema : ", e);
			throw new ConnectorException(OracleHCMCloudExceptionHandler.handleConnectorException(e));
		}
		finally {
			try {
				if (br != null)
					br.close();
				if (bis != null)
					bis.close();
				if (decryptedStream != null)
					decryptedStream.close();
				} catch (IOException e) {
					LOGGER.error(() -> "Failed to close streams ", e);
				}
			
		}
		return schema;
	}

	/**
	 * It returns the file header
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 * @throws InvalidConfigurationException 
	 */
	@ConnectorTracing(logMessage = "getFileHeaders:Calling file header :")
	private String getFileHeaders(BufferedReader file) throws IOException, InvalidConfigurationException {
		LOGGER.debug(() -> "Reading file header");
		// A file with no lines yields null and a blank first line yields an empty string; both
		// count as a configuration error.
		String header = file.readLine();
		LOGGER.debug(() -> "File header is : " + header);
		if (Util.isNullOrEmpty(header)) {
			throw new InvalidConfigurationException("header not found, file is empty");
		}
		return header;
	}
	
	/**
	 * It returns the list of schema attribute from the file header
	 * 
	 * @param header
	 * @return
	 * @throws ConnectorException
	 */
	@ConnectorTracing(logMessage = "getAttributeList:Calling attribute list :")
	private List<AttributeDefinition> getAttributeList(String header,
			@ConnectorTracing(logMessage = "getAttributeList:Calling attribute list using given")String delimiter) throws ConnectorException {
		// Each header column becomes one attribute typed "string", in header order, whatever the
		// column actually holds.
		List<AttributeDefinition> attributes = new ArrayList<>();
		for (String attrSchema : splitHeader(header,delimiter)) {
			attributes.add(new AttributeDefinition(attrSchema, "string"));
		}
		return attributes;
	}

	/**
	 * The method splits the header attribute and add to list
	 * 
	 * @param header
	 * @return
	 * @throws ConnectorException 
	 */
	@ConnectorTracing(logMessage = "splitHeader :")
	public List<String> splitHeader(String header,
			@ConnectorTracing(logMessage = "splitHeader:Calling split attribute using given")String delimiter) throws ConnectorException {
		List<String> headerAttr = new ArrayList<>();
		// Pattern.quote makes the delimiter literal, so "|" splits on pipes instead of acting as
		// regex alternation. String.split also drops trailing empty columns: "A,B,," gives [A, B].
		String columnHeaders[] = header.split(Pattern.quote(delimiter));
		for (int i = 0; i < columnHeaders.length; i++) {
			headerAttr.add(columnHeaders[i]);
		}
		// The list is empty only when the header holds nothing but delimiters. For example, ","
		// split on "," yields no columns.
		if (!Util.isEmpty(headerAttr)) {
			// Every name in ACCOUNT_AGG_MANDATORY_SCHEMA_ATTR must match a column exactly. Because
			// containsAll uses equals, case and surrounding spaces count.
			if (headerAttr.containsAll(OracleHCMCloudConstants.ACCOUNT_AGG_MANDATORY_SCHEMA_ATTR)) {
				return headerAttr;
			} else {
				throw new ConnectorException("Mandatory schema attribute missing");
			}
		} else {
			throw new ConnectorException("empty file, header not found");
		}
	}

	@Override
	@ConnectorTracing
	public ResourceObject getObject(String objectType,
			@ConnectorTracing(logMessage = "getObject:Calling resource object :") String identity,
			@ConnectorTracing(logMessage = "getObject:Calling Object using options :") Map<String, Object> options)
			throws ConnectorException {
		Map<String, Object> object = null;
		// Both validations run before the try, so their exceptions are not rewrapped as
		// RuntimeException.
		OracleHCMCloudUtil.validateConfiguration(application);
		OracleHCMCloudUtil.validateGetObjectConfiguration(application);
		Schema schema = getSchema(objectType);
		try {
			LOGGER.debug(() -> "Performing getObject with effectiveDate for id : " + identity);
			// The same person is fetched twice, with isEff true and then false. How the flag
			// shapes the request is decided by createWorkersGetObjectEndpointConfig.
			Map<String, Object> effRO = getObjectWorkers(identity, true,null);
			LOGGER.debug(() -> "Performing getObject with-out effectiveDate for id : " + identity);
			Map<String, Object> nonEffRO = getObjectWorkers(identity, false,null);
			// Four outcomes. With only an effective-date result, a third call is made using its
			// HIRE_DATE. With both results, future fields are merged into the non-effective one.
			// With only the non-effective result, it is used as is. With neither,
			// ObjectNotFoundException is thrown.
			if (!Util.isEmpty(effRO) && Util.isEmpty(nonEffRO)) { 
        		String hireDate=(String) effRO.get("HIRE_DATE");
				object = getObjectWorkers(identity, true,hireDate);
			} else if (!Util.isEmpty(effRO) && !Util.isEmpty(nonEffRO)) {
				object = checkFutureActionAndDateForGetObject(effRO, nonEffRO);
			} else if (Util.isEmpty(effRO) && !Util.isEmpty(nonEffRO)) {
				object = nonEffRO;
			} else if (Util.isEmpty(effRO) && Util.isEmpty(nonEffRO)) {
				throw new ObjectNotFoundException();
			}

			// Normalises the merged map in place before the schema transform builds the
			// ResourceObject.
			convertDoubletoBigdecimal(object);

		}
		catch(ObjectNotFoundException oe)
        {
        	LOGGER.error(() -> "No person record associated with person : " +identity+", exception : "+oe);
        	throw oe;
        }
		catch (Exception e) {
			LOGGER.error(() -> "Error while performing get Object for person : " + identity, e);
			throw new RuntimeException(OracleHCMCloudExceptionHandler.handleApiConnectorException(e));
		}
		return defaultTransformObject(schema, object);
	}

	@ConnectorTracing(logMessage = "convertDoubletoBigdecimal::Calling double to bigdecimal converter ")
	private void convertDoubletoBigdecimal(Map<String, Object> object) {
		// Changes the map in place. Only Doubles inside list values are turned into plain decimal
		// strings, so 1.0E7 becomes "10000000". Every value, list or not, is then replaced by what
		// Util.otos returns.
		object.entrySet().forEach(entry -> {
			Object value = entry.getValue();

			if (value != null && value instanceof List<?>) {
				List<Object> newValueList = new ArrayList<>();
				for (Object e : (List<?>) value) {
					if (e instanceof Double) {
						BigDecimal bd = BigDecimal.valueOf((Double) e);
						newValueList.add(bd.toPlainString());
					} else {
						newValueList.add(e);
					}
				}
				value = newValueList;
			}

			entry.setValue(Util.otos(value));
		});
	}
	
	@ConnectorTracing(logMessage = "checkFutureActionAndDateForGetObject::Check the future action and date. ")
	public Map<String, Object> checkFutureActionAndDateForGetObject(Map<String, Object> effRO, Map<String, Object> nonEffRO) {
		// The non-effective record is the base and is changed in place. Future action and date
		// fields are copied over from the effective record whenever present and non-null,
		// overwriting what is there.
		if (effRO.containsKey("FUTURE_ASSIGNMENT_ACTION")  && effRO.get("FUTURE_ASSIGNMENT_ACTION")!=null) {
			nonEffRO.put("FUTURE_ASSIGNMENT_ACTION", (String) effRO.get("FUTURE_ASSIGNMENT_ACTION"));
		}

		if (effRO.containsKey("FUTURE_WORKRELATIONSHIP_START_DATE")  && effRO.get("FUTURE_WORKRELATIONSHIP_START_DATE")!=null) {
			nonEffRO.put("FUTURE_WORKRELATIONSHIP_START_DATE", (String) effRO.get("FUTURE_WORKRELATIONSHIP_START_DATE"));
		}
		
		if (effRO.containsKey("FUTURE_ASSIGNMENT_START_DATE") && effRO.get("FUTURE_ASSIGNMENT_START_DATE")!=null) {
			nonEffRO.put("FUTURE_ASSIGNMENT_START_DATE", (String) effRO.get("FUTURE_ASSIGNMENT_START_DATE"));
		}
		
		// TERMINATION_DATE is the exception: it is copied only when the base record has none, so
		// an existing termination date is kept.
		if (effRO.containsKey("TERMINATION_DATE") && effRO.get("TERMINATION_DATE")!=null
				&& Util.isNullOrEmpty((String) nonEffRO.get("TERMINATION_DATE"))) {
			nonEffRO.put("TERMINATION_DATE", (String) effRO.get("TERMINATION_DATE"));
		}

		if (effRO.containsKey("FUTURE_WORKRELATIONSHIP_END_DATE") && effRO.get("FUTURE_WORKRELATIONSHIP_END_DATE")!=null) {
			nonEffRO.put("FUTURE_WORKRELATIONSHIP_END_DATE", (String) effRO.get("FUTURE_WORKRELATIONSHIP_END_DATE"));
		}
		return nonEffRO;
	}

	@SuppressWarnings("unchecked")
	@ConnectorTracing(logMessage = "getObjectWorkers::Calling EndpointConfig for request execution")
	public Map<String, Object> getObjectWorkers(
			@ConnectorTracing(logMessage = "getObjectWorkers::Fetching account for identity :") final String id,
			boolean isEff,String hireDate) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		Map<String, Object> object = null;
		Map<String, Object> finalROMap = new HashMap<>();
		List<Resource> listResources = null;

		try {
			// The full connection configuration is rebuilt on every call, including the account
			// schema lookup inside getConfiguration.
			Map<String, Object> attributes = getConfiguration();
			int timeout = Util.otoi(getApplication().getStringAttributeValue("customTimeOut"));
			EndpointConfig getObjectWorkersConfig = OracleHCMCloudUtil.createWorkersGetObjectEndpointConfig(
					attributes, id, timeout,isEff,hireDate);
			listResources = Collections.emptyList();
			Date startDate = new Date();
			LOGGER.info(() -> "Started get object request execution, time : " + startDate);
			// try-with-resources closes the mediator after this single request, even when
			// processEndpoint throws.
			try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
				listResources = executionMediator.processEndpoint(getObjectWorkersConfig, null, null);
			}
			if (!Util.isEmpty(listResources)) {
				// Only the first returned resource is used. Its TEMP_WORKERS_ATTR_ASSIGNMENTS
				// entry holds the workRelationships[*] data added in getConfiguration.
				object = listResources.get(0);
				List<Map<String, Object>> tempWshipAssignList = (List<Map<String, Object>>) object.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
				final Map<String, Object> filteredWshipAndAssignment = filterResource(tempWshipAssignList);

				if (!Util.isEmpty(filteredWshipAndAssignment)) {
					// When filtering leaves no relationship, finalROMap stays empty, but it still
					// receives PERSON_NUMBER and the top-level fields below.
					finalROMap = prepareRO(filteredWshipAndAssignment, object);
				}
				finalROMap.put("PERSON_NUMBER", id);
				// The nested list is removed before the merge so the raw relationship structure
				// does not reach the result.
				object.remove("TEMP_WORKERS_ATTR_ASSIGNMENTS");
				// Runs before the top-level fields are merged, so it sees only the
				// relationship-derived values plus PERSON_NUMBER.
				OracleHCMCloudUtil.processWorkersGetObjectRO(finalROMap);
				if (!Util.isEmpty(object)) { //this operation will remove/ override if filteredWshipAndAssignment contains same key
					finalROMap.putAll(object);
				}
				final Map<String, Object> logObject = finalROMap;
				LOGGER.debug(() -> "Found object for person : " + id + ", " + logObject);

			}
		} catch (Exception e) {
			LOGGER.error(() -> "Error while performing get Object for person : " + id, e);
			throw new RuntimeException(OracleHCMCloudExceptionHandler.handleApiConnectorException(e));
		}
		return finalROMap;
	}

	@SuppressWarnings("unchecked")
	@ConnectorTracing(logMessage = "prepareRO::Preparing Resource object according to account schema ")
	public Map<String, Object> prepareRO(Map<String, Object> filteredWshipAndAssignment,
			Map<String, Object> object) {

		Map<String, Object> finalRO = new HashMap<>();
		// Maps each schema attribute name to a worker attribute path. The name getters below look
		// for the path segments workRelationships, assignments and managers in these values.
		Map<String, String> schemaToAttributeMapping = getWorkersAttrNameMapping();
		List<String> schemaNames;
		List<Map<String, Object>> assignmentsList = null;
		List<Map<String, Object>> managersList = null;
		if (!Util.isEmpty(filteredWshipAndAssignment)) {
			for (Map.Entry<String, Object> entry : filteredWshipAndAssignment.entrySet()) {
				 String key = entry.getKey();
				// The single chosen assignment is kept aside and mapped after the
				// relationship-level fields.
				if (key.equals("ASSIGNMENTS")) {
						assignmentsList = (List<Map<String, Object>>) entry.getValue();
					continue;}

				// One key can feed several schema attributes when several configured paths end
				// with it.
				schemaNames = getWshipSchemaName(schemaToAttributeMapping, key);
				if(!Util.isEmpty(schemaNames)) {
					for(String schemaName : schemaNames) {
						finalRO.put(schemaName, entry.getValue());
					}
				}
			}
		}
			
			// The getters use opposite tests for "assignments" and "managers", so a schema name is
			// filled from one level only. Relationship, assignment and manager values therefore
			// never overwrite each other.
			if(!Util.isEmpty(assignmentsList)) {
				for (Map<String, Object> assignment : assignmentsList) {
					for (Map.Entry<String, Object> entry : assignment.entrySet()) {
						 String key = entry.getKey();
						 // Managers are kept aside and mapped after the assignment fields.
						 if (key.equals("managers")) {
								managersList = (List<Map<String, Object>>) entry.getValue();
							continue;}
						 schemaNames = getAssignSchemaName(schemaToAttributeMapping, key);
						if(!Util.isEmpty(schemaNames)) {
							for(String schemaName : schemaNames) {
								finalRO.put(schemaName, entry.getValue());
							}
						}
							}
					// Only the first assignment is mapped; filterResource supplies just one.
					break;
				}
			}
			if(!Util.isEmpty(managersList)) {
				for (Map<String, Object> manager : managersList) {
					for (Map.Entry<String, Object> entry : manager.entrySet()) {
						 String key = entry.getKey();
						 schemaNames = getManagerSchemaName(schemaToAttributeMapping, key);
						if(!Util.isEmpty(schemaNames)) {
							for(String schemaName : schemaNames) {
								finalRO.put(schemaName, entry.getValue());
							}
						}
							}
					
					// Only the first manager in the list is mapped.
					break;
				}
			}
		
		return finalRO;
	}

	@ConnectorTracing(logMessage = "getWshipSchemaName::Calling get schema name from WR ")
	public List<String> getWshipSchemaName(Map<String, String> schemaToAttributeMapping,
			String key) {
		// Matches relationship-level paths, those with workRelationships but no assignments, whose
		// value ends with the key. For example, a path ending in PrimaryFlag matches the key
		// "PrimaryFlag".
		List<String> schemaAttrNames = new ArrayList<>(); 
		for (Map.Entry<String, String> entry : schemaToAttributeMapping.entrySet()) {
			String schemaKey = entry.getKey();
			String schemaValue = entry.getValue();
			if (!Util.isNullOrEmpty(schemaValue) && schemaValue.contains("workRelationships") && !schemaValue.contains("assignments")) {
				if (schemaValue.endsWith(key)) {
					schemaAttrNames.add(schemaKey);
				}
			}
		}
		return schemaAttrNames;
	}
	@ConnectorTracing(logMessage = "getAssignSchemaName::Calling get schema name from assignment ")
	public List<String> getAssignSchemaName(Map<String, String> schemaToAttributeMapping,
			String key) {
		// Matches assignment-level paths, those containing workRelationships and assignments but
		// not managers, by the same suffix test.
		List<String> schemaAttrNames = new ArrayList<>(); 
		for (Map.Entry<String, String> entry : schemaToAttributeMapping.entrySet()) {
			String schemaKey = entry.getKey();
			String schemaValue = entry.getValue();
			if (!Util.isNullOrEmpty(schemaValue) && schemaValue.contains("workRelationships") && schemaValue.contains("assignments")
					&& !schemaValue.contains("managers")) {
				if (schemaValue.endsWith(key)) {
					schemaAttrNames.add(schemaKey);
				}
			}
		}
		return schemaAttrNames;
	}

	@ConnectorTracing(logMessage = "getManagerSchemaName::Calling get schema name from manager ")
	public List<String> getManagerSchemaName(Map<String, String> schemaToAttributeMapping,
			String key) {
		// Matches manager-level paths, those containing all three segments, by the same suffix
		// test.
		List<String> schemaAttrNames = new ArrayList<>(); 
		for (Map.Entry<String, String> entry : schemaToAttributeMapping.entrySet()) {
			String schemaKey = entry.getKey();
			String schemaValue = entry.getValue();
			if (!Util.isNullOrEmpty(schemaValue) && schemaValue.contains("workRelationships") && schemaValue.contains("assignments")
					&& schemaValue.contains("managers")) {
				if (schemaValue.endsWith(key)) {
					schemaAttrNames.add(schemaKey);
				}
			}
		}
		return schemaAttrNames;
	}
	@ConnectorTracing(logMessage = "filterResource::Preparing single workrelationship and sinlge assignment according to account schema ")
	public Map<String, Object> filterResource(List<Map<String, Object>> tempWshipAssignList) {

		List<Map<String, Object>> allAssignmentData = new ArrayList<>();

		Map<String, Object> finalWorkrelationship = null;
		if(!Util.isEmpty(tempWshipAssignList)) {
		// Drops relationships of worker types the application does not fetch, changing the list in
		// place.
		filterWorkersBasedOnWorkerTypes(tempWshipAssignList);
		}
		if(!Util.isEmpty(tempWshipAssignList)) {
		// Flattens all assignments, newest EffectiveStartDate first, each tagged with its
		// relationship id.
		allAssignmentData = prepareAllAssignmentData(tempWshipAssignList);
		// Primary filtering happens only when more than one assignment exists overall. The
		// flattening is then repeated on the narrowed list.
		if(!Util.isEmpty(allAssignmentData) && allAssignmentData.size()>1) {
		tempWshipAssignList = filterWorkersRoBasedOnPrimaryWR(tempWshipAssignList);
		}
		allAssignmentData = prepareAllAssignmentData(tempWshipAssignList);
		}
		if (!Util.isEmpty(allAssignmentData)) {

			// The newest assignment wins, and its owning relationship is chosen. With no
			// assignments at all, the method returns null.
			Map<String, Object> finalAssignment = allAssignmentData.get(0);

			finalWorkrelationship = prepareFinalWorkrelationship(tempWshipAssignList, finalAssignment);
		} else {
			LOGGER.debug(() -> "Empty Assignment Information found");
		}
		return finalWorkrelationship;
	}

	/**
	 * @param tempWshipAssignList
	 * @param finalAssignment
	 * @return
	 */
	private Map<String, Object> prepareFinalWorkrelationship(List<Map<String, Object>> tempWshipAssignList,
			Map<String, Object> finalAssignment) {
		Map<String, Object> finalWorkrelationship = new HashMap<>();
		// The PeriodOfServiceId tag set by prepareAllAssignmentData links the chosen assignment
		// back to its relationship. It must be a Long for these casts.
		String finalWshipId = Long.toString((Long) finalAssignment.get("PeriodOfServiceId"));
		for (Iterator<Map<String, Object>> itr = tempWshipAssignList.iterator(); itr.hasNext();) {

			Map<String, Object> ro = itr.next();

			String id = Long.toString((Long) ro.get("PeriodOfServiceId"));

			if (id.equals(finalWshipId)) {
				// Copies every field of the matching relationship, including its raw assignments
				// list; the chosen assignment alone goes under ASSIGNMENTS.
				finalWorkrelationship.putAll(ro);
				// The tag is removed so it is not mapped into the result as an assignment field.
				finalAssignment.remove("PeriodOfServiceId");
				List<Map<String, Object>> assignList = new ArrayList<>();
				assignList.add(finalAssignment);
				finalWorkrelationship.put("ASSIGNMENTS", assignList);
			}

		}
		return finalWorkrelationship;
	}

	/**
	 * @param tempWshipAssignList
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> prepareAllAssignmentData(List<Map<String, Object>> tempWshipAssignList) {
		List<Map<String, Object>> allAssignmentData = new ArrayList<>();

		for (Iterator<Map<String, Object>> itr = tempWshipAssignList.iterator(); itr.hasNext();) {
			Map<String, Object> ro = itr.next();
			// Unboxing requires PeriodOfServiceId to be present on every relationship.
			long periodOfServiceId = (long) ro.get("PeriodOfServiceId");

			List<Map<String, Object>> assignments = (List<Map<String, Object>>) ro.get("assignments");
			if (!Util.isEmpty(assignments)) {
				for (Iterator<Map<String, Object>> assignmentItr = assignments.iterator(); assignmentItr.hasNext();) {
					Map<String, Object> assignment = assignmentItr.next();
					// Tags the original assignment maps in place, which the caller later reads and
					// removes.
					assignment.put("PeriodOfServiceId", periodOfServiceId);

					allAssignmentData.add(assignment);
				}

			}

		}
		if (allAssignmentData.size() > 1) {
			WorkRelationShipComparatorGetObject wrComparator = new WorkRelationShipComparatorGetObject();
			// Sorts ascending with null or unparsable dates first, then reverses. For example,
			// 2020-01-01, null and 2022-05-01 become 2022-05-01, 2020-01-01, null.
			Collections.sort(allAssignmentData, wrComparator);
			Collections.reverse(allAssignmentData);
		}
		return allAssignmentData;
	}

	private void filterWorkersBasedOnWorkerTypes(List<Map<String, Object>> tempWshipAssignList) {
		boolean fetchContractor=application.getBooleanAttributeValue("fetchContractor");
		boolean fetchEmployee=application.getBooleanAttributeValue("fetchEmployee");
		boolean fetchPendingWorker=application.getBooleanAttributeValue("fetchPendingWorker");
		boolean fetchNonWorker=application.getBooleanAttributeValue("fetchNonWorker");
		// Filtering applies only when there are several relationships; a lone relationship is kept
		// whatever its type. Codes E, C, P and N are matched without regard to case, and any other
		// code is removed.
		if(!Util.isEmpty(tempWshipAssignList) && tempWshipAssignList.size()>1) {
			for (Iterator<Map<String, Object>> itr = tempWshipAssignList.iterator(); itr.hasNext();) {
				Map<String, Object> ro = itr.next();
				String personType = (String) ro.get("WorkerType");
				if (personType.equalsIgnoreCase("E")) {
					if (!fetchEmployee)
						itr.remove();
				} else if (personType.equalsIgnoreCase("C")) {
					if (!fetchContractor)
						itr.remove();
				} else if (personType.equalsIgnoreCase("P")) {
					if (!fetchPendingWorker)
						itr.remove();
				} else if (personType.equalsIgnoreCase("N")) {
					if (!fetchNonWorker)
						itr.remove();
				} else {
					LOGGER.debug(() -> "Discarding invalid worker type : " + personType);
					itr.remove();
				}
			}
		}
	}

	private List<Map<String, Object>> filterWorkersRoBasedOnPrimaryWR(List<Map<String, Object>> tempWshipAssignList) {
		// A copy is taken before removal so the method can fall back to all relationships when
		// none is primary.
		List<Map<String, Object>> tempWorkersMap=new ArrayList<>();
		tempWorkersMap.addAll(tempWshipAssignList);
		if(tempWshipAssignList.size()>1) {
			for (Iterator<Map<String, Object>> itr = tempWshipAssignList.iterator(); itr.hasNext();) {
				Map<String, Object> ro = itr.next();
				long periodOfServiceId = (long) ro.get("PeriodOfServiceId");
				boolean primaryFlag = (boolean) ro.get("PrimaryFlag");
				LOGGER.debug(()-> "periodOfServiceId : "+periodOfServiceId + ", workrelationship primary flag : "+primaryFlag);
				// Removes non-primary relationships from the caller's list itself. If two
				// relationships both have PrimaryFlag false, that list is emptied and the copy
				// holding both is returned.
				if (!primaryFlag)
					itr.remove();
			}
			if(Util.isEmpty(tempWshipAssignList)) {
				LOGGER.debug(() -> "No Primary workrelationship found, returning secondary workrelationship/s");
				tempWshipAssignList=tempWorkersMap;
			}

		}
		return tempWshipAssignList;
	}

	private void sortWorkersRoBasedOnAssignmentDate(List<Map<String, Object>> tempWshipAssignList) {
		// Orders relationships newest first by ASSIGNMENT_EFFECTIVE_START_DATE, with missing dates
		// last, using the same sort-then-reverse step.
		if(tempWshipAssignList.size()>1) {
			WorkRelationShipComparator wrComparator = new WorkRelationShipComparator();
			Collections.sort(tempWshipAssignList, wrComparator);
			Collections.reverse(tempWshipAssignList);
		}
	}

	//this method will convert the literal string to actual
	@ConnectorTracing
	public Map<String, String> updateAttributeMapping(Map<String, String> attributeMapping) {
		Iterator<Map.Entry<String, String>> itr;
		if (!Util.isEmpty(attributeMapping)) {
			itr = attributeMapping.entrySet().iterator();
			// Replaces encoded apostrophes in mapping values, so "a&#39;b" becomes "a'b". Only one
			// form is handled per value, the double-encoded one first. Overwriting an existing key
			// does not disturb the running iterator.
			while(itr.hasNext()) {
				Map.Entry<String,String> entry=itr.next();
				String key=entry.getKey();
				String value=entry.getValue();
				if(Util.isNotNullOrEmpty(value)) {
					if(value.contains("&amp;#39;")) {
						attributeMapping.put(key, value.replace("&amp;#39;", "'"));
					}
					else if(value.contains("&#39;")) {
						attributeMapping.put(key, value.replace("&#39;", "'"));
					}
				}
			}
		}
		return attributeMapping;
	}
	@SuppressWarnings("unchecked")
	@ConnectorTracing
	private Map<String, String> getJsonAttributeMapping() {
		// Takes each entry's workersPath from the jsonPathMapping attribute as the path for that
		// schema name.
		Map<String, String> attributeMapping = new HashMap<>();
		Map<String, Map<String, String>> csvSchemaToJsonMapping = (Map<String, Map<String, String>>) getApplication()
				.getAttributeValue("jsonPathMapping");
		if (!Util.isEmpty(csvSchemaToJsonMapping)) {
			for (Map.Entry<String, Map<String, String>> entry : csvSchemaToJsonMapping.entrySet()) {
				attributeMapping.put(entry.getKey(), entry.getValue().get("workersPath"));
			}
		}
		return attributeMapping;
	}

	@SuppressWarnings("unchecked")
	@ConnectorTracing
	private Map<String, String> getWorkersAttrNameMapping() {
		// Takes each entry's workersAttributeName from the schemaToAttributeMapping attribute.
		Map<String, String> attributeMapping = new HashMap<>();
		Map<String, Map<String, String>> csvSchemaToJsonMapping = (Map<String, Map<String, String>>) application
				.getAttributeValue("schemaToAttributeMapping");

		if (!Util.isEmpty(csvSchemaToJsonMapping)) {
			for (Map.Entry<String, Map<String, String>> entry : csvSchemaToJsonMapping.entrySet()) {
				attributeMapping.put(entry.getKey(), entry.getValue().get("workersAttributeName"));
			}
		}

		return attributeMapping;
	}

	@ConnectorTracing
	private Map<String, Object> getConfiguration() throws SchemaNotDefinedException {
		Map<String, Object> attributes = new HashMap<>();
		 Map<String, String> workersApiJsonPathMapping = getJsonAttributeMapping();
		workersApiJsonPathMapping = updateAttributeMapping(workersApiJsonPathMapping);

		// Added after the configured paths, so it wins over any entry with the same name. This is
		// how getObjectWorkers receives the nested relationships.
		workersApiJsonPathMapping.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", "workRelationships[*]");

		attributes.put("attributeMappings", workersApiJsonPathMapping);
		// The same mapping is built twice, and each key gets its own map.
		attributes.put("schemaToAttributeMapping", getWorkersAttrNameMapping());
		attributes.put("schemaToWorkersNameMapping", getWorkersAttrNameMapping());
		attributes.put("successCodes", application.getAttributeValue("successCodes"));
		attributes.put("possibleHttpErrorCodes", application.getAttributeValue("possibleHttpErrorCodes"));
		attributes.put("possibleHttpErrorMessages", application.getAttributeValue("possibleHttpErrorMessages"));
		attributes.put("url", application.getStringAttributeValue("restEndpoint"));
	    attributes.put("username", application.getStringAttributeValue("apiUsername"));
		attributes.put("password", application.getStringAttributeValue("apiPassword"));
		attributes.put("authenticationType", "Basic");
	    attributes.put("rootPath", application.getStringAttributeValue("rootPath"));
		attributes.put("pageSize", application.getStringAttributeValue("pageSize"));
		attributes.put("apiPageSize", application.getStringAttributeValue("apiPageSize"));
		attributes.put("pastTerminationOffset", application.getStringAttributeValue("pastTerminationOffset"));
		attributes.put("futureOffset", application.getStringAttributeValue("futureOffset"));
		// Requires an account schema; without one, SchemaNotDefinedException propagates to the
		// caller.
		attributes.put("accountSchemaAttributeNames", getSchema("account").getAttributeNames());
        attributes.put("isDevelopmentMode", application.getBooleanAttributeValue("isDevelopmentMode"));
        attributes.put("retryableErrors",application.getListAttributeValue("retryableErrors"));
        attributes.put("configRetryCount",application.getAttributeValue("configRetryCount"));
        attributes.put("bringFutureHireDataOnHireDate",true);
		return attributes;
	}
		
	/**
	 * Compares by ASSIGNMENT_EFFECTIVE_START_DATE, with null or unparsable dates treated as
	 * earliest.
	 */
	private class WorkRelationShipComparator implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> ro1, Map<String, Object> ro2) {

			Date date1 = stringToDate((String) ro1.get("ASSIGNMENT_EFFECTIVE_START_DATE"));
			Date date2 = stringToDate((String) ro2.get("ASSIGNMENT_EFFECTIVE_START_DATE"));
			return Comparator.nullsFirst(Date::compareTo).compare(date1, date2);
		}

	}
	
	/**
	 * Same ordering but on the EffectiveStartDate key used by the endpoint's assignment data.
	 */
	private class WorkRelationShipComparatorGetObject implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> ro1, Map<String, Object> ro2) {
			Date date1 = stringToDate((String) ro1.get("EffectiveStartDate"));
			Date date2 = stringToDate((String) ro2.get("EffectiveStartDate"));
			return Comparator.nullsFirst(Date::compareTo).compare(date1, date2);
		}

	}


	private Date stringToDate(String date) {
		Date parsedDate = null;
		try {
		// A new SimpleDateFormat is made per call because instances are not thread-safe. parse
		// reads only a leading date, so "2021-05-01T10:00" yields 2021-05-01, and lenient parsing
		// rolls "2021-13-01" to 2022-01-01. Null input ends in the catch and returns null.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		 parsedDate = df.parse(date);
		}
		catch(Exception pe){
			// unparsable or missing dates are treated as null
		}
		return parsedDate;
	
	}
}
