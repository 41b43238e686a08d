package app.model;

import java.util.Comparator;

/**
 * Ascending by value, ties by kind, so that equal operands of one kind sit side by side.
 */
public class OperandComparator implements Comparator<Operand> {

	@Override
	public int compare(Operand a, Operand b) {

		// Double.compare orders -0.0 before 0.0 and NaN last, unlike the < operator.
		int byValue = Double.compare(a.value, b.value);
		return byValue != 0 ? byValue : Integer.compare(a.kind, b.kind);
	}
}
