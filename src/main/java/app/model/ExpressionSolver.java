package app.model;

import calc.util.Fraction;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExpressionSolver {

	/**
	 * Both bounds are compared with compareTo(...) == 1, which means strictly greater, so a value
	 * equal to the bound is still accepted.
	 */
	private final BigInteger maxLong = new BigInteger(String.valueOf(Long.MAX_VALUE));
	/**
	 * Integers up to this bound can stay in int-only mode. Larger ones, up to Long.MAX_VALUE,
	 * force the fraction arrays. Anything longer is split into single digits.
	 */
	private final BigInteger maxInt = new BigInteger(String.valueOf(Integer.MAX_VALUE));
	/**
	 * Capacity of every per-operand array. Adding past it sets valid to false instead of writing
	 * out of bounds.
	 */
	private final int maxOperands = 52;
	public boolean valid = true; // 是否有效解析, 否则输入有误
	public String errorMessage = ""; // 错误提示
	public String expression;
	public String targetText;
	/**
	 * Mode changes: normalizeTarget sets 1 for a negative target. The first operand that is not an
	 * int-sized integer moves 0 to 2, after copying the ints into the arrays, or moves 1 to 3.
	 */
	public int mode = 0; // 解析模式, 0 时只使用整数运算数
	public int count = 0; // 运算数数量

	public int[] intOperands = new int[maxOperands]; // 运算数

	public String[] operandTexts; // 运算数文本, 模式非 0 时使用
	public boolean[] parenthesized; // 加括号
	public int[] operandKinds; // 1: 整数, 2: 小数或分数, 3: 负数

	public long[] numerators; // 运算数分子
	public long[] denominators; // 运算数分母
	public double[] values; // 运算数的 double 值

	public boolean nonNegative = true; // 运算数及目标数是否全部为非负数
	public boolean unitDenominator = true; // 运算数及目标数分母是否全部为1

	/**
	 * Holds {0,0} until normalizeTarget runs. A successful Fraction.parse replaces the whole
	 * array, so a denominator above 1 is kept, and finish later clears unitDenominator because of
	 * it.
	 */
	public long[] target = new long[2]; // 目标数分子, 目标数分母
	/**
	 * Only index 3 is read, in finish and only outside mode 0. When it is true, the operands keep
	 * their input order.
	 */
	public boolean[] options;

	public ExpressionSolver(String expression, String targetText, boolean[] options) {

		this.expression = expression;
		this.targetText = targetText;
		this.options = options;
	}

	/**
	 * Callers pass digit-only text, so the result is never negative. For example, "007" becomes
	 * 7/1 and targetText is rewritten as "7".
	 */
	private void parseTarget(String targetText) {

		if (targetText == null || targetText.length() == 0) {
			valid = false;
			errorMessage = "目标数格式有误";
		} else {
			BigInteger tmp = new BigInteger(targetText);
			if (tmp.compareTo(maxLong) == 1) {
				valid = false;
				errorMessage = "目标数过大：目标数的绝对值须小于2的63次方";
			} else {
				target[0] = tmp.longValue();
				target[1] = 1;
				this.targetText = String.valueOf(target[0]);
			}
		}

	}

	/**
	 * Stores one token at index count, in intOperands or in the parallel fraction arrays depending
	 * on mode. Every branch checks maxOperands first and reports failures through valid and
	 * errorMessage.
	 */
	private void addOperand(String operand, int operandType) {

		// 1: 普通非负整数, 2: 小数或分数, 3: 带括号或符号的数
		switch (operandType) {

		case 1: {
			BigInteger tmp = new BigInteger(operand);
			if (tmp.compareTo(maxInt) != 1) {
				if (count >= maxOperands) {
					valid = false;
					errorMessage = "运算数过多：最多支持" + maxOperands + "个运算数";
				} else {
					if (mode == 0) {
						intOperands[count++] = tmp.intValue();
					} else {
						operandTexts[count] = tmp.toString();
						parenthesized[count] = false;
						operandKinds[count] = 1;
						numerators[count] = tmp.longValue();
						denominators[count] = 1;
						// Java evaluates the array index before the right-hand side, so count - 1
						// already names the slot just filled.
						values[count++] = numerators[count - 1];
					}
				}
			} else if (tmp.compareTo(maxLong) != 1) {
				if (count >= maxOperands) {
					valid = false;
					errorMessage = "运算数过多：最多支持" + maxOperands + "个运算数";
				} else {
					if (mode == 1) {
						mode = 3;
					}
					if (mode == 0) {
						mode = 2;
						// The integers stored so far are copied into the new arrays before this
						// operand is written, so earlier operands keep their positions.
						convertIntOperands();
					}
					operandTexts[count] = tmp.toString();
					parenthesized[count] = false;
					operandKinds[count] = 1;
					numerators[count] = tmp.longValue();
					denominators[count] = 1;
					values[count++] = numerators[count - 1];
				}
			} else {
				// Beyond Long.MAX_VALUE each digit becomes a separate operand.
				addDigitOperands(operand);
			}
		}
			break;
		case 2: {
			long tmp[] = Fraction.parse(operand);
			if (tmp[1] == 0) {
				// A zero denominator from Fraction.parse is treated as unparseable text. Each run
				// of digits is then added as a separate integer, so runs "12" and "5" become
				// operands 12 and 5.
				addIntegerTokens(operand.replaceAll("[^0-9]", " "));
			} else {
				if (count >= maxOperands) {
					valid = false;
					errorMessage = "运算数过多：最多支持" + maxOperands + "个运算数";
				} else {
					if (mode == 1) {
						mode = 3;
					}
					if (mode == 0) {
						mode = 2;
						convertIntOperands();
					}
					operandTexts[count] = operand;
					parenthesized[count] = false;
					operandKinds[count] = 2;
					numerators[count] = tmp[0];
					denominators[count] = tmp[1];
					values[count++] = (double) numerators[count - 1] / denominators[count - 1];
				}
			}
		}
			break;
		case 3: {
			long tmp[] = Fraction.parse(operand);
			if (tmp[1] == 0) {
				addIntegerTokens(operand.replaceAll("[^0-9]", " "));
			} else {
				if (count >= maxOperands) {
					valid = false;
					errorMessage = "运算数过多：最多支持" + maxOperands + "个运算数";
				} else {
					if (mode == 1) {
						mode = 3;
					}
					if (mode == 0) {
						mode = 2;
						convertIntOperands();
					}
					operandTexts[count] = operand;
					// For example, "(-3)" gets false and "-3" gets true.
					parenthesized[count] = needsParens(operand);
					// Kind 3 is used only for a negative numerator. A bracketed non-negative value
					// still counts as kind 2.
					operandKinds[count] = tmp[0] >= 0 ? 2 : 3;
					numerators[count] = tmp[0];
					denominators[count] = tmp[1];
					values[count++] = (double) numerators[count - 1] / denominators[count - 1];
				}
			}
		}
			break;
		}
	}

	/**
	 * Rewrites full-width and bracket characters of the target to ASCII and blanks any other
	 * non-digit. It also notes whether any of . * / + - appears; brackets alone do not count.
	 */
	private void normalizeTarget() {

		char[] targetChars = this.targetText.toCharArray();
		boolean isFraction = false;
		for (int i = 0; i < targetChars.length; i++) {
			if (targetChars[i] == ' ')
				continue;
			if (targetChars[i] >= '0' && targetChars[i] <= '9')
				continue;
			switch (targetChars[i]) {
			case '[':
			case '{':
			case '（':
				targetChars[i] = '(';
				break;
			case ']':
			case '}':
			case '）':
				targetChars[i] = ')';
				break;
			case '。':
			case '.':
				targetChars[i] = '.';
				isFraction = true;
				break;
			case '×':
			case '*':
				targetChars[i] = '*';
				isFraction = true;
				break;
			case '÷':
			case '/':
				targetChars[i] = '/';
				isFraction = true;
				break;
			case ')':
			case '(':
				break;
			case '＋':
			case '+':
				isFraction = true;
				targetChars[i] = '+';
				break;
			case '－':
			case '-':
				targetChars[i] = '-';
				isFraction = true;
				break;
			default:
				targetChars[i] = ' ';
				break;
			}
		}

		// With none of those signs, all the digits are joined, so "1 2" is read as 12.
		if (!isFraction) {
			// --是正整数的情况
			parseTarget(this.targetText.replaceAll("[^0-9]", ""));
			if (!valid) {
				return;
			}
		} else {
			// Spaces are removed so that Fraction.parse sees compact text.
			this.targetText = String.valueOf(targetChars).replaceAll(" ", "");
			target = Fraction.parse(this.targetText);
			if (target[1] == 0) {
				// --不属于分数
				parseTarget(this.targetText.replaceAll("[^0-9]", ""));
				if (!valid) {
					return;
				}
			} else {
				// Setting mode to 1 before tokenize makes tokenize allocate the fraction arrays.
				if (target[0] < 0) {
					// --有负数的情况
					mode = 1;
				}
			}
		}
	}

	private void addIntegerTokens(String raw) {

		String[] tokens = raw.trim().split(" +");
		if (tokens.length != 0) {
			for (String token : tokens) {
				addOperand(token, 1);
				if (!valid) {
					return;
				}
			}
		}
	}

	/**
	 * Scans characters and rewrites full-width ones in place. A separator closes the open operand.
	 * A dot, left bracket, plus or minus can open one and raise its kind, while a right bracket, *
	 * or / only raises the kind of an open operand. For example, "3, -1.5" yields "3" of kind 1
	 * and "-1.5" of kind 3.
	 */
	private void tokenize() {

		/** 根据输入表达式确定运算数 */

		// 字符类别: 0 分隔, 1 小数点, 2 左括号或加减号, 3 右括号或乘除号
		int head = 0; // 是否处于运算数中
		// An operand without a digit, such as a lone "+", is dropped at the next separator.
		int hasDigit = 0; // 当前运算数是否含有数字
		int current = 1; // 当前运算数类型, 1: 整数, 2: 小数或分数, 3: 带括号或符号
		int first = 0; // 当前运算数起始位置
		char[] expressionChars = this.expression.toCharArray();

		// Only mode 1 can reach here. With count at 0, this only allocates empty arrays.
		if (mode > 0)
			convertIntOperands();

		for (int i = 0; i < expressionChars.length; i++) {
			if (expressionChars[i] >= '0' && expressionChars[i] <= '9') {
				if (head == 0) {
					head = 1;
					current = 1;
					first = i;
				}
				hasDigit = 1;
			} else {
				int cur;
				switch (expressionChars[i]) {
				case ' ':
					cur = 0;
					break;
				case '[':
				case '{':
				case '（':
					// Each rewrite falls through to its ASCII case, so the captured operand text
					// holds the ASCII character.
					expressionChars[i] = '(';
				case '(':
					cur = 2;
					break;
				case ']':
				case '}':
				case '）':
					expressionChars[i] = ')';
				case ')':
					cur = 3;
					break;
				case '×':
					expressionChars[i] = '*';
				case '*':
					cur = 3;
					break;
				case '＋':
					expressionChars[i] = '+';
				case '+':
					cur = 2;
					break;
				case '－':
					expressionChars[i] = '-';
				case '-':
					cur = 2;
					break;
				case '。':
					expressionChars[i] = '.';
				case '.':
					cur = 1;
					break;
				case '÷':
					expressionChars[i] = '/';
				case '/':
					cur = 3;
					break;
				default:
					cur = 0;
					break;
				}

				switch (cur) {
				case 0:
					if (head != 0 && hasDigit != 0) {
						addOperand(String.valueOf(expressionChars, first, i - first), current);
						if (!valid) {
							return;
						}
					}
					head = 0;
					break;
				case 1:
					if (head == 0) {
						head = 1;
						hasDigit = 0;
						current = 2;
						first = i;
					}
					if (current < 2) {
						current = 2;
					}
					break;
				case 2:
					if (head == 0) {
						head = 1;
						hasDigit = 0;
						current = 3;
						first = i;
					}
					if (current < 3) {
						current = 3;
					}
					break;
				case 3:
					// These characters never open an operand, so in "*2" the operand starts at the
					// 2.
					if (head != 0 && current < 3) {
						current = 3;
					}
					break;
				}
			}
		}
		// Flush the operand still open at the end of input, as the separator case does.
		if (head != 0 && hasDigit != 0) {
			addOperand(String.valueOf(expressionChars, first, expressionChars.length - first), current);
			if (!valid) {
				return;
			}
		}
		if (count == 0) {
			// --没有运算数
			valid = false;
			errorMessage = "请输入运算数";
		}
	}

	/**
	 * Each character becomes its own integer operand. solve passes digit-only text, so "1234"
	 * yields 1, 2, 3 and 4.
	 */
	private void addDigitOperands(String raw) {

		if (raw == null || raw.length() == 0) {
			return;
		} else {
			for (int i = 0; i < raw.length(); i++) {
				addOperand(String.valueOf(raw.charAt(i)), 1);
				if (!valid) {
					return;
				}
			}
		}
	}

	/**
	 * Allocates all six arrays at full capacity and copies the current int operands as n/1. Any
	 * earlier contents of those arrays are discarded.
	 */
	private void convertIntOperands() {

		operandTexts = new String[maxOperands];
		parenthesized = new boolean[maxOperands];
		operandKinds = new int[maxOperands];
		numerators = new long[maxOperands];
		denominators = new long[maxOperands];
		values = new double[maxOperands];
		if (count == 0) {
			return;
		} else {
			for (int i = 0; i < count; i++) {
				operandTexts[i] = String.valueOf(intOperands[i]);
				parenthesized[i] = false;
				operandKinds[i] = 1;
				numerators[i] = intOperands[i];
				denominators[i] = 1;
				values[i] = intOperands[i];
			}
		}
	}

	// 未被一对最外层括号整体包围时返回 true
	private boolean needsParens(String raw) {

		// "(1)+(2)" returns true because the balance reaches 0 at the first ')'. "((1)+(2))"
		// returns false because the balance stays above 0 until the final character, which the
		// loop does not visit.
		if (raw.charAt(0) != '(' || raw.charAt(raw.length() - 1) != ')') {
			return true;
		}
		int balance = 1;
		for (int i = 1; i < raw.length() - 1; i++) {
			if (raw.charAt(i) == '(') {
				balance++;
			}
			if (raw.charAt(i) == ')') {
				balance--;
			}
			if (balance == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins the operand texts with commas into expression, derives the nonNegative and
	 * unitDenominator flags, trims the arrays to count, and may reorder the operands.
	 */
	private void finish() {

		/** 装配运算数文本并整理运算数数据 */

		expression = "";
		if (mode == 0) {
			for (int i = 0; i < count; i++) {
				expression += String.valueOf(intOperands[i]);
				if (i != count - 1) {
					expression += ",";
				}
			}

		} else {
			for (int i = 0; i < count; i++) {
				expression += operandTexts[i];
				if (i != count - 1) {
					expression += ",";
				}
			}
		}

		if (target[1] > 1) {
			unitDenominator = false;
		}
		// nonNegative is not checked in mode 0. Int operands come from digit runs, and mode 0 is
		// only possible when the target was not negative.
		if (mode == 0) {
			intOperands = Arrays.copyOfRange(intOperands, 0, count);
		} else {
			if (target[0] < 0) {
				nonNegative = false;
			}
			for (int i = 0; i < count; i++) {
				if (numerators[i] < 0) {
					nonNegative = false;
				}
				if (denominators[i] > 1) {
					unitDenominator = false;
				}
			}
			operandTexts = Arrays.copyOfRange(operandTexts, 0, count);
			parenthesized = Arrays.copyOfRange(parenthesized, 0, count);
			operandKinds = Arrays.copyOfRange(operandKinds, 0, count);
			numerators = Arrays.copyOfRange(numerators, 0, count);
			denominators = Arrays.copyOfRange(denominators, 0, count);
			values = Arrays.copyOfRange(values, 0, count);
			// 选项 3 关闭时对运算数排序
			if (!options[3]) {
				// Operands are packed into objects so that all six parallel arrays are reordered
				// together, then written back in sorted order.
				List<Operand> operands = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					operands.add(new Operand(i, operandTexts[i], parenthesized[i], operandKinds[i], numerators[i],
							denominators[i], values[i]));
				}
				Collections.sort(operands, new OperandComparator());
				for (int i = 0; i < count; i++) {
					Operand o = operands.get(i);
					operandTexts[i] = o.text;
					parenthesized[i] = o.parenthesized;
					operandKinds[i] = o.kind;
					numerators[i] = o.numerator;
					denominators[i] = o.denominator;
					values[i] = o.value;
				}
			}

		}
	}

	/**
	 * Checks lengths in a fixed order, parses the target, then tokenizes. It returns this in every
	 * case, so callers read valid and errorMessage before using the arrays.
	 */
	public ExpressionSolver solve() {

		if (expression == null || expression.length() < 2) {
			valid = false;
			errorMessage = "请输入至少两个运算数";
			return this;
		}
		if (targetText == null || targetText.length() == 0) {
			valid = false;
			errorMessage = "请输入目标数";
			return this;
		} else if (expression.length() > 500) {
			valid = false;
			errorMessage = "运算数输入过长：最多输入500个字符";
			return this;
		} else if (targetText.length() > 200) {
			valid = false;
			errorMessage = "目标数输入过长：最多输入200个字符";
			return this;
		}
		normalizeTarget();
		if (!valid) {
			return this;
		}
		// Saves the mode set by target parsing, so each retry drops any promotion that tokenize
		// made.
		int initMode = mode;
		tokenize();
		if (!valid) {
			return this;
		}
		// Exactly one operand triggers the retries. "1.5" becomes 1 and 5 at step one. "1234"
		// stays one operand at step one and becomes 1, 2, 3, 4 at step two.
		if (count == 1) {
			/* 第一步; 尝试以分隔符处理 */
			mode = initMode;
			// Resetting count makes the retry overwrite from index 0. The arrays are reallocated
			// only if an operand promotes the mode again.
			count = 0;
			addIntegerTokens(expression.replaceAll("[^0-9]", " "));
			if (!valid) {
				return this;
			}
			if (count == 1) {
				/* 第二步: 分隔符失败, 尝试逐数处理 */
				mode = initMode;
				count = 0;
				addDigitOperands(expression.replaceAll("[^0-9]", ""));
				if (!valid) {
					return this;
				}
				if (count == 1) {
					/* 第三步: 逐数失败, 确认一个运算数, 结束 */
					valid = false;
					errorMessage = "请输入至少两个运算数";
					return this;
				}
			}
		}
		finish();
		return this;
	}
}
