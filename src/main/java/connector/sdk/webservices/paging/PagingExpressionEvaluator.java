package connector.sdk.webservices.paging;

/**
 * Base class for processing incoming expressions and returning results on evaluation
 */
public abstract class PagingExpressionEvaluator {

	/**
	 * Result of evaluating an expression: the key of the assigned variable (null
	 * when the expression has no assignment) and the evaluated value.
	 */
	public class EvaluationResult {
		private String variableKey;
		private Object value;

		/**
		 * Being an inner class, a result can only be created through an evaluator instance and
		 * keeps a reference to it.
		 */
		public EvaluationResult(String variableKey, Object value) {
			super();
			this.variableKey = variableKey;
			this.value = value;
		}

		public String getVariableKey() {
			return variableKey;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "EvaluationResult [variableKey=" + variableKey + ", value=" + value + "]";
		}
	}

	/**
	 * implementations should override this method to check on operator precedence
	 */
	protected abstract boolean hasPrecedence(String operator1, String operator2);

	/**
	 * The right-hand operand comes first: operand2 is the right side and operand1 the left,
	 * matching the order values are popped.
	 */
	protected abstract Object applyOperator(String operator, Object operand2, Object operand1);

	/**
	 * Evaluates the given expression.
	 */
	public abstract EvaluationResult evaluate(String expression);
}
