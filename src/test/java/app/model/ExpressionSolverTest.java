/*
 * Checks how app.model.ExpressionSolver turns the operand and target texts into one of its modes:
 * the messages for rejected input, the integer array of mode 0, and the exact arrays of modes 1
 * and 2 with their order and flags.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpressionSolverTest {

	private static ExpressionSolver solve(String operands, String target, boolean keepOrder) {
		// The options follow the activity's box order: division and brackets on, concatenation
		// off, and the fixed-order flag last.
		return new ExpressionSolver(operands, target, new boolean[] { true, true, false, keepOrder }).solve();
	}

	@Test
	public void harmlessMistakesGiveMessages() {
		// Each case fails with its own message: an empty target, a single operand, and text
		// holding no digits at all.
		ExpressionSolver s = solve("1 2 3 4", "", false);
		assertFalse(s.valid);
		assertEquals("请输入目标数", s.errorMessage);
		s = solve("7", "24", false);
		assertFalse(s.valid);
		assertEquals("请输入至少两个运算数", s.errorMessage);
		s = solve("- (", "24", false);
		assertFalse(s.valid);
		assertEquals("请输入运算数", s.errorMessage);
	}

	@Test
	public void aTrailingSignBracketOrPointWithoutDigitsIsDropped() {
		// In each input the last token has no digits, yet the three whole numbers survive in mode
		// 0.
		for (String operands : new String[] { "1 2 3 -", "1 2 3 (", "1 2 3 ." }) {
			ExpressionSolver s = solve(operands, "24", false);
			assertTrue(s.valid);
			assertEquals(0, s.mode);
			assertArrayEquals(new int[] { 1, 2, 3 }, s.intOperands);
		}
	}

	@Test
	public void oneRunOfDigitsSplitsIntoDigits() {
		// Four digits with no separator become four operands, while "(12+34)" yields the two
		// numbers 12 and 34.
		ExpressionSolver s = solve("1234", "24", false);
		assertTrue(s.valid);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, s.intOperands);
		assertArrayEquals(new int[] { 12, 34 }, solve("(12+34)", "24", false).intOperands);
	}

	@Test
	public void fractionsAndNegativesUseTheExactArraysSortedUnlessOrderIsKept() {
		// A fraction and a negative give mode 2 with both flags false; the operands are sorted
		// ascending by value, so -4, 1/2, 3, 6, with 1/2 contributing numerator 1.
		ExpressionSolver s = solve("1/2 3 -4 6", "24", false);
		assertTrue(s.valid);
		assertEquals(2, s.mode);
		assertFalse(s.nonNegative);
		assertFalse(s.unitDenominator);
		assertArrayEquals(new String[] { "-4", "1/2", "3", "6" }, s.operandTexts);
		assertArrayEquals(new long[] { -4, 1, 3, 6 }, s.numerators);
		assertArrayEquals(new int[] { 3, 2, 1, 1 }, s.operandKinds);
		// With the fixed-order option set, the typed order is kept.
		s = solve("1/2 3 -4 6", "24", true);
		assertArrayEquals(new String[] { "1/2", "3", "-4", "6" }, s.operandTexts);
	}

	@Test
	public void aNegativeTargetSwitchesToTheExactArrays() {
		// The full-width brackets come back as ASCII brackets in targetText, and the whole
		// operands are carried as numerators in mode 1.
		ExpressionSolver s = solve("1 2 3", "-（3/2）", false);
		assertTrue(s.valid);
		assertEquals(1, s.mode);
		assertArrayEquals(new long[] { -3, 2 }, s.target);
		assertEquals("-(3/2)", s.targetText);
		assertArrayEquals(new long[] { 1, 2, 3 }, s.numerators);
	}
}
