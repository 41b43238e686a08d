/*
 * Searches for arithmetic expressions over the given operands whose value equals a target
 * fraction, and reports them through an Android Handler. run first works out powers of ten for
 * joining digits and, when operand order is free, runs of equal operands. It then starts one of
 * three recursive searches. Each search builds a postfix sequence in ops and a double-valued stack
 * in shared arrays, undoing every step on return. Each finished sequence that lands within
 * epsilon*scale of the target goes to emitExpression, which replays it with exact BigInteger
 * fractions, keeps it only on an exact match, and formats it with the brackets it needs;
 * stopReason, settable from another thread, makes every search frame return.
 */
package app.solver;

import android.os.Handler;
import android.os.Message;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Stack;

public final class ExpressionSolver
  implements StatusListener, Runnable
{
  private final int maxResults;
  private final String[] symbols;
  private final long[] numerators;
  private final long[] denominators;
  /**
   * Target as {numerator, denominator}; targetValue is its double quotient.
   */
  private final long[] target;
  private final boolean nonNegative;
  private final boolean allowDivide;
  private final boolean allowBrackets;
  private final boolean unitDenominator;
  /**
   * Postfix sequence of 2*count-1 entries: a value of 0 or more is an operand index, -1, -2, -4
   * and -5 are add, subtract, multiply and divide, and -3 joins two digit operands.
   */
  private int[] ops;
  private final Handler handler;
  private final int[] operandKinds;
  private final int count;
  private int pairCount;
  /**
   * For the operand written at position p, slot 2p counts the '(' before it and slot 2p+1 the ')'
   * after it; refilled for each emitted result.
   */
  private int[] parenCounts;
  private final boolean[] needsParens;
  private int[] work;
  /**
   * For position p, slot 2p holds the operator written after that operand and slot 2p+1 how many
   * ')' come before that operator.
   */
  private int[] opInfo;
  private double[] stackValues;
  /**
   * Kind of each stack entry: -3 for a plain or joined operand, otherwise the code of the operator
   * that produced it.
   */
  private int[] stackKinds;
  /**
   * Right operand of the operation that made each entry (the value itself for an operand); the
   * next right operand is compared with it so chains of one operator take operands in
   * non-increasing order.
   */
  private double[] stackPrev;
  // (first operand index, remaining count) pairs of equal operands
  private int[] groups;
  /**
   * Power of ten just above a digit operand's value, 0 for other operands; indexed by operand when
   * order is fixed and by a group's count slot otherwise, e.g. 7 gives 10 and 23 gives 100.
   */
  private double[] scales;
  /**
   * powScales[s] holds the power of ten of the operand pushed at step s-1, read when a join is
   * tried at step s.
   */
  private double[] powScales;
  private final double[] values;
  private final double targetValue;
  /**
   * Multiplier on epsilon for the match tolerance, growing with the largest magnitude, e.g. a
   * largest value of 5e8 gives 1000, so values within 1e-5 of the target are kept.
   */
  private final double scale;
  private final double epsilon = 1.0E-08D;
  private StringBuilder output = new StringBuilder();
  private final boolean allowConcat;
  private final boolean fixedOrder;
  private long startTime;
  private long elapsedMillis = 0L;
  private int resultCount = 0;
  /**
   * Zero while searching; any other value makes each search frame return, and run picks its
   * closing message by it. emitExpression sets 1 at maxResults.
   */
  private volatile int stopReason = 0;
  /**
   * Set by combine when a quotient leaves a remainder; reset at the start of each emitExpression.
   */
  private boolean inexact = false;
  // set when an operation cannot be evaluated exactly
  private boolean divByZero = false;

  /**
   * Copies the input arrays and sizes the buffers for count operands; startTime is taken here, so
   * elapsed time includes any wait before run.
   */
  public ExpressionSolver(app.model.ExpressionSolver input, int maxResults, Handler handler)
  {
    this.handler = handler;
    this.target = input.target.clone();
    this.targetValue = ((double)this.target[0] / this.target[1]);
    double largest = Math.abs(this.targetValue);
    int i = 0;
    while (i < input.values.length)
    {
      double value = input.values[i];
      if (Math.abs(value) > largest)
        largest = Math.abs(value);
      i += 1;
    }
    if (largest > 100000000000.0D)
      this.scale = 10000.0D;
    else if (largest > 10000000.0D)
      this.scale = 1000.0D;
    else
      this.scale = 100.0D;
    this.symbols = input.operandTexts.clone();
    this.needsParens = input.parenthesized.clone();
    this.operandKinds = input.operandKinds.clone();
    this.numerators = input.numerators.clone();
    this.denominators = input.denominators.clone();
    this.values = input.values.clone();
    this.count = this.values.length;
    this.nonNegative = input.nonNegative;
    this.unitDenominator = input.unitDenominator;
    this.allowDivide = input.options[0];
    this.allowBrackets = input.options[1];
    this.allowConcat = input.options[2];
    this.fixedOrder = input.options[3];
    this.maxResults = maxResults;
    // A postfix expression over count operands has count-1 operators, hence 2*count-1 steps; work
    // needs three ints per stack entry.
    this.ops = new int[2 * this.count - 1];
    this.parenCounts = new int[2 * this.count];
    this.work = new int[3 * this.count];
    this.opInfo = new int[2 * this.count];
    this.stackValues = new double[this.count];
    this.stackKinds = new int[this.count];
    // stackPrev and groups are used only by searchGrouped, which runs only when fixedOrder is off.
    if (!this.fixedOrder)
    {
      this.stackPrev = new double[this.count];
      this.groups = new int[2 * this.count];
    }
    if (this.allowConcat)
    {
      this.scales = new double[2 * this.count];
      this.powScales = new double[2 * this.count - 1];
    }
    this.startTime = System.currentTimeMillis();
  }

  // Builds postfix expressions from groups of equal operands, pruning equivalent orderings.
  private void searchGrouped(int step, int top, int used)
  {
    // A nonzero stopReason unwinds every frame without further output.
    if (this.stopReason != 0)
      return;
    // With all steps filled, count operands and count-1 operators leave exactly one value at
    // stackValues[0]; emitExpression re-checks any near match exactly.
    if (step == 2 * this.count - 1)
    {
      if (Math.abs(this.stackValues[0] - this.targetValue) < this.epsilon * this.scale)
        emitExpression();
      return;
    }
    if (top > 0)
    {
      double left = this.stackValues[(top - 1)];
      double right = this.stackValues[top];
      int leftKind = this.stackKinds[(top - 1)];
      int rightKind = this.stackKinds[top];
      double leftPrev = this.stackPrev[(top - 1)];
      double rightPrev = this.stackPrev[top];
      // Both tests allow ties within epsilon*scale; they keep the terms of a commutative chain in
      // non-increasing order so each reordering is produced once.
      boolean notAboveLeft = right < this.epsilon * this.scale + left;
      boolean notAbovePrev = right < this.epsilon * this.scale + leftPrev;
      boolean leftNonZero;
      boolean rightNonZero;
      boolean rightNotUnit;
      if ((left > this.epsilon) || (left < -this.epsilon))
        leftNonZero = true;
      else
        leftNonZero = false;
      if ((right > this.epsilon) || (right < -this.epsilon))
        rightNonZero = true;
      else
        rightNonZero = false;
      // True unless right lies within 1e-8 of 1 or -1, so dividing by ±1, which gives the same
      // value as multiplying, is skipped.
      if ((right > 1.00000001D) || ((right < 0.99999999D) && (right > -0.99999999D)) || (right < -1.00000001D))
        rightNotUnit = true;
      else
        rightNotUnit = false;
      // Addition needs a right side that is no sum or difference, so a+(b+c) forms are never
      // built; a plain or product left must be at least right, and a sum left must have its last
      // term at least right.
      if (rightKind < -2)
        if (((leftKind < -2) && (notAboveLeft)) || ((leftKind == -1) && (notAbovePrev)))
        {
          this.stackValues[(top - 1)] = (left + right);
          this.stackKinds[(top - 1)] = -1;
          this.stackPrev[(top - 1)] = right;
          this.ops[step] = -1;
          searchGrouped(step + 1, top - 1, used);
        }
      // Subtraction takes no sum or difference on the right and skips a zero right; with
      // nonNegative set right must not exceed left, and after a difference right must not exceed
      // the term last subtracted.
      if (rightKind < -2)
        if (((!this.nonNegative) || (notAboveLeft)) && (rightNonZero) && (((leftKind == -2) && (notAbovePrev)) || (leftKind != -2)))
        {
          this.stackValues[(top - 1)] = (left - right);
          this.stackKinds[(top - 1)] = -2;
          this.stackPrev[(top - 1)] = right;
          this.ops[step] = -2;
          searchGrouped(step + 1, top - 1, used);
        }
      // Without brackets, a product or quotient takes a plain or joined operand on the right, after a
      // left side that is no sum or difference, so it never needs brackets.
      if ((rightKind > -4) && ((this.allowBrackets) || ((leftKind < -2) && (rightKind == -3))))
      {
        // A product keeps factors non-increasing: after a product right must not exceed the last
        // factor, otherwise it must not exceed left.
        if (((leftKind == -4) && (notAbovePrev)) || ((leftKind > -4) && (notAboveLeft)))
        {
          this.stackValues[(top - 1)] = (left * right);
          this.stackKinds[(top - 1)] = -4;
          this.stackPrev[(top - 1)] = right;
          this.ops[step] = -4;
          searchGrouped(step + 1, top - 1, used);
        }
        if (this.allowDivide)
          if ((leftNonZero) && (rightNonZero) && (rightNotUnit) && (((leftKind == -5) && (notAbovePrev)) || (leftKind != -5)))
          {
            this.stackValues[(top - 1)] = (left / right);
            this.stackKinds[(top - 1)] = -5;
            this.stackPrev[(top - 1)] = right;
            this.ops[step] = -5;
            searchGrouped(step + 1, top - 1, used);
          }
      }
      // joins two adjacent digit operands into one number
      if ((this.allowConcat) && (leftKind == -3) && (leftNonZero) && (rightKind == -3) && (this.ops[(step - 1)] >= 0) && (this.operandKinds[this.ops[(step - 1)]] == 1) && ((this.ops[(step - 2)] == -3) || ((this.ops[(step - 2)] >= 0) && (this.operandKinds[this.ops[(step - 2)]] == 1))))
      {
        // A join is tried only right after a digit operand was pushed, onto a digit operand or an
        // earlier join; e.g. left 1, right 23 with power 100 gives 23 + 100*1 = 123.
        this.stackValues[(top - 1)] = (right + this.powScales[step] * left);
        this.stackKinds[(top - 1)] = -3;
        this.stackPrev[(top - 1)] = this.stackValues[(top - 1)];
        this.ops[step] = -3;
        searchGrouped(step + 1, top - 1, used);
      }
      // The calls above overwrote slot top-1 and deeper pushes slot top, so both are restored
      // before pushing.
      this.stackValues[(top - 1)] = left;
      this.stackKinds[(top - 1)] = leftKind;
      this.stackPrev[(top - 1)] = leftPrev;
      this.stackValues[top] = right;
      this.stackKinds[top] = rightKind;
      this.stackPrev[top] = rightPrev;
    }
    if (used >= this.count)
      return;
    // Each group is offered once per step and gives its lowest unused index, so equal operands are
    // always taken in index order and their permutations are not repeated.
    for (int n = 1; n < this.pairCount; n += 2)
    {
      if (this.groups[n] > 0)
      {
        if (this.allowConcat)
          this.powScales[(step + 1)] = this.scales[n];
        this.stackValues[(top + 1)] = this.values[this.groups[(n - 1)]];
        this.stackKinds[(top + 1)] = -3;
        this.stackPrev[(top + 1)] = this.stackValues[(top + 1)];
        this.ops[step] = this.groups[(n - 1)];
        // Taking one shrinks the remaining count and moves the first index on; both are undone
        // after the call.
        this.groups[n]--;
        this.groups[(n - 1)]++;
        searchGrouped(step + 1, top + 1, used + 1);
        this.groups[n]++;
        this.groups[(n - 1)]--;
      }
    }
  }

  /**
   * Fixed-order search without brackets: operands are pushed in index order, and lastOp, the kind
   * of the top entry, limits operators to forms that print without brackets, such as a+b*c or
   * a*b/c.
   */
  private void searchOperators(int step, int top, int used, int lastOp)
  {
    if (this.stopReason != 0)
      return;
    if (step == 2 * this.count - 1)
    {
      if (Math.abs(this.stackValues[0] - this.targetValue) < this.epsilon * this.scale)
        emitExpression();
      return;
    }
    if (top > 0)
    {
      int leftKind = this.stackKinds[(top - 1)];
      double left = this.stackValues[(top - 1)];
      double right = this.stackValues[top];
      if (lastOp < -2)
      {
        this.stackValues[(top - 1)] = (left + right);
        this.stackKinds[(top - 1)] = -1;
        this.ops[step] = -1;
        searchOperators(step + 1, top - 1, used, -1);
        if ((right < -this.epsilon) || (right > this.epsilon))
        {
          this.stackValues[(top - 1)] = (left - right);
          this.stackKinds[(top - 1)] = -2;
          this.ops[step] = -2;
          searchOperators(step + 1, top - 1, used, -2);
        }
      }
      if ((leftKind < -2) && (lastOp == -3))
      {
        this.stackValues[(top - 1)] = (left * right);
        this.stackKinds[(top - 1)] = -4;
        this.ops[step] = -4;
        searchOperators(step + 1, top - 1, used, -4);
        // Division skips a zero divisor and divisors within 1e-8 of 1 or -1.
        if ((this.allowDivide) && ((right < -this.epsilon) || (right > this.epsilon)) && ((right < 0.99999999D) || (right > 1.00000001D)) && ((right < -1.00000001D) || (right > -0.99999999D)))
        {
          this.stackValues[(top - 1)] = (left / right);
          this.stackKinds[(top - 1)] = -5;
          this.ops[step] = -5;
          searchOperators(step + 1, top - 1, used, -5);
        }
      }
      // stackKinds[top] goes back to lastOp, the kind this frame was given for the top entry.
      this.stackValues[(top - 1)] = left;
      this.stackKinds[(top - 1)] = leftKind;
      this.stackValues[top] = right;
      this.stackKinds[top] = lastOp;
    }
    if (used >= this.count)
      return;
    this.stackKinds[(top + 1)] = -3;
    this.stackValues[(top + 1)] = this.values[used];
    this.ops[step] = used;
    searchOperators(step + 1, top + 1, used + 1, -3);
    // A nonzero digit operand may also start a number joined from the digit operands right after
    // it; each length k writes its pushes and joins into ops directly and skips ahead, e.g. digits
    // 1, 2, 3 with power 10 give 12 (1 2 -3) then 123 (1 2 -3 3 -3).
    if ((this.allowConcat) && (this.operandKinds[used] == 1) && (this.numerators[used] != 0L))
    {
      double joined = this.values[used];
      for (int k = 1; (k < this.count - used) && (this.operandKinds[(used + k)] == 1); k++)
      {
        joined = joined * this.scales[(used + k)] + this.values[(used + k)];
        this.stackKinds[(top + 1)] = -3;
        this.stackValues[(top + 1)] = joined;
        this.ops[(step + 2 * k - 1)] = (used + k);
        this.ops[(step + 2 * k)] = -3;
        searchOperators(step + 2 * k + 1, top + 1, used + k + 1, -3);
      }
    }
  }

  /**
   * Fixed-order search with brackets: operands are pushed in index order, + and - never take a sum
   * or difference on the right, and * and / never take a product or quotient there; lastOp stands
   * for the kind of the top entry.
   */
  private void searchBasic(int step, int top, int used, int lastOp)
  {
    if (this.stopReason != 0)
      return;
    if (step == 2 * this.count - 1)
    {
      if (Math.abs(this.stackValues[0] - this.targetValue) < this.epsilon * this.scale)
        emitExpression();
      return;
    }
    if (top > 0)
    {
      double left = this.stackValues[(top - 1)];
      double right = this.stackValues[top];
      if (lastOp < -2)
      {
        this.stackValues[(top - 1)] = (left + right);
        this.ops[step] = -1;
        searchBasic(step + 1, top - 1, used, -1);
        if ((right < -this.epsilon) || (right > this.epsilon))
        {
          this.stackValues[(top - 1)] = (left - right);
          this.ops[step] = -2;
          searchBasic(step + 1, top - 1, used, -2);
        }
      }
      if (lastOp > -4)
      {
        this.stackValues[(top - 1)] = (left * right);
        this.ops[step] = -4;
        searchBasic(step + 1, top - 1, used, -4);
        if ((this.allowDivide) && ((right < -this.epsilon) || (right > this.epsilon)) && ((right < 0.99999999D) || (right > 1.00000001D)) && ((right < -1.00000001D) || (right > -0.99999999D)))
        {
          this.stackValues[(top - 1)] = (left / right);
          this.ops[step] = -5;
          searchBasic(step + 1, top - 1, used, -5);
        }
      }
      // Only values are restored, as this search reads kinds from lastOp.
      this.stackValues[(top - 1)] = left;
      this.stackValues[top] = right;
    }
    if (used >= this.count)
      return;
    this.stackValues[(top + 1)] = this.values[used];
    this.ops[step] = used;
    searchBasic(step + 1, top + 1, used + 1, -3);
    // Joining works as in searchOperators.
    if ((this.allowConcat) && (this.operandKinds[used] == 1) && (this.numerators[used] != 0L))
    {
      double joined = this.values[used];
      for (int i = 1; (i < this.count - used) && (this.operandKinds[(used + i)] == 1); i++)
      {
        joined = joined * this.scales[(used + i)] + this.values[(used + i)];
        this.stackKinds[(top + 1)] = -3;
        this.stackValues[(top + 1)] = joined;
        this.ops[(step + 2 * i - 1)] = (used + i);
        this.ops[(step + 2 * i)] = -3;
        searchBasic(step + 2 * i + 1, top + 1, used + i + 1, -3);
      }
    }
  }

  // Applies an operator to two exact fractions given as {numerator, denominator}.
  private String[] combine(String[] left, String[] right, int op)
  {
    // The result stays {"0","0"} for unknown codes, rejected joins and zero divisors.
    String[] result = new String[2];
    result[0] = "0";
    result[1] = "0";
    BigInteger leftNum = new BigInteger(left[0]);
    BigInteger leftDen = new BigInteger(left[1]);
    BigInteger rightNum = new BigInteger(right[0]);
    BigInteger rightDen = new BigInteger(right[1]);
    BigInteger num = new BigInteger("0");
    BigInteger den = new BigInteger("0");
    switch (op)
    {
    default:
      break;
    case -5:
      num = leftNum.multiply(rightDen);
      den = leftDen.multiply(rightNum);
      // A zero divisor sets divByZero so emitExpression drops the candidate.
      if (den.equals(BigInteger.ZERO))
      {
        this.divByZero = true;
        return result;
      }
      // Any quotient that is not a whole number, e.g. 7/2 or (1/2)/1, marks the result as inexact.
      if (!num.abs().mod(den.abs()).equals(BigInteger.ZERO))
        this.inexact = true;
      break;
    case -4:
      num = leftNum.multiply(rightNum);
      den = leftDen.multiply(rightDen);
      break;
    case -3:
      // A join needs whole numbers and a nonzero left and glues the decimal texts, e.g. 1 and 23
      // give "123"; otherwise divByZero is set so the candidate is dropped.
      if ((!leftNum.equals(BigInteger.ZERO)) && (leftDen.equals(BigInteger.ONE)) && (rightDen.equals(BigInteger.ONE)))
      {
        result[0] = (left[0] + right[0]);
        result[1] = "1";
        return result;
      }
      this.divByZero = true;
      return result;
    case -2:
      // Fractions are never reduced; BigInteger keeps the growing cross products exact.
      num = leftNum.multiply(rightDen).subtract(leftDen.multiply(rightNum));
      den = leftDen.multiply(rightDen);
      break;
    case -1:
      num = leftNum.multiply(rightDen).add(leftDen.multiply(rightNum));
      den = leftDen.multiply(rightDen);
      break;
    }
    result[0] = String.valueOf(num);
    result[1] = String.valueOf(den);
    return result;
  }

  /**
   * Replays ops on a stack of decimal strings, numerator above denominator, dropping the candidate
   * on a zero divisor or invalid join. On an exact match it counts the result, places brackets and
   * appends one numbered line to output.
   */
  private void emitExpression()
  {
    this.inexact = false;
    Stack<String> stack = new Stack<>();
    String[] left = new String[2];
    left[0] = "0";
    left[1] = "1";
    String[] right = new String[2];
    right[0] = "0";
    right[1] = "1";
    for (int op : this.ops)
    {
      if (op >= 0)
      {
        stack.push(String.valueOf(this.denominators[op]));
        stack.push(String.valueOf(this.numerators[op]));
      }
      else
      {
        right[0] = stack.pop();
        right[1] = stack.pop();
        left[0] = stack.pop();
        left[1] = stack.pop();
        String[] combined = combine(left, right, op);
        if (this.divByZero)
        {
          this.divByZero = false;
          return;
        }
        stack.push(combined[1]);
        stack.push(combined[0]);
      }
    }
    // Cross-multiplying compares values without reducing either fraction or needing a positive
    // denominator.
    BigInteger numerator = new BigInteger(stack.pop());
    BigInteger denominator = new BigInteger(stack.pop());
    BigInteger targetNumerator = new BigInteger(String.valueOf(this.target[0]));
    if (!numerator.multiply(new BigInteger(String.valueOf(this.target[1]))).equals(denominator.multiply(targetNumerator)))
      return;
    this.resultCount += 1;
    Arrays.fill(this.parenCounts, 0);
    Arrays.fill(this.opInfo, 0);
    // work holds (first operand, last operand, operator kind) triples for each subexpression
    int position = 0;
    int sp = 0;
    for (int op : this.ops)
    {
      if (op >= 0)
      {
        // A single operand spans only its own position, which counts operands in the order they
        // appear, and is plain (-3).
        this.work[sp++] = position;
        this.work[sp++] = position;
        this.work[sp++] = -3;
        position += 1;
      }
      else
      {
        int rightKind = this.work[--sp];
        int rightLast = this.work[--sp];
        int rightFirst = this.work[--sp];
        // Under * or / a sum or difference side gets '(' before its first operand and ')' after
        // its last.
        if ((op < -3) && (rightKind > -3))
        {
          this.parenCounts[(rightFirst * 2)]++;
          this.parenCounts[(rightLast * 2 + 1)]++;
        }
        int leftKind = this.work[--sp];
        int leftLast = this.work[--sp];
        int leftFirst = this.work[--sp];
        if ((op < -3) && (leftKind > -3))
        {
          this.parenCounts[(leftFirst * 2)]++;
          this.parenCounts[(leftLast * 2 + 1)]++;
        }
        // The operator is written after the left side's last operand, following the ')' counted
        // there, which already include the left side's own bracket.
        this.opInfo[(leftLast * 2)] = op;
        this.opInfo[(leftLast * 2 + 1)] = this.parenCounts[(leftLast * 2 + 1)];
        this.work[sp++] = leftFirst;
        this.work[sp++] = rightLast;
        this.work[sp++] = op;
      }
    }
    // The last operand has no operator; -1 never equals the bracket counter below.
    this.opInfo[(2 * this.count - 1)] = -1;
    int opIndex = 0;
    // Extra tabs for results under 100 and under 10 keep the columns aligned.
    this.output.append(" " + this.resultCount + ":\t");
    if (this.resultCount < 100)
      this.output.append("\t");
    if (this.resultCount < 10)
      this.output.append("\t");
    for (int operand = 0; operand < this.count; operand++)
    {
      int opKind = this.opInfo[(operand * 2)];
      int opAt = this.opInfo[(operand * 2 + 1)];
      for (int m = 1; m <= this.parenCounts[(operand * 2)]; m++)
        this.output.append('(');
      // Operands are written in postfix order, skipping operator entries of ops.
      while (this.ops[opIndex] < 0)
        opIndex++;
      if (this.needsParens[this.ops[opIndex]])
      {
        this.output.append('(');
        this.output.append(this.symbols[this.ops[opIndex]]);
        this.output.append(')');
      }
      else
      {
        this.output.append(this.symbols[this.ops[opIndex]]);
      }
      opIndex++;
      // m counts the ')' written; the operator goes after exactly opAt of them, e.g. (a+b)*c has
      // opAt 1 at b, giving ')' then '*'.
      for (int m = 0; m <= this.parenCounts[(operand * 2 + 1)]; m++)
      {
        if (m > 0)
          this.output.append(')');
        if (m == opAt)
          switch (opKind)
          {
          default:
            break;
          case -5:
            this.output.append('/');
            break;
          case -4:
            this.output.append('*');
            break;
          case -2:
            this.output.append('-');
            break;
          case -1:
            this.output.append('+');
          }
      }
    }
    // The marker is added only for integer-denominator input whose result needed an inexact
    // division.
    if ((this.unitDenominator) && (this.inexact))
      this.output.append("......分数解");
    this.output.append("\n");
    // At maxResults the search stops, and the buffered lines go out with run's final message.
    if (this.resultCount == this.maxResults)
    {
      this.stopReason = 1;
      return;
    }
    // Sends at results 1-9, 10, 20 ... 90 and each multiple of 100; e.g. results 38 and 39 wait
    // and go out with 40.
    if ((this.resultCount >= 10) && ((this.resultCount >= 100) || (this.resultCount % 10 != 0)) && (this.resultCount % 100 != 0))
      return;
    sendResult();
  }

  public void sendResult()
  {
    // Buffered lines go out as message what 1, and the buffer is cleared for the next batch.
    Message message = this.handler.obtainMessage(1, 0, 0, this.output.toString());
    this.handler.sendMessage(message);
    this.output.setLength(0);
  }

  @Override
  public void setStatus(int status)
  {
    // Any nonzero status makes each search frame return at its next check.
    this.stopReason = status;
  }

  @Override
  public void run()
  {
    if ((this.fixedOrder) && (this.allowConcat))
    {
      int i = 0;
      while (i < this.count)
      {
        if (this.operandKinds[i] == 1)
        {
          double power;
          // Smallest power of ten that exceeds the value by more than epsilon: 7 gives 10, 10
          // gives 100.
          for (power = 10.0D; this.values[i] > power - this.epsilon; power *= 10.0D);
          this.scales[i] = power;
        }
        else
        {
          this.scales[i] = 0.0D;
        }
        i += 1;
      }
    }
    if (!this.fixedOrder)
    {
      // k counts adjacent pairs of equal fractions, leaving count-k runs; with joining on, a digit
      // operand and another kind never share a run.
      int k = 0;
      int j = 1;
      while (j < this.count)
      {
        if ((this.numerators[j] == this.numerators[(j - 1)]) && (this.denominators[j] == this.denominators[(j - 1)]) && (!this.allowConcat || (this.operandKinds[j] == 1 && this.operandKinds[(j - 1)] == 1) || (this.operandKinds[j] > 1 && this.operandKinds[(j - 1)] > 1)))
          k++;
        j++;
      }
      this.pairCount = (2 * (this.count - k));
      int pos = 0;
      int m = 1;
      // Scanning down, each run is stored as (lowest index, length) when its lowest member is
      // reached, e.g. values 2, 2, 5 give groups {2,1, 0,2}.
      for (int s = this.count - 1; s >= 0; s--)
      {
        if ((s != 0) && (this.numerators[s] == this.numerators[(s - 1)]) && (this.denominators[s] == this.denominators[(s - 1)]) && (!this.allowConcat || (this.operandKinds[s] == 1 && this.operandKinds[(s - 1)] == 1) || (this.operandKinds[s] > 1 && this.operandKinds[(s - 1)] > 1)))
        {
          m++;
        }
        else
        {
          this.groups[pos++] = s;
          this.groups[pos++] = m;
          m = 1;
        }
      }
      if (this.allowConcat)
        for (int i = 0; i < this.pairCount - 1; i += 2)
        {
          if (this.operandKinds[this.groups[i]] == 1)
          {
            double power;
            for (power = 10.0D; this.values[this.groups[i]] > power - this.epsilon; power *= 10.0D);
            this.scales[(i + 1)] = power;
          }
          else
          {
            this.scales[(i + 1)] = 0.0D;
          }
        }
    }
    Message message;
    try
    {
      if (this.fixedOrder)
      {
        if (this.allowBrackets)
          searchBasic(0, -1, 0, -3);
        else
          searchOperators(0, -1, 0, -3);
      }
      else
        searchGrouped(0, -1, 0);
    }
    catch (Exception exception)
    {
      // An exception ends the run with an error line sent as what 0 with arg1 20000.
      this.output.append("\n出现未知错误！");
      message = this.handler.obtainMessage(0, 20000, 0, this.output.toString());
      this.handler.sendMessage(message);
      return;
    }
    this.elapsedMillis = (System.currentTimeMillis() - this.startTime);
    switch (this.stopReason)
    {
    default:
      this.output.append("共找到" + this.resultCount + "个结果");
      break;
    case 1:
      this.output.append("达到显示上限，共显示" + this.resultCount + "个结果");
      break;
    case 2:
      this.output.append("计算时间达到上限，共找到" + this.resultCount + "个结果");
      break;
    case 0:
      this.output.append("共找到" + this.resultCount + "个结果");
      break;
    case 3:
      this.output.append("计算被终止，共找到" + this.resultCount + "个结果");
    }
    if (this.elapsedMillis > 100000L)
      this.elapsedMillis = 100000L;
    message = this.handler.obtainMessage(0, this.stopReason == 0 ? 0 : (int)this.elapsedMillis, 0, this.output.toString());
    this.handler.sendMessage(message);
  }
}
