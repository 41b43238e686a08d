/*
 * Pins the parse results: reduced fractions with the sign on the numerator, precedence with
 * brackets, and denominator 0 for anything malformed or beyond long.
 */
package calc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FractionTest {

	@Test
	public void valuesAreExactReducedAndSigned() {
		assertArrayEquals(new long[] { 3, 2 }, Fraction.parse("1.5"));
		assertArrayEquals(new long[] { 1, 2 }, Fraction.parse(".5"));
		assertArrayEquals(new long[] { 3, 4 }, Fraction.parse("6/8"));
		assertArrayEquals(new long[] { -3, 4 }, Fraction.parse("-(3/4)"));
		// A negative divisor moves the sign to the numerator.
		assertArrayEquals(new long[] { -3, 4 }, Fraction.parse("3/-4"));
		// Zero reduces to 0/1.
		assertArrayEquals(new long[] { 0, 1 }, Fraction.parse("0/5"));
	}

	@Test
	public void operatorsAndBracketsFollowPrecedence() {
		assertArrayEquals(new long[] { 46, 1 }, Fraction.parse("(12+34)"));
		assertArrayEquals(new long[] { 24, 1 }, Fraction.parse("2*12"));
		assertArrayEquals(new long[] { 7, 1 }, Fraction.parse("1+2*3"));
		assertArrayEquals(new long[] { 1, 3 }, Fraction.parse("1/(2+1)"));
		assertArrayEquals(new long[] { -1, 1 }, Fraction.parse("1-4/2"));
	}

	@Test
	public void textThatIsNoNumberHasDenominatorZero() {
		// The last two entries exceed long by one, once in the numerator and once in the
		// denominator.
		for (String text : new String[] { "1.2.3", "-", "1/0", "(1", "1)", "", ".", "1+", "a",
				"9223372036854775808", "1/9223372036854775808" }) {
			assertEquals(text, 0, Fraction.parse(text)[1]);
		}
		// Long.MAX_VALUE, one below the rejected value, still parses.
		assertEquals(Long.MAX_VALUE, Fraction.parse("9223372036854775807")[0]);
	}
}
