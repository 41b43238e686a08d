package app.solver;

import android.os.Handler;
import android.os.Message;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import java.util.Stack;

public final class ExpressionSolver3 implements Runnable {
	private static final double EPSILON = 1e-6;
	private static final double EPSILON_LITE = 1e-8;
	
	private static final int EXPR_OP_ADD = -1;		//  '+' Addition
	private static final int EXPR_OP_SUB = -2;		//  '-' Subtraction
	private static final int EXPR_OP_CON = -3;		//  Concatenation / single number
	private static final int EXPR_OP_MUL = -4;		//  '*' Multiplication
	private static final int EXPR_OP_DIV = -5;		//  '/' True division
	
	private double lastValues[];		// the right operand value of the last operation at each stack position
	private double values[];			// values calculated by the current postfix progression
	private int opTypes[];				// operator types with each corresponding value
	
	private int numbers[];				// the numbers we picked
	private int postfix[];				// the parsed solution in postfix form
	private int parens[];				// parentheses counts, indexed by numbers position
	private int opInfo[];				// operators in the infix form, with nesting levels
	private int workStack[];			// work stack for computing the positions of operators
	
	private int multiset[];				// pairs of (distinct number, remaining count)
	private int pairCount;				// used length of multiset
	
	private StringBuilder expression = new StringBuilder();
	private final int count;			// amount of numbers
	private final int maxValue;			// the maximum value a number can be
	private final int target;			// the target the numbers have to reach
	private final double targetValue;	// = (double)target
	private final boolean fixedOrder;	// whether the numbers must stay in their order
	private final boolean allowFraction;// whether non-integer division results are accepted
	private final boolean allowDivision;// whether to allow the division operator
	
	private final Handler handler;

	// what we're doing: 0 = generating, 1 = done, 2 = dead
	private volatile int state = 0;
	public synchronized void setState(int state) { this.state = state; }
	
	// if the result of any division is not an integer
	private boolean inexact = false;
	// if the expression is invalid (division by zero or bad concatenation)
	private boolean invalid = false;

	private void emitSolution() {
		inexact = false;
		
		Stack<String> operands = new Stack<String>();
		String x[] = { "0", "1" };
		String y[] = { "0", "1" };

		// Each operand is kept on the stack as two strings, denominator pushed first and numerator
		// on top, so a pop yields the numerator and then the denominator.
		for (int i : postfix) {
			if (i < 0) {
				y[0] = operands.pop(); y[1] = operands.pop();
				x[0] = operands.pop(); x[1] = operands.pop();
				String z[] = applyOp(x, y, i);
				// A zero divisor or a concatenation applied to a non-integer or zero-led operand
				// aborts the emit; state stays 0, so the search goes on to the next candidate.
				if (invalid) {
					invalid = false;
					return;
				}
				operands.push(z[1]); operands.push(z[0]);
			}
			else {
				operands.push("1"); operands.push(String.valueOf(i));
			}
		}
		
		BigInteger numerator = new BigInteger(operands.pop());
		BigInteger denominator = new BigInteger(operands.pop());
		BigInteger targetFraction = new BigInteger(String.valueOf(target));
		// Cross-multiplication compares numerator/denominator with target/1 exactly, so a double
		// match in search is rechecked without rounding error.
		if (numerator.multiply(BigInteger.ONE).equals(denominator.multiply(targetFraction))) {
			if (!inexact || allowFraction) {
				// the solution is good to go, unless setState has already stopped the search
				synchronized (this) { if (state != 0) return; state = 1; }
				int numbersIndex = 0;
				Arrays.fill(parens, 0);
				Arrays.fill(opInfo, 0);
				
				// if we're re-ordering the values then we have to parse them from the postfix
				if (!fixedOrder) {
					for (int i = 0; i < postfix.length; ++i) {
						if (postfix[i] >= 0) {
							numbers[numbersIndex] = postfix[i];
							++numbersIndex;
						}
					}
				}
				
				// calculate operator nesting levels and precedence problems
				numbersIndex = 0;
				int workStackIndex = 0;
				for (int i : postfix) {
					if (i >= 0) {
						workStack[workStackIndex++] = numbersIndex;			// left number side
						workStack[workStackIndex++] = numbersIndex++;		// right number side
						workStack[workStackIndex++] = EXPR_OP_CON;			// operator (always single number)
					} else {
						int tOp = workStack[--workStackIndex];				// operator of the right operand node
						int tRight = workStack[--workStackIndex];			// rightmost number of the right operand
						int tLeft = workStack[--workStackIndex];			// leftmost number of the right operand
						// Operators below EXPR_OP_CON (MUL, DIV) bind tighter than those above it
						// (ADD, SUB); a single number carries EXPR_OP_CON and never gets
						// parentheses.
						if ((i < EXPR_OP_CON) && (tOp > EXPR_OP_CON)) {		// if the current operator binds tighter,
							// parens holds two slots per number: the even slot counts '(' opened
							// before it, the odd slot counts ')' closed after it.
							parens[tLeft * 2] += 1;							//  the operand needs parentheses around it
							parens[tRight * 2 + 1] += 1;
						}
						int nodeRight = tRight;								// rightmost number of the new node
						tOp = workStack[--workStackIndex];					// operator of the left operand node
						tRight = workStack[--workStackIndex];				// rightmost number of the left operand
						tLeft = workStack[--workStackIndex];				// leftmost number of the left operand
						if ((i < EXPR_OP_CON) && (tOp > EXPR_OP_CON)) {		// if the current operator binds tighter,
							parens[tLeft * 2] += 1;							//  the operand needs parentheses around it
							parens[tRight * 2 + 1] += 1;
						}
						// The operator is printed after the rightmost number of the left operand,
						// and only once that many closing parentheses have been written.
						opInfo[tRight * 2] = i;
						opInfo[tRight * 2 + 1] = parens[tRight * 2 + 1];
						workStack[workStackIndex++] = tLeft;				// push the new node we just created
						workStack[workStackIndex++] = nodeRight;
						workStack[workStackIndex++] = i;
					}
				}
				// The last number has no operator after it; this sets its operator index to
				// EXPR_OP_ADD, which equals -1 and never matches j, so nothing is printed.
				opInfo[count * 2 - 1] = EXPR_OP_ADD;
				
				// build the solution
				for (int numIndex = 0; numIndex < count; ++numIndex) {
					int op = opInfo[numIndex * 2];
					int opIndex = opInfo[numIndex * 2 + 1];
					for (int j = 1; j <= parens[numIndex * 2]; ++j)
						expression.append('(');
					expression.append(numbers[numIndex]);
					// The loop starts at 0 so that an operator with no closing parentheses before
					// it (opIndex 0) is still written.
					for (int j = 0; j <= parens[numIndex * 2 + 1]; ++j) {
						if (j > 0) expression.append(')');
						if (j == opIndex) {
							switch (op) {
								case EXPR_OP_SUB: expression.append('-'); break;
								case EXPR_OP_MUL: expression.append('*'); break;
								case EXPR_OP_ADD: expression.append('+'); break;
								case EXPR_OP_DIV: expression.append('/'); break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Depth-first search over postfix strings of count numbers and count - 1 operators;
	 * numberIndex is the top of the value stack, -1 when it is empty.
	 */
	private void search(int expressionIndex, int numberIndex, int numbersUsed) {
		if (state != 0) return; // if we have found a solution then stop searching
		if (expressionIndex == count * 2 - 1) {
			if (Math.abs(values[0] - targetValue) < EPSILON) {
				emitSolution(); // build the solution here
			}
			return;
		}
		if (numberIndex > 0) { // if we can apply operations
			double leftsideValue = values[numberIndex - 1];
			double rightsideValue = values[numberIndex];
			int originalOp1 = opTypes[numberIndex - 1];
			int originalOp2 = opTypes[numberIndex];
			double originalLeft = lastValues[numberIndex - 1];
			double originalRight = lastValues[numberIndex];
			// The canonical-order checks make each chain of same-level operators list its right
			// operands in non-increasing order, so commuted duplicates are explored only once.
			boolean groupAdd = rightsideValue < leftsideValue + EPSILON;	// right side not greater than the left side
			boolean groupSub = rightsideValue < originalLeft + EPSILON;	// right side not greater than the left node's last right operand
			boolean leftsidePos = leftsideValue > EPSILON_LITE;
			boolean rightsidePos = rightsideValue > EPSILON_LITE;
			boolean rightsideNotOne = (rightsideValue < 0.99999999) || (rightsideValue > 1.00000001);
			
			// apply an operator between the last two stack items
			if (originalOp2 < EXPR_OP_SUB) {						// if the right side isn't an addition or subtraction
				if (((originalOp1 < EXPR_OP_SUB) && groupAdd)		// keep the operands in a canonical order
					|| ((originalOp1 == EXPR_OP_ADD) && groupSub)) {//  to prevent duplicates
					values[numberIndex - 1] = leftsideValue + rightsideValue; // (x + y)
					opTypes[numberIndex - 1] = EXPR_OP_ADD;
					lastValues[numberIndex - 1] = rightsideValue;
					postfix[expressionIndex] = EXPR_OP_ADD;
					search(expressionIndex + 1, numberIndex - 1, numbersUsed);
				}
				if (groupAdd						// keep the operands in a canonical order to prevent duplicates
					&& rightsidePos					// if the right side is greater than 0
					&& (((originalOp1 == EXPR_OP_SUB) && groupSub)	// if the previous op is the same
					   || (originalOp1 != EXPR_OP_SUB))) {
					values[numberIndex - 1] = leftsideValue - rightsideValue; // (x - y)
					opTypes[numberIndex - 1] = EXPR_OP_SUB;
					lastValues[numberIndex - 1] = rightsideValue;
					postfix[expressionIndex] = EXPR_OP_SUB;
					search(expressionIndex + 1, numberIndex - 1, numbersUsed);
				}
			}
			if (originalOp2 > EXPR_OP_MUL) {						// if the right side isn't a multiplication or division
				if (((originalOp1 == EXPR_OP_MUL) && groupSub)		// keep the operands in a canonical order
					|| ((originalOp1 > EXPR_OP_MUL) && groupAdd)) {	//  to prevent duplicates
					values[numberIndex - 1] = leftsideValue * rightsideValue; // (x * y)
					opTypes[numberIndex - 1] = EXPR_OP_MUL;
					lastValues[numberIndex - 1] = rightsideValue;
					postfix[expressionIndex] = EXPR_OP_MUL;
					search(expressionIndex + 1, numberIndex - 1, numbersUsed);
				}
				if (allowDivision
					&& leftsidePos && rightsidePos			// if neither side is 0 or negative
					&& rightsideNotOne						// if the right side isn't 1
					&& (((originalOp1 == EXPR_OP_DIV) && groupSub)	// if the previous op is the same, keep
					   || (originalOp1 != EXPR_OP_DIV))) {	//  the operands in a canonical order
					values[numberIndex - 1] = leftsideValue / rightsideValue; // (x / y)
					opTypes[numberIndex - 1] = EXPR_OP_DIV;
					lastValues[numberIndex - 1] = rightsideValue;
					postfix[expressionIndex] = EXPR_OP_DIV;
					search(expressionIndex + 1, numberIndex - 1, numbersUsed);
				}
			}
			// Every operator branch overwrites these slots, so they are restored before a number
			// is pushed at numberIndex + 1.
			values[numberIndex - 1] = leftsideValue;
			opTypes[numberIndex - 1] = originalOp1;
			lastValues[numberIndex - 1] = originalLeft;
			values[numberIndex] = rightsideValue;
			opTypes[numberIndex] = originalOp2;
			lastValues[numberIndex] = originalRight;
		}

		// push a number onto the stack for this position
		if (numbersUsed < count) {
			// Even slots of multiset hold distinct values and odd slots their remaining counts;
			// the loop starts at 1 so i names a count and i - 1 its value.
			for (int i = 1; i < pairCount; i += 2) {
				if (multiset[i] > 0) {
					values[numberIndex + 1] = multiset[i - 1];
					opTypes[numberIndex + 1] = EXPR_OP_CON;
					lastValues[numberIndex + 1] = multiset[i - 1];
					postfix[expressionIndex] = multiset[i - 1];
					// The count is taken down for the recursive call and put back after it, so
					// duplicate numbers are not tried twice in the same position.
					multiset[i] -= 1;
					search(expressionIndex + 1, numberIndex + 1, numbersUsed + 1);
					multiset[i] += 1;
				}
			}
		}
	}
	
	/**
	 * In this variant the numbers keep their order; lastOp is the operator on the stack top and
	 * stops an operand of the same level from nesting on the right.
	 */
	private void searchFixed(int expressionIndex, int numberIndex, int numbersUsed, int lastOp) {
		if (state != 0) return; // if we have found a solution then stop searching
		if (expressionIndex == count * 2 - 1) {
			if (Math.abs(values[0] - targetValue) < EPSILON) {
				emitSolution(); // build the solution here
			}
			return;
		}
		if (numberIndex > 0) { // if we can apply operations
			double leftsideValue = values[numberIndex - 1];
			double rightsideValue = values[numberIndex];
			boolean rightsidePos = rightsideValue > EPSILON_LITE;
			boolean rightsideNeg = rightsideValue < -EPSILON_LITE;
			boolean rightsideNotOne = (rightsideValue < 0.99999999) || (rightsideValue > 1.00000001);
			boolean rightsideNotNegOne = (rightsideValue < -1.00000001) || (rightsideValue > -0.99999999);
			
			if (lastOp < EXPR_OP_SUB) {
				values[numberIndex - 1] = leftsideValue + rightsideValue; // (x + y)
				postfix[expressionIndex] = EXPR_OP_ADD;
				searchFixed(expressionIndex + 1, numberIndex - 1, numbersUsed, EXPR_OP_ADD);
				// x - 0 equals x + 0, so subtraction is skipped when the right side is zero.
				if (rightsideNeg || rightsidePos) {
					values[numberIndex - 1] = leftsideValue - rightsideValue; // (x - y)
					postfix[expressionIndex] = EXPR_OP_SUB;
					searchFixed(expressionIndex + 1, numberIndex - 1, numbersUsed, EXPR_OP_SUB);
				}
			}
			if (lastOp > EXPR_OP_MUL) {
				values[numberIndex - 1] = leftsideValue * rightsideValue; // (x * y)
				postfix[expressionIndex] = EXPR_OP_MUL;
				searchFixed(expressionIndex + 1, numberIndex - 1, numbersUsed, EXPR_OP_MUL);
				if (allowDivision
					&& (rightsideNeg || rightsidePos) // if the right side isn't 0
					&& rightsideNotOne
					&& rightsideNotNegOne) {		  // and isn't 1 or -1
					values[numberIndex - 1] = leftsideValue / rightsideValue; // (x / y)
					postfix[expressionIndex] = EXPR_OP_DIV;
					searchFixed(expressionIndex + 1, numberIndex - 1, numbersUsed, EXPR_OP_DIV);
				}
			}
			values[numberIndex - 1] = leftsideValue;
			values[numberIndex] = rightsideValue;
		}

		// push a number onto the stack for this position
		if (numbersUsed < count) {
			values[numberIndex + 1] = numbers[numbersUsed];
			postfix[expressionIndex] = numbers[numbersUsed];
			searchFixed(expressionIndex + 1, numberIndex + 1, numbersUsed + 1, EXPR_OP_CON);
		}
	}
	
	/**
	 * fraction 0 accepts non-integer division, 1 allows division but only exact, and any other
	 * value but 2 also allows it; 2 disables division.
	 */
	public ExpressionSolver3(int amount, int number, int goal, boolean order, int fraction, Handler handlerRef) {
		handler = handlerRef;
		
		count = amount;
		maxValue = number;
		target = goal;
		targetValue = target;
		fixedOrder = order;
		allowFraction = fraction == 0;
		allowDivision = fraction != 2;
		
		numbers  = new int[count];
		// A postfix form of n numbers has n - 1 operators, so 2n - 1 entries; for 4 numbers that
		// is 7.
		postfix  = new int[(count * 2) - 1];
		parens   = new int[count * 2];
		// Each node takes three workStack entries (left index, right index, operator), and at most
		// count nodes sit on it at once.
		workStack= new int[count * 3];
		opInfo   = new int[count * 2];
		values   = new double[count];
		opTypes  = new int[count];
		if (!fixedOrder) {
			lastValues = new double[count];
			// These arrays are created only for free order; the fixed-order paths never touch
			// them.
			multiset = new int[count * 2];
		}
	}
	
	private String[] applyOp(String[] x, String[] y, int op) {
		String result[] = { "0", "0" };
		long leftNum = Long.parseLong(x[0]); long leftDen = Long.parseLong(x[1]);
		long rightNum = Long.parseLong(y[0]); long rightDen = Long.parseLong(y[1]);
		long resultNum = 0; long resultDen = 0;
		
		switch (op) {
			// a/b divided by c/d becomes (a*d)/(b*c); inexact is set when the result is not an
			// integer, as with 3/2.
			case EXPR_OP_DIV: resultNum = leftNum * rightDen; resultDen = leftDen * rightNum; // (x / y)
				if (resultDen == 0) {
					invalid = true;
					return result;
				}
				if ((Math.abs(resultNum) % Math.abs(resultDen)) != 0) {
					inexact = true;
				}
				break;
			case EXPR_OP_MUL: resultNum = leftNum * rightNum; resultDen = leftDen * rightDen; break; // (x * y)
			case EXPR_OP_SUB: resultNum = (leftNum * rightDen) - (leftDen * rightNum); resultDen = leftDen * rightDen; break; // (x - y)
			case EXPR_OP_CON:
				// Concatenation joins the digits of two integers, such as 1 and 2 into 12; a zero
				// left operand is rejected so no leading zero appears.
				if ((leftNum != 0) && (leftDen == 1) && (rightDen == 1)) {
					result[0] = x[0] + y[0];
					result[1] = "1";
					return result;
				} else {
					invalid = true;
					return result;
				}
			case EXPR_OP_ADD: resultNum = (leftDen * rightNum) + (leftNum * rightDen); resultDen = leftDen * rightDen; break; // (x + y)
		}
		result[0] = String.valueOf(resultNum);
		result[1] = String.valueOf(resultDen);
		return result;
	}
	
	private void solve() {
		// group the sorted numbers into (value, count) pairs
		if (!fixedOrder) {
			Arrays.sort(numbers);
			// repeated counts adjacent equal pairs after sorting, so count - repeated is the number
			// of distinct values; for 2,2,5 it is 1 and pairCount is 4.
			int repeated = 0;
			for (int j = 1; j < count; ++j) {
				if (numbers[j] == numbers[j - 1]) repeated++;
			}
			pairCount = (count - repeated) * 2;
			
			int index = count - 1;
			int numberGroup = 1;
			int multisetIndex = 0;
			// The scan runs from the largest value down, so multiset lists values in descending
			// order, each closing its run when the next value differs.
			while (index >= 0) {
				if ((index == 0) || (numbers[index] != numbers[index - 1])) {
					multiset[multisetIndex++] = numbers[index];
					multiset[multisetIndex++] = numberGroup;
					numberGroup = 1;
				}
				else numberGroup++;
				index--;
			}
		}
		
		// move to the first expression node
		if (fixedOrder) {
			searchFixed(0, -1, 0, EXPR_OP_CON);
		} else {
			search(0, -1, 0);
		}
	}
	
	private void generateNumbers() {
		// generate a bunch of random numbers
		expression.setLength(0);
		Random rng = new Random();
		for (int i = 0; i < count; ++i) {
			// Numbers range from 1 to maxValue inclusive; maxValue must be positive or nextInt
			// throws, which run reports as message 2.
			numbers[i] = rng.nextInt(maxValue) + 1;
			expression.append(String.valueOf(numbers[i]));
			expression.append(' ');
		}
		
		Arrays.fill(postfix, 0);
		Arrays.fill(parens, 0);
		Arrays.fill(workStack, 0);
		Arrays.fill(opInfo, 0);
		Arrays.fill(values, 0);
		Arrays.fill(opTypes, 0);
		if (!fixedOrder) {
			Arrays.fill(lastValues, 0);
			Arrays.fill(multiset, 0);
		}
	}
	
	@Override
	public void run() {
		Message msg;
		int trials = 0;
		while (state == 0) {
			// After more than 1000 unsolved sets, message 1 is sent and no numbers are reported.
			if (trials++ > 1000) {
				msg = handler.obtainMessage(1, null);
				handler.sendMessage(msg);
				return;
			}
			
			try {
				generateNumbers();
				solve();
			}
			catch (Exception ex) {
				msg = handler.obtainMessage(2, null);
				handler.sendMessage(msg);
				return;
			}
		}
		// State 2 is set from outside through setState, and stops the loop without sending a
		// message.
		if (state == 2) return;

		// On success, expression holds the generated numbers followed by the solution, because
		// emitSolution appends to the same builder.
		msg = handler.obtainMessage(0, expression.toString() );
		handler.sendMessage(msg);
	}
}
