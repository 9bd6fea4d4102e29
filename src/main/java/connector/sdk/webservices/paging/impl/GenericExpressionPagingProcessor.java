package connector.sdk.webservices.paging.impl;

import connector.common.LoggingUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.DefaultPagingExpressionEvaluator;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.paging.PagingExpressionEvaluator;
import connector.sdk.webservices.paging.PagingFactory;
import connector.sdk.webservices.paging.VariableModifier;
import connector.sdk.webservices.paging.VariableResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * This processor allows for configurable pagination through the use of a list of expressions. These expressions allow
 * for mutation of variables as well as variable assignment to be made. All variables are expressed using the $
 * character prepended to the variable name. See {@link DefaultPagingExpressionEvaluator} for more information.
 * <p>
 * See additional details below.
 *
 * <pre>
 * This processor accepts a list of paging steps which are Strings for the respective paging strategy. The expressions
 * can be evaluated per step and can be used to inspect json responses from the endpoint, set values in virtual memory,
 * and mutate the constructed {@link connector.sdk.webservices.RequestConfig} as necessary.
 *
 * The values are evaluated using {@link DefaultPagingExpressionEvaluator}.
 *
 * In addition to the evaluator, the special keywords REMOVE and TERMINATE_IF can be used as well.
 *
 *
 *
 * For example, a paging step may take on the following form:
 *
 *
 * Example with CDL file
 * -------------------------------
 * "pagingSteps" : {
 *     "PAGE_NUMBER" : "$endpoint.queryParams.page = $endpoint.queryParams.page + 1",
 *     "LINEAR_OFFSET" : "$endpoint.queryParams.offset = $endpoint.queryParams.offset + $application.pageSize",
 *     "CURSOR" : {
 *         "PATH" : [
 *             "REMOVE $endpoint.queryParams.page",
 *             "$endpoint.queryParams.offset = $application.lastEmployeeId",
 *             "TERMINATE_IF $response.body.schedule == null"
 *         ],
 *         "VALUE" : [
 *             "REMOVE $endpoint.queryParams.offset",
 *             "$endpoint.queryParams.page = $response.body.nextPage",
 *             "TERMINATE_IF $response.body.schedule == null"
 *         ]
 *     }
 * }
 *
 * The above example shows different strategies with multiple expressions that can be interpolated per strategy.
 *
 * </pre>
 */
public class GenericExpressionPagingProcessor extends BasePagingProcessor {

    private static final Class<GenericExpressionPagingProcessor> CLASS = GenericExpressionPagingProcessor.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    /**
     * The object used to pull values from the variable map.
     */
    protected VariableResolver variableResolver;

    /**
     * The object used to update the paging variable map.
     */
    protected VariableModifier variableModifier;

    /**
     * The evaluator used to evaluate and parse the expressions that are configured by the connector developer for the given paging steps that need to be
     * evaluated.
     */
    private DefaultPagingExpressionEvaluator evaluator;
    
    /**
     * The pagingSteps configured for this processor.
     */
    private List<String> pagingSteps;

    /**
     * The constructor is private so that instances come from the builder, which derives the
     * resolver and modifier from the endpoint's paging type.
     */
    private GenericExpressionPagingProcessor(EndpointConfig endpointConfig,
                                             VariableResolver variableResolver,
                                             VariableModifier variableModifier) {
        super(endpointConfig);
        this.variableResolver = variableResolver;
        this.variableModifier = variableModifier;
        // Expressions read variables through the same resolver that this processor was built with.
        // Values written by one step are therefore visible to later steps in the same pass.
        this.evaluator = new DefaultPagingExpressionEvaluator(variableResolver);
    }

    /**
     * Gets a new {@link GenericExpressionPagingBuilder} to fluently construct a new {@link GenericExpressionPagingProcessor}.
     *
     * @return The new builder to fluently build a paging processor.
     */
    public static GenericExpressionPagingBuilder builder() {
        return new GenericExpressionPagingBuilder();
    }

    /**
     * Gets the paging steps configured for this processor.
     *
     * @return Gets the paging steps configured for this processor.
     */
    public List<String> getPagingSteps() {
        return this.pagingSteps;
    }

    /**
     * Sets the paging steps to the given list of Strings, for use when the processor is not constructed through the
     * {@link GenericExpressionPagingBuilder}.
     *
     * @param pagingSteps The paging steps to configure.
     */
    public void setPagingSteps(List<String> pagingSteps) {
        // The list is held by reference. Changes made to it by the caller afterwards affect later
        // calls to process().
        this.pagingSteps = pagingSteps;
    }

    /**
     * Processes the paging step expressions, evaluating them all and modifying variables in the paging variable map, until paging should terminate.
     */
    @Override
    public void process() {
        LoggingUtil.entering(CLASS, "process", Arrays.asList(pagingSteps));

        // When no steps are configured, paging ends after the current page instead of repeating
        // the same request.
        if (null == pagingSteps || pagingSteps.isEmpty()) {
            LOGGER.debug(() -> "No paging steps configured for endpoint '" + endpointConfig.getEndpointIdentifier()
                                + "' of type '" + endpointConfig.getOperationType() + ".");
            setTerminate(true);
            return;
        }

        for (String stepExpression : pagingSteps) {

            // Skip if we have no expression to evaluate.
            if (null == stepExpression || stepExpression.trim().isEmpty()) {
                continue;
            }

            // Trimming happens before the prefix checks, so leading whitespace does not hide a
            // REMOVE or TERMINATE_IF keyword.
            stepExpression = stepExpression.trim();
            // stepExpression is reassigned above, so the logging lambdas cannot capture it. This
            // effectively final copy exists so they can.
            String stepExprForLogging = stepExpression;

            // Check if we are supposed to terminate due to an expression.
            if (isTerminate()) {
                LOGGER.debug(() -> "Termination triggered! Unable to evaluate paging step: " + stepExprForLogging);
                break;
            }

            // Check if we are simply removing the key and value from memory.
            if (stepExpression.startsWith("REMOVE")) {

                LOGGER.debug(() -> "Attempting to evaluate paging step: " + stepExprForLogging);
                // The keyword must be followed by a space and then the key. The substring keeps
                // that leading space, which splitVariableElements trims away, so "REMOVE
                // $endpoint.queryParams.page" removes the key "endpoint.queryParams.page".
                removeValue(stepExpression.substring(stepExpression.indexOf(' ', 0)));

                // Check if we are supposed to terminate due to an expression.
            } else if (stepExpression.startsWith("TERMINATE_IF")) {

                LOGGER.debug(() -> "Attempting to evaluate paging step: " + stepExprForLogging);
                // Only the text after "TERMINATE_IF " is evaluated. The expression must produce a
                // Boolean, because the cast below throws ClassCastException for any other value
                // type.
                PagingExpressionEvaluator.EvaluationResult result = evaluator.evaluate(stepExpression.substring(stepExpression.indexOf(' ', 0)));
                // A true result stops evaluation of every later step in this pass. Steps that came
                // before it have already been applied, which is why the examples put TERMINATE_IF
                // last.
                setTerminate((Boolean) result.getValue());

                // Just evaluate and update any values and refs necessary.
            } else {
                LOGGER.debug(() -> "Attempting to evaluate paging step: " + stepExprForLogging);
                PagingExpressionEvaluator.EvaluationResult result = evaluator.evaluate(stepExpression);
                updateValues(result);
            }
        }
        LoggingUtil.exiting(CLASS, "process", new Object[]{Arrays.asList(pagingSteps)}, null);
    }

    /**
     * Updates the values of an object in the paging variable map. If the key does not refer to one of the known objects,
     * the value is put into the variable map directly. There are 4 known objects that
     * all other objects are contained under. This is based on the naming convention used by the {@link connector.sdk.webservices.paging.VariableResolver} interface.
     * The known objects that contain all updatable objects are application, endpoint, request, requestHeaders. The first
     * value referenced in the expression should have one of these values, followed with any other values that are nested
     * in that object.
     *
     * @param result The evaluation result object containing the key and value to set.
     */
    private void updateValues(PagingExpressionEvaluator.EvaluationResult result) {
        LoggingUtil.entering(CLASS, "updateValues", result);

        String variableKey = result.getVariableKey();
        if (null == variableKey || variableKey.trim().isEmpty()) {
            LOGGER.debug(() -> "updateValues: Variable key is empty. Unable to evaluate, exiting.");
            return;
        }

        LOGGER.debug("updateValues: Attempting to update values for variable: {0}", () -> variableKey);

        String[] variableElements = splitVariableElements(variableKey);
        LOGGER.debug("updateValues: Split of variables key elements: {0}", () -> Arrays.asList(variableElements));

        // The first path element picks the target object. For "$endpoint.queryParams.page" the
        // elements are ["endpoint", "queryParams", "page"], so this dispatches to updateEndpoint
        // with the whole array.
        switch (variableElements[0]) {
            case "application":
                variableModifier.updateApplication(variableElements, result.getValue());
                break;
            case "endpoint":
                variableModifier.updateEndpoint(variableElements, result.getValue());
                break;
            case "request":
                variableModifier.updateRequestBody(variableElements, result.getValue());
                break;
            case "requestHeaders":
                // Header values are passed as strings. A null value stays null rather than
                // becoming the text "null".
                variableModifier.updateRequestHeaders(variableElements, Objects.toString(result.getValue(), null));
                break;
            default:
                // A key whose root is not one of the four known objects is stored flat in the
                // variable map under its name with every '$' removed. For example, "$lastId" is
                // stored under "lastId".
                getVariableMap().put(variableKey.trim().replace("$", ""), result.getValue());
                break;
        }
        LoggingUtil.exiting(CLASS, "updateValues", new Object[]{result}, null);
    }

    /**
     * Removes a value from the paging variable map. There are 4 known objects that all other objects are contained under. This is based on the naming convention
     * used by the {@link connector.sdk.webservices.paging.VariableResolver} interface. The known objects that contain all updatable objects are application,
     * endpoint, request, requestHeaders. The first value referenced in the expression should have one of these values, followed with any other values that are
     * nested in that object.
     *
     * @param variableKey The variable key used to fetch the object to modify.
     */
    private void removeValue(String variableKey) {
        LoggingUtil.entering(CLASS, "removeValue", variableKey);

        if (null == variableKey || variableKey.trim().isEmpty()) {
            LOGGER.debug(() -> "removeValue: Variable key is empty. Unable to evaluate, exiting.");
            return;
        }

        LOGGER.debug("removeValue: Attempting to remove value for variable: {0}", () -> variableKey);

        String[] variableElements = splitVariableElements(variableKey);
        LOGGER.debug("removeValue: Split of variables key elements: {0}", () -> Arrays.asList(variableElements));

        // The dispatch here matches updateValues, so a key written by an assignment step can be
        // removed with the same path.
        switch (variableElements[0]) {

            case "application":
                variableModifier.removeFromApplication(variableElements);
                break;

            case "endpoint":
                variableModifier.removeFromEndpoint(variableElements);
                break;

            case "request":
                variableModifier.removeFromRequestBody(variableElements);
                break;

            case "requestHeaders":
                variableModifier.removeFromRequestHeaders(variableElements);
                break;

            default:
                // This uses the same '$'-stripped name as updateValues, so REMOVE deletes exactly
                // the entry an assignment step created.
                getVariableMap().remove(variableKey.trim().replace("$", ""));
                break;
        }
        LoggingUtil.exiting(CLASS, "removeValue", new Object[]{variableKey}, null);
    }

    /**
     * Splits the constructed variableKey into elements on {@code .} in order to map the elements to the proper expected object it's pulling from or setting to.
     * The variable key expression needs to be formatted as documented in {@link DefaultPagingExpressionEvaluator}.
     *
     * @param variableKey The variable key to split.
     * @return The split variable key.
     */
    private static String[] splitVariableElements(String variableKey) {
        // Every '$' is removed, not only the leading one, before splitting on literal dots. For
        // example, " $request.paging.token" becomes ["request", "paging", "token"].
        return variableKey.trim().replace("$", "").split("\\.");
    }

    /**
     * A Builder class for the {@link GenericExpressionPagingProcessor}. This builder will allow for connector developers to construct a new paging processor
     * fluently and easily provides information as necessary.
     */
    public static class GenericExpressionPagingBuilder extends BasePagingProcessor.PagingProcessorBuilder {

        private List<String> pagingSteps;

        private GenericExpressionPagingBuilder() {
        }

        /**
         * The paging steps to build the paging processor.
         *
         * @param pagingSteps A List of String expressions that can be evaluated per page of results.
         * Currently supplying a paging step of:
         * "REMOVE $endpoint.requestBody.nextPageToken"
         * means to remove the object referenced in the key which is the endpoint's requestBody.nextPageToken value.
         *
         * The key is also used to map the first value to the new value supplied, such as "$endpoint.queryParams.page": "$endpoint.queryParams.page + 1" allows for
         * paging to progress. In general, if you're prefixing with REMOVE, just include the path you're referencing and remove the value in the variable map.
         * Otherwise, you should generally use a mutation such as $response.body.employees[0].empId to get a value from the response or $application.pageSize
         * variable to set some value. The elements in the list should be formatted as documented in {@link DefaultPagingExpressionEvaluator}
         *
         * @return The builder instance to fluently construct the object.
         */
        public GenericExpressionPagingBuilder pagingSteps(List<String> pagingSteps) {
            this.pagingSteps = pagingSteps;
            return this;
        }

        /**
         * Builds the new {@link GenericExpressionPagingProcessor} instance.
         *
         * @return The new paging processor.
         */
        @Override
        public GenericExpressionPagingProcessor build() {
            // Check endpoint config.
            Objects.requireNonNull(endpointConfig, "Endpoint config cannot be null.");
            // The paging type is read from the request headers. The resolver and modifier are both
            // obtained for this same type so that they agree on where variables live.
            PagingConstants.PaginatorType type = SdkUtils.getPagingType(endpointConfig.getRequestConfig().getHeaders());
            VariableResolver variableResolver = PagingFactory.getVariableResolver(type, this.endpointConfig);
            VariableModifier variableModifier = PagingFactory.getVariableModifier(type, this.endpointConfig);
            GenericExpressionPagingProcessor pagingProcessor = new GenericExpressionPagingProcessor(this.endpointConfig, variableResolver, variableModifier);
            pagingProcessor.setPageInitialOffset(this.pageInitialOffset);
            pagingProcessor.setPageSize(this.pageSize);
            // The list is stored as given, without a copy. A null list here makes process()
            // terminate immediately.
            pagingProcessor.setPagingSteps(this.pagingSteps);
            return pagingProcessor;
        }
    }
}
