package app.model;

/**
 * One operand of a non-integer input, kept together while the operands are sorted.
 */
public class Operand {

	/**
	 * The comparator sorts on value, then kind; these fields travel with the operand so a sort
	 * never separates them.
	 */
	public final int index;
	public final String text;
	public final boolean parenthesized;
	public final int kind;
	public final long numerator;
	public final long denominator;
	public final double value;

	public Operand(int index, String text, boolean parenthesized, int kind, long numerator, long denominator,
			double value) {

		this.index = index;
		this.text = text;
		this.parenthesized = parenthesized;
		this.kind = kind;
		this.numerator = numerator;
		this.denominator = denominator;
		this.value = value;
	}
}
