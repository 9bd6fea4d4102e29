/*
 * Evaluates one-line paging expressions in a single two-stack pass: operands go on one stack and
 * operators on another, and a waiting operator is applied as soon as an equal or weaker one
 * arrives. Operands are $-delimited variables, integer literals, or plain and quoted words.
 * applyOperator hands string operands to the VariableResolver before doing integer arithmetic,
 * comparison, logical or equality work. An assignment with = is held until the end, so the result
 * pairs the left-hand name with the resolved right-hand value, or has a null key when there is no
 * assignment.
 */
package connector.sdk.webservices.paging;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Evaluates a given expression with default operators in Web Services Config
 *
 * @see PagingExpressionEvaluator
 */
public class DefaultPagingExpressionEvaluator extends PagingExpressionEvaluator {

	private static final char OPERATOR_EQUAL = '=';
	private static final char OPERATOR_PLUS = '+';
	private static final char OPERATOR_MINUS = '-';
	private static final char OPERATOR_MULTIPLY = '*';
	private static final char OPERATOR_DIVIDE = '/';
	private static final char OPERATOR_BRACKET_OPEN = '(';
	private static final char OPERATOR_BRACKET_CLOSE = ')';
	private static final char OPERATOR_AND = '&';
	private static final char OPERATOR_OR = '|';
	private static final char BLANK = ' ';
	/**
	 * Supplies values for operand strings, both while operators are applied and for the final
	 * result.
	 */
	private VariableResolver variableResolver;

	/**
	 * Binding strength of each operator: a higher level is applied first. = has the lowest level,
	 * so everything to its right is reduced before it.
	 */
	enum OperatorPrecedence {
		ASSIGNMENT("=", 1),
		LOGICAL_OR("||", 3),
		LOGICAL_AND("&&", 4),
		EQUALS("==", 8),
		NOT_EQUALS("!=", 8),
		GREATER_THAN(">", 9),
		GREATER_THAN_EQUAL(">=", 9),
		LESS_THAN("<", 9),
		LESS_THAN_EQUAL("<=", 9),
		PLUS("+", 11),
		MINUS("-", 11),
		MULTIPLY("*", 12),
		DIVIDE("/", 12),
		BRACKET_OPEN("(", 16),
		BRACKET_CLOSE("(", 16);

		String operatorString;
		int precedenceLevel;

		/** Maps each operator to its precedence level */
		private static final Map<String, Integer> operatorToPrecedenceLevelMappings = new HashMap<>();

		static {
			// Built once when the enum loads, so each lookup by operator text is a single map get.
			for (OperatorPrecedence oprPrecedence : OperatorPrecedence.values()) {
				operatorToPrecedenceLevelMappings.put(oprPrecedence.operatorString, oprPrecedence.precedenceLevel);
			}
		}

		private OperatorPrecedence(String operatorString, int precedenceLevel) {
			this.operatorString = operatorString;
			this.precedenceLevel = precedenceLevel;
		}

		public static int getPrecedence(String operatorString) {
			return operatorToPrecedenceLevelMappings.get(operatorString);
		}
	}

	public DefaultPagingExpressionEvaluator(VariableResolver variableResolver) {
		super();
		this.variableResolver = variableResolver;
	}

	public VariableResolver getVariableResolver() {
		return variableResolver;
	}

	/**
	 * Evaluates an expression
	 *
	 * @param expression expression to be evaluated
	 * @return EvaluationResult
	 */
	public EvaluationResult evaluate(String expression) {
		char[] tokens = expression.toCharArray();

		// Variables stack
		Stack<Object> variables = new Stack<Object>();

		// Operators stack
		Stack<String> operators = new Stack<String>();
		for (int i = 0; i < tokens.length; i++) {
			// Ignore space
			if (tokens[i] == BLANK)
				continue;

			// If token is variable, append until next $ s
			if (tokens[i] == '$') {
				// Keeps the leading $ and, when present, the closing $, so the pushed name looks
				// like $offset$. The for loop's increment then steps past the closing $. Without a
				// closing $, the name runs to the end of the expression.
				StringBuilder sbuf = new StringBuilder();
				sbuf.append(tokens[i++]);

				while (i < tokens.length && tokens[i] != '$')
					sbuf.append(tokens[i++]);

				if (i < tokens.length && tokens[i] == '$')
					sbuf.append(tokens[i]);

				variables.push(sbuf.toString());
			} else if (tokens[i] >= '0' && tokens[i] <= '9') // Index Numeric
			{
				// Collects consecutive digits into one Integer. i ends one past the last digit, so
				// it is stepped back and the for loop's increment lands on the next token. For 50)
				// the pushed value is 50, and ) is read next.
				StringBuilder sbuf = new StringBuilder();

				// there may be more than one digits in number
				while (i < tokens.length && tokens[i] >= '0' && tokens[i] <= '9')
					sbuf.append(tokens[i++]);
				// decrement by one
				--i;
				variables.push(Integer.parseInt(sbuf.toString()));
			} // Current token is an opening brace, push it to 'operators'
			else if (OPERATOR_BRACKET_OPEN == tokens[i]) {
				operators.push(String.valueOf(tokens[i]));
			} // Closing brace encountered, solve entire brace
			else if (OPERATOR_BRACKET_CLOSE == tokens[i]) {
				// Reduces everything back to the nearest ( and then discards it. In (2 + 3) * 4
				// the bracket yields 5 before * is seen.
				while (!PagingConstants.OPERATOR_BRACKET_OPEN.equals(operators.peek()))
					variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));

				operators.pop();
			} // Current token is an operator.
			else if (tokens[i] == OPERATOR_PLUS || tokens[i] == OPERATOR_MINUS || tokens[i] == OPERATOR_MULTIPLY
					|| tokens[i] == OPERATOR_DIVIDE) {
				// While top of 'operators' has same or greater precedence to current token,
				// which is an operator. Apply operator on top of 'operators' to top two
				// elements in values stack
				while (!operators.empty() && hasPrecedence(String.valueOf(tokens[i]), operators.peek()))
					variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));

				// Push current token to 'operators'.
				operators.push(String.valueOf(tokens[i]));
			} else if (PagingConstants.OPERATOR_GREATER_THAN.equals(String.valueOf(tokens[i]))
					|| PagingConstants.OPERATOR_LESS_THAN.equals(String.valueOf(tokens[i]))
					|| PagingConstants.OPERATOR_ASSIGNMENT.equals(String.valueOf(tokens[i]))
					|| PagingConstants.OPERATOR_NOT.equals(String.valueOf(tokens[i]))) {
				// check for the two-character operators >=, <=, ==, !=
				StringBuilder conditionBuffer = new StringBuilder();
				conditionBuffer.append(tokens[i]);
				// A following = turns >, <, = or ! into >=, <=, == or !=. i is then advanced so
				// that = is not read again.
				char nextChar = tokens[i + 1];
				if (nextChar != BLANK && nextChar == OPERATOR_EQUAL) {
					// only if next character is equal, then check for more than two char operators
					conditionBuffer.append(nextChar);
					i++;
				}
				// A lone = never forces reductions and stays on the stack for the final loop, so
				// the whole right-hand side is evaluated first.
				while (!PagingConstants.OPERATOR_ASSIGNMENT.equals(conditionBuffer.toString()) && !operators.empty()
						&& hasPrecedence(conditionBuffer.toString(), operators.peek()))
					variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));
				operators.push(conditionBuffer.toString());
			} else if (OPERATOR_AND == tokens[i] || OPERATOR_OR == tokens[i]) {
				StringBuilder conditionBuffer = new StringBuilder();
				// i now points at the second character. For && and || that character is appended,
				// and the for loop's increment moves past it.
				conditionBuffer.append(tokens[i++]);
				char nextChar = tokens[i];
				if (nextChar != BLANK) {
					if (tokens[i - 1] == OPERATOR_AND && nextChar == OPERATOR_AND) {
						conditionBuffer.append(nextChar);
					} else if (tokens[i - 1] == OPERATOR_OR && nextChar == OPERATOR_OR) {
						conditionBuffer.append(nextChar);
					}
				}
				while (!operators.empty() && hasPrecedence(conditionBuffer.toString(), operators.peek()))
					variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));
				operators.push(conditionBuffer.toString());
			} else // Any string
			{
				// Reads a word up to the next blank. Text inside double quotes may contain blanks
				// and ends at the closing quote, which the for loop's increment skips. Unquoted
				// words are not split at operator characters, so they need blanks around
				// operators.
				StringBuilder sbuf = new StringBuilder();
				boolean quotedText = false;
				while (i < tokens.length && (quotedText || tokens[i] != BLANK)) {
					if (tokens[i] == '"') {
						if (!quotedText) {
							i++;
							quotedText = true;
							continue;
						} else {
							break;
						}
					} else if (!quotedText && tokens[i] == OPERATOR_BRACKET_CLOSE) {
						// Stepping back lets the for loop reread ), so a word such as abc) still
						// closes its bracket.
						i--;
						break;
					}
					sbuf.append(tokens[i++]);
				}
				variables.push(sbuf.toString());
			}
		}

		/*
		 * Entire expression has been parsed at this point, apply remaining Operators to
		 * remaining variables
		 */
		EvaluationResult result = null;
		// Leftover operators are applied top first, and each first pop is the right-hand operand.
		while (!operators.empty()) {
			Object operand2 = variables.pop();
			Object operand1 = variables.pop();
			// The assignment target is kept as raw text while its value goes through the resolver.
			// For $offset$ = $offset$ + 50, the + is applied first, and then = yields key $offset$
			// with the resolved sum.
			if (!PagingConstants.OPERATOR_ASSIGNMENT.equals(operators.peek())) {
				variables.push(applyOperator(operators.pop(), operand2, operand1));
			} else {
				operators.pop();
				result = new EvaluationResult(operand1.toString(), variableResolver.resolve(operand2));
			}
		}

		// Without an assignment, the single value left on the stack is resolved and returned with
		// a null key.
		return null == result ? new EvaluationResult(null, variableResolver.resolve(variables.pop())) : result;
	}

	/**
	 * Returns true if operator2 has >= precedence than operator1, false
	 * otherwise.
	 *
	 * @param operator1 Operator 1
	 * @param operator2 Operator 2
	 * @return boolean
	 */
	protected boolean hasPrecedence(String operator1, String operator2) {
		// An open bracket on the stack blocks reduction, so operators inside brackets wait until
		// their ) arrives.
		if (PagingConstants.OPERATOR_BRACKET_OPEN.equals(operator2)
				|| PagingConstants.OPERATOR_BRACKET_CLOSE.equals(operator2)) {
			return false;
		}
		// Equal levels return true, which makes same-level operators apply left to right. In 10 -
		// 3 - 2, the second - first reduces 10 - 3 to 7, giving 5 rather than 9.
		return OperatorPrecedence.getPrecedence(operator2) >= OperatorPrecedence.getPrecedence(operator1);
	}

	/**
	 * Applies operator on to the operands
	 *
	 * @param operator Operator
	 * @param operand2 Operand 2
	 * @param operand1 Operand 1
	 * @return Object
	 */
	public Object applyOperator(String operator, Object operand2, Object operand1) {
		// check if both operands are null
		if (null == operand1 && null == operand2) {
			// all comparisons return true
			if (PagingConstants.OPERATOR_GREATER_THAN.equals(operator)
					|| PagingConstants.OPERATOR_GREATER_THAN_EQUAL.equals(operator)
					|| PagingConstants.OPERATOR_LESS_THAN.equals(operator)
					|| PagingConstants.OPERATOR_LESS_THAN_EQUAL.equals(operator)
					// comparison for boolean
					|| PagingConstants.OPERATOR_LOGICAL_AND.equals(operator)
					|| PagingConstants.OPERATOR_LOGICAL_OR.equals(operator)
					// equals ==
					|| PagingConstants.OPERATOR_EQUALS.equals(operator)
					|| PagingConstants.OPERATOR_NOT_EQUALS.equals(operator)) {
				return Boolean.TRUE;
			}
		}

		// Resolve operand if its is string type
		Object resolvedOperand1 = operand1;
		Object resolvedOperand2 = operand2;

		// Strings that are blank, or spell NULL in any case, become null. Any other string is
		// replaced by the resolver's value, so $offset$ and plain words are both resolved here.
		if (null != operand1 && operand1 instanceof String) {
			String opr1String = operand1.toString().trim();
			if (opr1String.isEmpty() || opr1String.equalsIgnoreCase("NULL")) {
				resolvedOperand1 = null;
			} else {
				resolvedOperand1 = variableResolver.resolve(opr1String);
			}
		}

		if (null != operand2 && operand2 instanceof String) {
			String opr2String = operand2.toString().trim();
			if (opr2String.isEmpty() || opr2String.equalsIgnoreCase("NULL")) {
				resolvedOperand2 = null;
			} else {
				resolvedOperand2 = variableResolver.resolve(opr2String);
			}
		}

		// A null beside an Integer becomes 0, so null > 5 compares 0 > 5 and returns false, and
		// null + 5 gives 5.
		if (null == resolvedOperand1) {
			resolvedOperand1 = resolvedOperand2 instanceof Integer ? Integer.valueOf(0) : null;
		}
		if (null == resolvedOperand2) {
			resolvedOperand2 = resolvedOperand1 instanceof Integer ? Integer.valueOf(0) : null;
		}

		// if exactly one of the resolved operands is null, all comparisons return false
		if (null == resolvedOperand1 && null != resolvedOperand2 || null != resolvedOperand1 && null == resolvedOperand2) {
			if (PagingConstants.OPERATOR_GREATER_THAN.equals(operator)
					|| PagingConstants.OPERATOR_GREATER_THAN_EQUAL.equals(operator)
					|| PagingConstants.OPERATOR_LESS_THAN.equals(operator)
					|| PagingConstants.OPERATOR_LESS_THAN_EQUAL.equals(operator)
					// comparisons for boolean AND, OR
					|| PagingConstants.OPERATOR_LOGICAL_AND.equals(operator)
					|| PagingConstants.OPERATOR_LOGICAL_OR.equals(operator)
					// equals ==
					|| PagingConstants.OPERATOR_EQUALS.equals(operator)
					|| PagingConstants.OPERATOR_NOT_EQUALS.equals(operator)) {
				return Boolean.FALSE;
			}
		}

		// Only arithmetic and ordering operators try to parse string values as integers, and a
		// failed parse leaves the string unchanged. ==, !=, && and || skip this step, so the
		// Integer 5 and the string "5" compare unequal.
		if (PagingConstants.NUMERIC_OP_LIST.contains(operator)) {
			if (resolvedOperand1 instanceof String) {
				try {
					resolvedOperand1 = Integer.parseInt((String) resolvedOperand1);
				} catch (NumberFormatException e) {
				}
			}
			if (resolvedOperand2 instanceof String) {
				try {
					resolvedOperand2 = Integer.parseInt((String) resolvedOperand2);
				} catch (NumberFormatException e) {
				}
			}
		}

		switch (operator) {
		case PagingConstants.OPERATOR_PLUS:
			// If either operand is a String, + concatenates in left-to-right order instead, so a
			// left value page and a right value 2 give page2.
			return !(resolvedOperand2 instanceof String) && !(resolvedOperand1 instanceof String)
					? Integer.valueOf((Integer) resolvedOperand1 + (Integer) resolvedOperand2)
					: resolvedOperand1 + "" + resolvedOperand2;
		case PagingConstants.OPERATOR_MINUS:
			return (Integer) resolvedOperand1 - (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_MULTIPLY:
			return (Integer) resolvedOperand1 * (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_DIVIDE:
			if ((Integer) resolvedOperand2 == 0) {
				throw new UnsupportedOperationException("Cannot divide by zero");
			}
			// Integer division truncates toward zero, so 7 / 2 gives 3.
			return (Integer) resolvedOperand1 / (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_GREATER_THAN:
			return (Integer) resolvedOperand1 > (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_GREATER_THAN_EQUAL:
			return (Integer) resolvedOperand1 >= (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_LESS_THAN:
			return (Integer) resolvedOperand1 < (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_LESS_THAN_EQUAL:
			return (Integer) resolvedOperand1 <= (Integer) resolvedOperand2;
		case PagingConstants.OPERATOR_LOGICAL_AND:
			return convertOperandToBoolean(resolvedOperand1) && convertOperandToBoolean(resolvedOperand2);
		case PagingConstants.OPERATOR_LOGICAL_OR:
			return convertOperandToBoolean(resolvedOperand1) || convertOperandToBoolean(resolvedOperand2);
		case PagingConstants.OPERATOR_EQUALS:
			return compareForEquals(resolvedOperand1, resolvedOperand2);
		case PagingConstants.OPERATOR_NOT_EQUALS:
			return !compareForEquals(resolvedOperand1, resolvedOperand2);
		default:
			return null;
		}
	}

	/**
	 * Boolean values pass through unchanged. Any other value is read as a String, and only true in
	 * any letter case counts as true.
	 */
	private static Boolean convertOperandToBoolean(Object resolvedOperand) {
		return resolvedOperand instanceof Boolean ? (Boolean) resolvedOperand
				: Boolean.valueOf((String) resolvedOperand);
	}

	/**
	 * Trimmed text true or false, in any letter case, becomes a Boolean, so a comparison result
	 * compared with TRUE can match. Other values use equals, and a lone null is treated as empty
	 * text.
	 */
	private Boolean compareForEquals(Object resolvedOperand1, Object resolvedOperand2) {
		if (null == resolvedOperand1 && null == resolvedOperand2) {
			return true;
		}
		if (null == resolvedOperand1) {
			resolvedOperand1 = "";
		}
		if (null == resolvedOperand2) {
			resolvedOperand2 = "";
		}
		if (resolvedOperand1 instanceof String) {
			// "true"/"false" strings are compared as Boolean values
			resolvedOperand1 = resolvedOperand1.toString().trim();
			resolvedOperand1 = !"TRUE".equalsIgnoreCase((String) resolvedOperand1)
					&& !"FALSE".equalsIgnoreCase((String) resolvedOperand1) ? resolvedOperand1
							: Boolean.valueOf(Boolean.parseBoolean(resolvedOperand1.toString()));
		}
		if (resolvedOperand2 instanceof String) {
			resolvedOperand2 = resolvedOperand2.toString().trim();
			resolvedOperand2 = !"TRUE".equalsIgnoreCase((String) resolvedOperand2)
					&& !"FALSE".equalsIgnoreCase((String) resolvedOperand2) ? resolvedOperand2
							: Boolean.valueOf(Boolean.parseBoolean(resolvedOperand2.toString()));
		}
		return resolvedOperand1.equals(resolvedOperand2);
	}
}
