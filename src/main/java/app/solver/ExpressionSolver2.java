/*
 * Searches for expressions that use every given integer operand with addition, subtraction,
 * multiplication, optional division and optional digit concatenation so that the result equals a
 * target fraction, and reports the matches to a Handler as text. run() picks one of three
 * depth-first searches. Each search writes a postfix token sequence into the shared operators
 * array, keeps a stack of double partial results in values, and undoes its writes after every
 * branch. When a complete sequence lands within 1e-6 of the target, recordSolution recomputes it
 * exactly with long or BigInteger fractions, turns it into bracketed infix and appends it to log.
 * The search ends early once stopReason becomes nonzero, either through setStatus from another
 * thread or when maxResults is reached.
 */
package app.solver;

import android.os.Handler;
import android.os.Message;

import app.model.ExpressionSolver;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Stack;

/***
 * 求24点算法类
 */
public final class ExpressionSolver2 implements StatusListener, Runnable{
    private final double EPSILON = 1e-08; //浮点数比较精度
    private int[] numbers;           //操作数缓存
    /**
     * Holds count operands and count-1 operators in postfix order; values >= 0 are operands, and
     * the operator codes are -1 add, -2 subtract, -4 multiply, -5 divide and -3 concatenate.
     */
    private int[] operators;         //操作符及操作数串缓存
    /**
     * Two slots per operand position: [2i] counts the opening brackets printed before operand i
     * and [2i+1] counts the closing brackets printed after it.
     */
    private int[] brackets;          //左右括号池
    /**
     * Two slots per operand position: [2i] is the operator printed after operand i and [2i+1] is
     * how many of its closing brackets come before that operator.
     */
    private int[] outputTokens;      //按照后缀表达式的顺序输出各个操作数或操作符的缓存的索引及数量
    /**
     * Holds one triple per pending subexpression while the postfix sequence is replayed: first
     * operand position, last operand position, and top operator (-3 for a single operand).
     */
    private int[] tokenStack;        //数据栈，用于还原出后缀表达式
    /**
     * Stack of double partial results; the search methods track its top with the left index, where
     * -1 means empty.
     */
    private double[] values;         //结果缓存
    /**
     * For each values entry, the operator that produced it, or -3 for a plain or concatenated
     * operand.
     */
    private int[] valueOps;          //结果对应操作符缓存
    /**
     * For each values entry, the right operand of the operation that produced it, or the value
     * itself for operands. searchGrouped compares against it to keep the operands of repeated + -
     * * / in non-increasing order.
     */
    private double[] valueCopies;    //结果复本数组，用于排除重复的表达式
    /**
     * Pairs of (distinct operand, remaining uses) in descending operand order; only the first
     * pairCount slots are used.
     */
    private int[] groupedValues;     //(合并相同操作数后的)操作数及重复次数缓存
    /**
     * Each entry is the smallest power of ten strictly greater than an operand, e.g. 10 for 7 and
     * 100 for 10. It is indexed by operand position in fixed-order mode and by the count slot of
     * groupedValues otherwise.
     */
    private double[] powersOfTen;    //操作数10次幂缓存
    /**
     * concatFactors[d+1] holds the power for the operand placed at token d, so a concatenation at
     * token d+1 shifts the left value by the right operand's digit count.
     */
    private double[] concatFactors;  //连结时使用的10次幂缓存
    private final int count;         //操作数数量
    /**
     * [0] is the numerator and [1] the denominator of the goal.
     */
    private final long[] target;     //目标值
    /**
     * Only the double screen in the searches uses this; recordSolution compares exact fractions
     * against target.
     */
    private final double targetValue;//目标值(需要计算之后核对)
    private final int maxResults;    //最大展示结果数量
    private final boolean allowDivision;  //使用除法
    private final boolean allowBrackets;  //使用括号
    private final boolean allowConcat;    //使用连结
    private final boolean fixedOrder;     //明确约定组的顺序
    private boolean useBigInt;       //用BigInteger处理溢出
    private final Handler handler;   //通过异步UI线程显示计算结果
    private StringBuilder log;       //计算结果
    /**
     * 0 means running, 1 result limit reached, 2 time limit, 3 stopped, matching the summary texts
     * in run. It is volatile because setStatus may write it from another thread.
     */
    private volatile int stopReason; //计算被终止的原因
    private long startTime;          //开始计算时间戳
    private long elapsedTime;        //计算用时(ms)
    private int resultCount;         //找到的结果数量
    /**
     * Set by applyOp when a division leaves a nonzero remainder, and cleared at the start of each
     * recordSolution.
     */
    private boolean hasRemainder;    //分数结果开关
    /**
     * Also set when concatenation is not possible; recordSolution clears it and drops the
     * candidate.
     */
    private boolean divisionByZero;  //被零整除
    private int pairCount;           //(合并相同操作后缓存的)样本数量

    public ExpressionSolver2(ExpressionSolver solver, int maxResults, Handler handler){
        this.log = new StringBuilder();
        this.elapsedTime = 0;
        this.resultCount = 0;
        this.useBigInt = false;
        this.stopReason = 0;
        this.hasRemainder = false;
        this.divisionByZero = false;
        this.handler = handler;

        // The operands are cloned because run sorts numbers and recordSolution overwrites it.
        this.numbers = solver.intOperands.clone();
        this.count = this.numbers.length;
        this.target = solver.target.clone();
        // Example: a target of {24,1} gives 24.0.
        this.targetValue = (double)this.target[0] / this.target[1];
        this.allowDivision = solver.options[0];
        this.allowBrackets = solver.options[1];
        this.allowConcat = solver.options[2];
        this.fixedOrder = solver.options[3];
        this.maxResults = maxResults;

        // A postfix sequence with count operands has exactly count-1 operators, so its length is
        // count*2-1.
        this.operators = new int[count*2-1];
        this.brackets = new int[count*2];
        // Three ints per stack entry, with at most count entries.
        this.tokenStack = new int[count*3];
        this.outputTokens = new int[count*2];
        this.values = new double[count];
        this.valueOps = new int[count];
        // valueCopies and groupedValues are only read by searchGrouped, so they are allocated only
        // for unordered mode.
        if(!this.fixedOrder){
            this.valueCopies = new double[count];
            this.groupedValues = new int[count*2];
        }
        if(this.allowConcat){
            this.powersOfTen = new double[count*2];
            this.concatFactors = new double[count*2-1];
        }
        // Timing starts at construction, so elapsedTime includes any delay before run starts.
        this.startTime = System.currentTimeMillis();
    }

    /***
     * 合并相同操作数后的搜索方法
     * @param depth 操作符索引
     * @param left 左侧结果索引
     * @param index 操作数索引
     */
    private void searchGrouped(int depth, int left, int index){
        // Checked on every call so that a stop request unwinds the whole recursion quickly.
        if(stopReason != 0) return;
        // Once all count*2-1 tokens are placed, exactly one value remains in values[0]. The 1e-6
        // screen admits candidates that recordSolution then checks exactly.
        if(depth == count*2-1){
            if(Math.abs(values[0] - targetValue) < 1e-06)
                recordSolution();
        }else{
            // First branch: combine the top two stack entries, which is only possible when at
            // least two exist (left > 0).
            if(left > 0){
                double l = values[left-1], r = values[left];
                int lop = valueOps[left-1], rop = valueOps[left];
                double lC = valueCopies[left-1], rC = valueCopies[left];

                // ltr means r <= l and rlr means r <= the left entry's previous right operand,
                // both with a 1e-6 tolerance. Together they fix a single order among equivalent
                // operand arrangements.
                boolean ltr = r < 1e-06 + l, rlr = r < 1e-06 + lC;
                //l > 0, r > 0
                boolean llz = l > EPSILON, rlz = r > EPSILON;
                // Dividing by 1 is skipped because multiplying by 1 gives the same value.
                boolean rightNotOne = r < 0.99999999 || r > 1.00000001;

                // Sums and differences are never the right operand of + or -, so a+(b+c) is left
                // to the form (a+b)+c.
                if(rop < -2){ //r不是加减运算的结果
                    // Adding to a non-sum needs r <= l, and extending a sum needs r <= its last
                    // addend. For example, 8+5+1 is built but 8+1+5 and 1+5+8 are not.
                    if((lop < -2 && ltr) || (lop == -1 && rlr)){
                        values[left-1] = l + r; valueOps[left-1] = -1;
                        valueCopies[left-1] = r;
                        operators[depth] = -1;
                        searchGrouped(depth+1, left-1, index);
                    }
                    // r <= l keeps every difference nonnegative, r > 0 rules out subtracting zero,
                    // and a chain of subtractions must have non-increasing subtrahends. A
                    // difference never gets a further addition, since (a+c)-b gives the same
                    // value.
                    if(ltr && rlz &&
                            ((lop == -2 && rlr) || (lop != -2)))//l >= r
                    {
                        values[left-1] = l - r; valueOps[left-1] = -2;
                        valueCopies[left-1] = r;
                        operators[depth] = -2;
                        searchGrouped(depth+1, left-1, index);
                    }
                }

                //rop > -4 == r不是乘除运算的结果
                if(rop > -4 && (allowBrackets || ( lop<-2 && rop==-3))){
                    // A quotient on the left fails both tests, so (a/b)*c is left to the form
                    // (a*c)/b.
                    if((lop == -4 && rlr) || (lop > -4 && ltr)){
                        values[left-1] = l * r; valueOps[left-1] = -4;
                        valueCopies[left-1] = r;
                        operators[depth] = -4;
                        searchGrouped(depth+1, left-1, index);
                    }
                    //l > 0, r > 0, r != 1
                    if(allowDivision && llz && rlz && rightNotOne &&
                            ((lop == -5 && rlr) || (lop != -5))){
                        values[left-1] = l / r; valueOps[left-1] = -5;
                        valueCopies[left-1] = r;
                        operators[depth] = -5;
                        searchGrouped(depth+1, left-1, index);
                    }
                }

                //左右均为操作数且左值不为0时，将两者连结
                if(allowConcat && lop == -3 && llz){
                    // The token just before is the right operand; if it is a concatenation marker,
                    // the right side is already multi-digit. Digits are therefore appended one
                    // operand at a time, e.g. ((1 2) 3) but never (1 (2 3)).
                    if(rop == -3 && operators[depth-1] != -3){
                        // Example: l=12 and r=3 with a factor of 10 give 123.
                        values[left-1] = concatFactors[depth]*l + r;
                        valueOps[left-1] = -3; valueCopies[left-1] = values[left-1];
                        operators[depth] = -3;
                        searchGrouped(depth+1, left-1, index);
                    }
                }

                // Deeper calls overwrite both slots, because values[left] is reused by the next
                // push. Both entries are put back before the push branch runs.
                values[left-1] = l; valueOps[left-1] = lop; valueCopies[left-1] = lC;
                values[left] = r; valueOps[left] = rop; valueCopies[left] = rC;
            }//end of 左值运算

            // Second branch: push one remaining operand, chosen per distinct value rather than per
            // position so that equal operands do not produce duplicate orderings.
            if(index < count){
                //组合数组是从0下标开始的
                for(int i = 1; i < pairCount; i += 2)//索引 i-1为组合数,i为次数
                {
                    if(groupedValues[i] > 0){//次数>0，表示还有
                        if(allowConcat)
                            concatFactors[depth+1] = powersOfTen[i];
                        values[left+1] = groupedValues[i-1];
                        valueOps[left+1] = -3;
                        valueCopies[left+1] = groupedValues[i-1];
                        // Operands are stored by value (>= 0) in operators, which is how
                        // recordSolution tells them apart from operator codes.
                        operators[depth] = groupedValues[i-1]; //将此组合数记录在操作符存储区中

                        // A use is taken before the recursive call and returned after it, so
                        // sibling branches see the original counts.
                        groupedValues[i]--;
                        searchGrouped(depth+1, left+1, index+1);
                        groupedValues[i]++;
                    }
                }
            }//end of 右值运算
        }
    }

    // 不使用括号时的搜索方法
    // 将操作符和操作数都记录到operators中，并用负数表示操作符
    private void searchOperators(int depth, int left, int index, int low) {
        // Uses the same token layout and arguments as searchBasic, but also tracks valueOps
        // because the rules here look at both operands.
        if(stopReason != 0) return;
        if(depth == count*2-1){//操作数和操作符均选择完毕
            if(Math.abs(values[0] - targetValue) < 1e-06)
                recordSolution();
        }else{
            if(left > 0){
                double l = values[left-1], r = values[left];
                int lop = valueOps[left-1];
                // + and - are tried only when the right entry is not a sum or difference.
                if(low < -2){
                    values[left-1] = l + r; valueOps[left-1] = -1;
                    operators[depth] = -1; // 均用负数表示操作符
                    searchOperators(depth+1, left-1, index, -1);
                    // Subtracting zero repeats adding zero, so it is skipped.
                    if(r < -EPSILON || r > EPSILON){
                        values[left-1] = l - r; valueOps[left-1] = -2;
                        operators[depth] = -2;
                        searchOperators(depth+1, left-1, index, -2);
                    }
                }

                // * and / need a left entry that is not a sum or difference and a right entry that
                // is a plain operand. For example, (1+2)*3 is rejected, while 1+2*3 is built as 1,
                // then 2*3, then +, so every accepted expression reads correctly under normal
                // precedence.
                if(lop < -2 && low == -3){
                    values[left-1] = l * r; valueOps[left-1] = -4;
                    operators[depth] = -4;
                    searchOperators(depth+1, left-1, index, -4);
                    if(allowDivision){
                        // The divisors 0, 1 and -1 are skipped: 0 cannot divide, and the other two
                        // repeat a product by the same value.
                        if((r < -EPSILON || r > EPSILON) && (r < 0.99999999 || r > 1.00000001) && (r < -1.00000001 || r > -0.99999999)){
                            values[left-1] = l / r; valueOps[left-1] = -5;
                            operators[depth] = -5;
                            searchOperators(depth+1, left-1, index, -5);
                        }
                    }
                }
                // Restores both entries; the right entry's operator is exactly low.
                values[left-1] = l; valueOps[left-1] = lop;
                values[left] = r; valueOps[left] = low;
            }//end of 左值运算

            if(index < count){
                valueOps[left+1] = -3;
                values[left+1] = numbers[index];
                operators[depth] = numbers[index];
                searchOperators(depth+1, left+1, index+1, -3);

                // Concatenation reads the following operands in place and skips a leading zero.
                if(allowConcat && numbers[index] != 0){
                    double opVal = numbers[index];
                    for(int times=1; times<count-index; ++times)
                    {
                        // Example: operands 1,2,3 at index 0 give 12 after one step and 123 after
                        // two, each power taken from powersOfTen for the appended operand.
                        opVal = opVal*powersOfTen[index+times] + numbers[index+times];
                        valueOps[left+1] = -3;
                        values[left+1] = opVal;
                        // Writes each appended digit followed by a -3 marker, so 1,2,3 become the
                        // tokens 1 2 -3 3 -3. The search then resumes past them with the joined
                        // number as a single operand.
                        operators[times*2+depth-1] = numbers[index+times];
                        operators[times*2+depth] = -3;
                        searchOperators(times*2+depth+1, left+1, index+times+1, -3);
                    }
                }
            }//end of 右值运算
        }//end of Value Ops
    }

    /**
     * 二分数值运算
     * @return 返回[0=num,1=den]形式的数组
     */
    private String[] applyOp(String[] left, String[] right, int operator) {//不处理圆括号
        // Fractions travel as decimal strings [numerator, denominator] and are never reduced. When
        // a step fails, {"0","0"} is returned with divisionByZero set.
        String[] result = {"0","0"};
        // Long arithmetic is used when run's size estimate stays below the long range.
        if (!useBigInt) {
            long leftNum = Long.parseLong(left[0]), leftDen = Long.parseLong(left[1]);
            long rightNum = Long.parseLong(right[0]), rightDen = Long.parseLong(right[1]);
            long resNum = 0, resDen = 0;
            switch (operator) {
                case -1: //加
                    resNum = leftDen * rightNum + leftNum * rightDen;
                    resDen = leftDen * rightDen;
                    break;
                case -2: //减
                    resNum = leftNum * rightDen - leftDen * rightNum;
                    resDen = leftDen * rightDen;
                    break;
                case -4: //乘
                    resNum = leftNum * rightNum;
                    resDen = leftDen * rightDen;
                    break;
                case -5: //除
                    resNum = leftNum * rightDen;
                    resDen = leftDen * rightNum;
                    // A zero denominator after inverting the right fraction means division by
                    // zero.
                    if (resDen == 0) {
                        divisionByZero = true;
                        return result;
                    }
                    //余数取绝对值
                    if (Math.abs(resNum) % Math.abs(resDen) != 0)
                        hasRemainder = true;
                    break;
                case -3: //连结
                    // Concatenation joins the decimal strings, so "12" and "3" become "123". It
                    // needs whole numbers and a nonzero left; otherwise the flag reports failure.
                    if(leftNum != 0 && leftDen == 1 && rightDen == 1)
                    {
                        result[0] = left[0] + right[0];
                        result[1] = "1";
                        return result;
                    }
                    divisionByZero = true;//表示出错
                    return result;
                default:
                    break;
            }
            result[0] = String.valueOf(resNum);
            result[1] = String.valueOf(resDen);
        } else { //数值溢出，使用BigInteger进行计算
            // Follows the same rules as the long branch, without size limits.
            BigInteger leftNum = new BigInteger(left[0]), leftDen = new BigInteger(left[1]);
            BigInteger rightNum = new BigInteger(right[0]), rightDen = new BigInteger(right[1]);
            BigInteger resNum = new BigInteger("0"), resDen = new BigInteger("0");
            switch (operator) {
                case -1:
                    resNum = leftDen.multiply(rightNum).add(leftNum.multiply(rightDen));
                    resDen = leftDen.multiply(rightDen);
                    break;
                case -2:
                    resNum = leftNum.multiply(rightDen).subtract(leftDen.multiply(rightNum));
                    resDen = leftDen.multiply(rightDen);
                    break;
                case -4:
                    resNum = leftNum.multiply(rightNum);
                    resDen = leftDen.multiply(rightDen);
                    break;
                case -5:
                    resNum = leftNum.multiply(rightDen);
                    resDen = leftDen.multiply(rightNum);
                    if (resDen.equals(BigInteger.ZERO)) {
                        divisionByZero = true;
                        return result;
                    }
                    //余数取绝对值
                    if (!resNum.abs().mod(resDen.abs()).equals(BigInteger.ZERO))
                        hasRemainder = true;
                    break;
                case -3:
                    if(!leftNum.equals(BigInteger.ZERO) && leftDen.equals(BigInteger.ONE) && rightDen.equals(BigInteger.ONE))
                    {
                        result[0] = left[0] + right[0];
                        result[1] = "1";
                        return result;
                    }
                    divisionByZero = true;
                    return result;
                default:
                    break;
            }
            result[0] = String.valueOf(resNum);
            result[1] = String.valueOf(resDen);
        }
        return result;
    }

    // 核对结果并记录，生成括号信息
	private void recordSolution(){
	    // The flag is cleared first so that it reflects only this expression.
	    hasRemainder = false;
        //Java的栈是线程安全的
        Stack<String> resultNR = new Stack<>();
        String[] leftNR = {"0","1"};
        String[] rightNR = {"0","1"};

        // 先计算，并保存计算结果
        for(int i=0; i < operators.length; ++i){
            int currOp = operators[i]; //-1为加，-2为减，-4为乘，-5为除,-3为并
            if(currOp < 0){
                rightNR[0] = resultNR.pop();
                rightNR[1] = resultNR.pop();
                leftNR[0] = resultNR.pop();
                leftNR[1] = resultNR.pop();
                String[] stResult = applyOp(leftNR, rightNR, currOp);
                // A failed step discards the candidate without counting it and resets the flag for
                // the next one.
                if(divisionByZero){
                    divisionByZero = false;
                    return;
                }else{
                    resultNR.push(stResult[1]);
                    resultNR.push(stResult[0]);
                }
            }else{
                // An operand becomes the fraction value/1.
                resultNR.push("1"); resultNR.push(String.valueOf(currOp));
            }
        }
        BigInteger valueNum = new BigInteger(resultNR.pop());
        BigInteger valueDen = new BigInteger(resultNR.pop());
        BigInteger targetNum = new BigInteger(String.valueOf(target[0]));
        // Cross-multiplication compares num/den with the target exactly without reducing either
        // fraction; e.g. 48/2 matches 24/1 because 48*1 == 2*24.
        if(valueNum.multiply(new BigInteger(String.valueOf(target[1]))).equals(valueDen.multiply(targetNum)))
        {
            //以后缀表达式计算方式记录结果(Reversed Polish Notation)
            //然后去除多余的括号，按照中缀表达式的记录方式记录结果
            ++resultCount;
            int tokenIndex = 0, operandCount = 0, outputIndex = 0;
            Arrays.fill(this.brackets,0);//重新清0
            Arrays.fill(this.outputTokens,0);
            // In unordered mode, the operands are copied into numbers in the order they appear in
            // the postfix sequence, because the printing below reads operands by position.
            if(!fixedOrder){//输出计算用的数字
                for(int i = 0; i < operators.length; ++i)
                if(operators[i] >= 0)
                    numbers[outputIndex++] = operators[i];
            }

            //使用逆波兰表达式计算并加括号
            //-5为除,-4为乘，-3为并，-2为减，-1为加，0~无穷大为操作数
            for(int curr : operators){
                int rightOp = 0, rightLast = 0, leftLast = 0, leftFirst = 0, rightFirst = 0, leftOp = 0;
                if(curr >= 0){//操作对象
                    tokenStack[tokenIndex++] = operandCount++;//位置
                    tokenStack[tokenIndex++] = operandCount-1;//组
                    tokenStack[tokenIndex++] = -3;//操作符
                }else{//操作符
                    rightOp = tokenStack[--tokenIndex];
                    rightLast = tokenStack[--tokenIndex];
                    rightFirst = tokenStack[--tokenIndex];
                    //为r1对应的操作数加括号
                    if (curr < -3) {//乘或除
                        if (rightOp > -3) {//右操作数为加减运算
                            brackets[rightFirst*2]++; //左括号数量
                            brackets[rightLast*2+1]++; //右括号数量
                        }
                    }
                    //为r2对应的操作数加括号
                    leftOp = tokenStack[--tokenIndex];
                    leftLast = tokenStack[--tokenIndex];
                    leftFirst = tokenStack[--tokenIndex];
                    if (curr < -3) {
                        if (leftOp > -3) {
                            brackets[leftFirst*2]++;
                            brackets[leftLast*2+1]++;
                        }
                    }

                    // The operator is printed after its left side's last operand, following the
                    // closing brackets already counted there. Later operators close groups that
                    // end further right, so this count is final. Example: 1 2 -1 3 -4 gives
                    // brackets[0]=1 and brackets[3]=1, with outputTokens starting -1,0,-4,1, which
                    // prints as (1+2)*3.
                    outputTokens[leftLast*2] = curr; outputTokens[leftLast*2+1] = brackets[leftLast*2+1];
                    tokenStack[tokenIndex++] = leftFirst;
                    tokenStack[tokenIndex++] = rightLast;
                    tokenStack[tokenIndex++] = curr;
                }
            }
            // -1 never equals a bracket index, so no operator follows the last operand.
            outputTokens[count*2-1] = -1; //最后一个操作数后无操作符

            // Numbers each line and adds extra tabs below 100 and below 10 to keep the columns
            // aligned.
            log.append(" " + resultCount + ":\t");
            if(resultCount < 100) log.append("\t");
            if(resultCount < 10) log.append("\t");
            for(int i = 0; i < count; ++i)
            {
                int opKind = outputTokens[i*2];
                int opAt = outputTokens[i*2+1];
                // Concatenation (-3) falls to the default case, so joined operands print with no
                // symbol between them.
                for(int k=1; k<=brackets[i*2]; ++k) log.append('(');
                log.append(numbers[i]);
                // k counts the closing brackets written so far; the operator is written when k
                // reaches opAt.
                for(int k=0; k<=brackets[i*2+1]; ++k){
                    if(k > 0)
                        log.append(')');
                    if(k==opAt){
                        switch(opKind)
                        {
                            case -1: //加运算符+
                                log.append('+');
                                break;
                            case -2: //减运算符-
                                log.append('-');
                                break;
                            case -4: //乘运算符×
                                log.append('*');
                                break;
                            case -5: //除运算符÷
                                log.append('/');
                                break;
                            default:
                                break;
                        }
                    }
                }
            }//end for

            // The fraction marker is added only when the target is a whole number and a division
            // left a remainder.
            if (hasRemainder && target[1] == 1)
                log.append("......分数解");
            log.append("\n");

            // Reaching the limit sets stopReason so that every search frame returns; the rest of
            // the log is sent by run.
            if (resultCount == maxResults) {//达到展示上限
                stopReason = 1;
                return;
            }
            // Sends after each of the first nine results, then every tenth up to 90, then every
            // hundredth, to limit the number of messages to the handler.
            if (resultCount < 10 || (resultCount < 100 && resultCount % 10 == 0) || resultCount % 100 == 0) {
                sendResult();
            }//end of 显示结果
        }//end of 记录结果
    }

	/***
	 * 操作数未分组的搜索方法（允许使用括号）
	 * @param depth 操作符索引
	 * @param left 左侧结果索引
	 * @param index 操作数索引
	 * @param low 上一步的操作符
     */
	private void searchBasic(int depth, int left, int index, int low){
        // depth is the next free token slot, left the top of values (-1 when empty), index the
        // next operand in numbers, and low the operator that produced the top entry (-3 for an
        // operand).
        if(stopReason != 0) return;
        if(depth == count*2-1){//操作数和操作符均选择完毕
            if(Math.abs(values[0] - targetValue) < 1e-06)
                recordSolution();
        }else{
            if(left > 0){
                double l = values[left-1], r = values[left];

                // A sum or difference is never the right side of + or -, so a+(b+c) is left to the
                // form (a+b)+c.
                if(low < -2){ //避免符号冗余
                    values[left-1] = l + r;
                    operators[depth] = -1;
                    searchBasic(depth+1, left-1, index, -1);
                    if(r < -EPSILON || r > EPSILON){
                        values[left-1] = l - r;
                        operators[depth] = -2;
                        searchBasic(depth+1, left-1, index, -2);
                    }
                }

                // For the same reason, a product or quotient is never the right side of * or /.
                if(low > -4){
                    values[left-1] = l * r;
                    operators[depth] = -4;
                    searchBasic(depth+1, left-1, index, -4);

                    if(allowDivision){
                        if((r < -EPSILON || r > EPSILON) && (r < 0.99999999 || r > 1.00000001) && (r < -1.00000001 || r > -0.99999999)){
                            values[left-1] = l / r;
                            operators[depth] = -5;
                            searchBasic(depth+1, left-1, index, -5);
                        }
                    }
                }
                // Recursive calls overwrite values[left-1], and on a push also values[left], so
                // both are restored before the push branch.
                values[left-1] = l;
                values[left] = r;
            }//end of 左值运算

            if(index < count){//还有数字未被取用
                values[left+1] = numbers[index];
                operators[depth] = numbers[index];
                // Passing -3 marks the new top as an operand for the pruning rules.
                searchBasic(depth+1, left+1, index+1, -3);

                if(allowConcat && numbers[index] != 0){
                    double opVal = numbers[index];
                    for(int times=1; times<count-index; ++times)
                    {
                        opVal = opVal*powersOfTen[index+times] + numbers[index+times];
                        values[left+1] = opVal;
                        operators[times*2+depth-1] = numbers[index+times];
                        operators[times*2+depth] = -3;
                        // The joined number is passed with low -3, so it is treated like a single
                        // operand.
                        searchBasic(times*2+depth+1, left+1, index+times+1, -3);
                    }
                }
            }//end of 右值运算
        }//end of Op
    }

    public void sendResult()
    {
        // what=1 carries a partial batch. The log is cleared afterwards so that each message holds
        // only lines not sent before.
        Message message = handler.obtainMessage(1, 0, 0, log.toString());
        handler.sendMessage(message);
        log.setLength(0);
    }

    @Override
    public void setStatus(int status){
        // May be called from another thread; the searches read the value on each call and return
        // once it is nonzero.
        stopReason = status;
    }

    @Override
    public void run(){
        //预览检测计算范围(达到long的范围)
        if (!allowConcat) {//未使用连接模式
            // A rough bound on intermediate sizes is the product of (operand+1). For example,
            // 13,13,13,13 gives 14^4 = 38416, far below the 9.2e18 threshold near Long.MAX_VALUE,
            // so long arithmetic is kept.
            double estimator = 1L;
            for (int i = 0; i < count; ++i) {
                estimator *= (numbers[i] + 1);
            }
            if (estimator > 9.2E18) {
                useBigInt = true;
            }
        } else {//使用了连接模式
            double estimator = 1L;
            for (int i = 0; i < count; ++i) {
                // With concatenation, each operand contributes its power of ten, e.g. 10 for 7 and
                // 100 for 25; these values are stored for the fixed-order searches.
                double p = 10L;
                while (numbers[i] > p - EPSILON) p *= 10; //10^1,10^2,10^3...
                powersOfTen[i] = p;
                estimator *= p;
            }
            if (estimator > 9.2E18) {
                useBigInt = true;
            }
        }

        if(!fixedOrder){
            // Sorting puts equal operands next to each other so they can be counted.
            Arrays.sort(numbers);
            int repeated = 0;
            for(int i=1; i<count; ++i){
                if(numbers[i] == numbers[i-1]) repeated++;
            }

            // Each distinct value takes two slots.
            pairCount = (count-repeated)*2;
            int index = 0, times=1;
            // Scans from the largest value down, so groups are stored in descending order; e.g.
            // sorted 1,1,5,8 gives {8,1,5,1,1,2} with pairCount 6.
            for(int i=count-1;i>=0;--i)
            {//索引 i-1为组合数,i为次数
                if (i == 0 || numbers[i] != numbers[i - 1]){
                    groupedValues[index++] = numbers[i];
                    groupedValues[index++] = times;
                    times=1;
                }
                else
                    ++times;
            }

            if (allowConcat) {
                for (int index2 = 0; index2 < pairCount - 1; index2 += 2) {
                    double p = 10L;
                    while (groupedValues[index2] > p - EPSILON) p *= 10; //10^1,10^2,10^3...
                    // Stored in the odd slot that holds the group's count, which is the index
                    // searchGrouped uses to fill concatFactors.
                    powersOfTen[index2 + 1] = p;
                }
            }//end of 预处理(分组)
        }

        try{
            // Fixed order uses searchBasic with brackets and searchOperators without them;
            // otherwise the grouped search runs. Each search starts with an empty stack (left -1)
            // and -3 as the previous operator.
            if(fixedOrder)
                if (allowBrackets){
                    searchBasic(0, -1, 0, -3);
                }
                else{
                    searchOperators(0,-1,0,-3);
                }
            else
            {
                searchGrouped(0,-1,0);
            }
        }
        catch(Exception exception){
            // Any exception during the search ends the run with a what=0 message, arg1 20000,
            // carrying the log collected so far.
            log.append("\n出现未知错误！");
            Message message = handler.obtainMessage(0, 20000, 0, log.toString());
            handler.sendMessage(message);
            return;
        }

        elapsedTime = System.currentTimeMillis() - startTime;
        switch(stopReason){
            case 0:
                log.append("共找到"+resultCount+"个结果");
                break;
            case 1:
                log.append("达到显示上限，共显示"+resultCount+"个结果");
                break;
            case 2:
                log.append("计算时间达到上限，共找到"+resultCount+"个结果");
                break;
            case 3:
                log.append("计算被终止，共找到"+resultCount+"个结果");
                break;
            default:
                log.append("共找到"+resultCount+"个结果");
                break;
        }

        // Capped at 100000 ms before being placed in an int message field.
        if(elapsedTime > 100000)
            elapsedTime = 100000;
        // what=0 marks the final message; arg1 is 0 after a full search and otherwise the elapsed
        // milliseconds.
        Message message = handler.obtainMessage(0, (stopReason == 0)?0:(int)elapsedTime, 0, log.toString());
        handler.sendMessage(message);
    }
}
