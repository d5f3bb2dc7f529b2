/*
 * Evaluates an arithmetic formula string to a decimal string by recursive descent over shared
 * state. parse resets the text and the cursor pos; parseExpression handles + and -, parseTerm
 * handles * and /, and parseFactor handles signs, brackets and numbers, which parseNumber reads.
 * Each level advances pos and returns a BigDecimal, and any parse or arithmetic error ends as an
 * empty string.
 */
package org.ofbiz.humanres.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 计算薪酬公式：项目名已被替换成数值的四则运算字符串，如 "(5000.00)+200*0.01-(-5.00)"。
 * 支持 + - * /、括号、小数和正负号。
 */
public class CalculateString {

	/**
	 * The text and read position of the current call, reset by parse; an instance holds one parse
	 * at a time.
	 */
	private String expression;
	private int pos;

	/**
	 * 计算公式的值
	 * @param expression 公式
	 * @return 结果的数字字符串；公式为空或不能计算（含未替换的项目名、除数为0等）时返回空字符串
	 */
	public String parse(String expression) {
		if (expression == null) {
			return "";
		}
		this.expression = expression;
		this.pos = 0;
		// Divide by zero (ArithmeticException) and malformed numbers (NumberFormatException) are
		// RuntimeExceptions, so they also return "".
		try {
			BigDecimal value = parseExpression();
			skipSpaces();
			// Text left over after a complete expression makes the whole formula invalid, e.g. "5
			// abc" stops at 'a' and yields "".
			if (pos != expression.length()) {
				return "";
			}
			// Example: "(5000.00)+200*0.01-(-5.00)" gives 5007.00, which stripTrailingZeros turns
			// into 5.007E+3 and toPlainString prints as "5007".
			return value.stripTrailingZeros().toPlainString();
		} catch (RuntimeException e) {
			return "";
		}
	}

	// 表达式：项 {(+|-) 项}
	private BigDecimal parseExpression() {
		BigDecimal value = parseTerm();
		// The loop makes subtraction left-associative: "10-2-3" is (10-2)-3 = 5.
		while (true) {
			skipSpaces();
			if (peek('+')) {
				pos++;
				value = value.add(parseTerm());
			} else if (peek('-')) {
				pos++;
				value = value.subtract(parseTerm());
			} else {
				return value;
			}
		}
	}

	// 项：因子 {(*|/) 因子}
	private BigDecimal parseTerm() {
		BigDecimal value = parseFactor();
		while (true) {
			skipSpaces();
			if (peek('*')) {
				pos++;
				value = value.multiply(parseFactor());
			} else if (peek('/')) {
				pos++;
				// DECIMAL128 rounds to 34 significant digits, so 1/3 ends after 34 threes instead
				// of throwing for a non-terminating quotient.
				value = value.divide(parseFactor(), MathContext.DECIMAL128);
			} else {
				return value;
			}
		}
	}

	// 因子：(+|-) 因子 | (表达式) | 数字
	private BigDecimal parseFactor() {
		skipSpaces();
		if (peek('+')) {
			pos++;
			// Signs recurse, so "--5" is 5 and "-(2+3)" is -5.
			return parseFactor();
		}
		if (peek('-')) {
			pos++;
			return parseFactor().negate();
		}
		if (peek('(')) {
			pos++;
			BigDecimal value = parseExpression();
			skipSpaces();
			if (!peek(')')) {
				throw new IllegalArgumentException("缺少右括号: " + expression);
			}
			pos++;
			return value;
		}
		return parseNumber();
	}

	// 数字：整数或小数，可带 BigDecimal.toString() 给出的指数部分，如 1E-7
	private BigDecimal parseNumber() {
		int start = pos;
		// Digits and dots are taken without checking their order, so "1.2.3" reaches the
		// BigDecimal constructor and fails there.
		while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
			pos++;
		}
		// The exponent is consumed only after a mantissa and only when a digit follows the
		// optional sign; "2E" leaves pos on the E, which parse then rejects as trailing text.
		if (pos < expression.length() && (expression.charAt(pos) == 'E' || expression.charAt(pos) == 'e') && pos > start) {
			int exponent = pos + 1;
			if (exponent < expression.length() && (expression.charAt(exponent) == '+' || expression.charAt(exponent) == '-')) {
				exponent++;
			}
			if (exponent < expression.length() && Character.isDigit(expression.charAt(exponent))) {
				pos = exponent;
				while (pos < expression.length() && Character.isDigit(expression.charAt(pos))) {
					pos++;
				}
			}
		}
		// Empty input, a bare operator or a letter ends up here, so parse("") returns "".
		if (pos == start) {
			throw new IllegalArgumentException("不是数字: " + expression.substring(start));
		}
		return new BigDecimal(expression.substring(start, pos));
	}

	private boolean peek(char c) {
		return pos < expression.length() && expression.charAt(pos) == c;
	}

	private void skipSpaces() {
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
			pos++;
		}
	}
}
