/*
 * Parses a number expression by recursive descent into exact fractions held as BigInteger pairs
 * {numerator, denominator}: sum handles + and -, product handles * and /, and factor handles unary
 * signs, brackets and decimal literals. The three share the cursor pos, and a null from any of
 * them rejects the text. Intermediate fractions stay unreduced; parse reduces once, moves the sign
 * and checks that every character was read. Whitespace matches nothing, so it always rejects.
 */
package calc.util;

import java.math.BigInteger;

/**
 * Exact rational value of a number text: decimals, fractions, signs, + - * / and brackets.
 */
public final class Fraction {

	private final String text;
	private int pos = 0;

	private Fraction(String text) {

		this.text = text;
	}

	/**
	 * Returns {numerator, denominator}, reduced, with the sign on the numerator and the
	 * denominator positive. Text that is no number, or whose value lies outside long, gives a
	 * denominator of 0.
	 */
	public static long[] parse(String text) {

		long[] invalid = { 0, 0 };
		if (text == null) {
			return invalid;
		}
		Fraction parser = new Fraction(text);
		BigInteger[] value = parser.sum();
		// Leftover text such as the ')' in "1)" or the second point in "1.2.3" ends the descent
		// early, so an unread remainder rejects the whole text.
		if (value == null || parser.pos != text.length()) {
			return invalid;
		}
		// The denominator is never zero here, since literals give powers of ten and division by
		// zero returns null. Dividing by a negated gcd flips both signs: "3/-4" arrives as {3, -4}
		// and leaves as {-3, 4}, and "0/5" arrives as {0, 5} and leaves as {0, 1}.
		BigInteger gcd = value[0].gcd(value[1]);
		if (value[1].signum() < 0) {
			gcd = gcd.negate();
		}
		BigInteger numerator = value[0].divide(gcd);
		BigInteger denominator = value[1].divide(gcd);
		// bitLength ignores the sign, so -2^63 (63 bits) still fits while 2^63 (64 bits) is
		// rejected.
		if (numerator.bitLength() > 63 || denominator.bitLength() > 63) {
			return invalid;
		}
		return new long[] { numerator.longValue(), denominator.longValue() };
	}

	private char peek() {

		// The 0 char returned at the end matches no operator, digit, point or bracket, which ends
		// every loop.
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private BigInteger[] sum() {

		BigInteger[] left = product();
		while (left != null && (peek() == '+' || peek() == '-')) {
			char op = text.charAt(pos++);
			BigInteger[] right = product();
			if (right == null) {
				return null;
			}
			// a/b ± c/d = (a·d ± c·b)/(b·d); for "1-4/2" this gives (1·2 - 4·1)/(1·2) = -2/2,
			// reduced later to -1/1.
			BigInteger cross = right[0].multiply(left[1]);
			left = new BigInteger[] { left[0].multiply(right[1]).add(op == '+' ? cross : cross.negate()),
					left[1].multiply(right[1]) };
		}
		return left;
	}

	private BigInteger[] product() {

		BigInteger[] left = factor();
		while (left != null && (peek() == '*' || peek() == '/')) {
			char op = text.charAt(pos++);
			BigInteger[] right = factor();
			// Rejecting a zero divisor here keeps every denominator nonzero.
			if (right == null || (op == '/' && right[0].signum() == 0)) {
				return null;
			}
			left = op == '*' ? new BigInteger[] { left[0].multiply(right[0]), left[1].multiply(right[1]) }
					: new BigInteger[] { left[0].multiply(right[1]), left[1].multiply(right[0]) };
		}
		return left;
	}

	private BigInteger[] factor() {

		char c = peek();
		if (c == '+' || c == '-') {
			pos++;
			BigInteger[] value = factor();
			// Unary signs recurse, so "--3" is 3; a plus returns the value unchanged.
			return value == null || c == '+' ? value : new BigInteger[] { value[0].negate(), value[1] };
		}
		if (c == '(') {
			pos++;
			BigInteger[] value = sum();
			if (value == null || peek() != ')') {
				return null;
			}
			pos++;
			return value;
		}
		// Digits may stand before the point, after it or both: ".5" gives the digits "5" with one
		// decimal, so 5/10, while "." alone gives no digits and null.
		String digits = digits();
		int decimals = 0;
		if (peek() == '.') {
			pos++;
			String fraction = digits();
			decimals = fraction.length();
			digits += fraction;
		}
		if (digits.length() == 0) {
			return null;
		}
		return new BigInteger[] { new BigInteger(digits), BigInteger.TEN.pow(decimals) };
	}

	private String digits() {

		int start = pos;
		while (peek() >= '0' && peek() <= '9') {
			pos++;
		}
		return text.substring(start, pos);
	}
}
