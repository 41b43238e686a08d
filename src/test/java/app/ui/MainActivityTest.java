/*
 * Drives MainActivity under Robolectric through field text and button clicks, checking the result
 * view for solving, stopping, the time limit and puzzle generation. Worker threads post to the
 * main looper, which Robolectric runs only when told, so tests that start a job poll with
 * awaitResult, while validation messages are shown during the click and read at once. tearDown
 * presses Stop so a long run does not outlive its test.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import calc.util.Fraction;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Nine distinct primes with every option on: a search that runs far past the time limit.
	private static final String LONG_RUN = "2 3 5 7 11 13 17 19 23";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through onCreate, so the fields and listeners exist before
		// each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		activity.findViewById(R.id.stop).performClick();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void check(int id, boolean checked) {
		((CheckBox) activity.findViewById(id)).setChecked(checked);
	}

	private String result() {
		return ((TextView) activity.findViewById(R.id.result)).getText().toString();
	}

	/** Idles the main looper until the result holds the text, for at most ten seconds. */
	private String awaitResult(String text) throws InterruptedException {
		// Each pass sleeps to give the worker thread time, then idles the looper so its posted
		// messages reach the result view.
		for (int i = 0; i < 1000 && !result().contains(text); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The text is returned even if it never appeared, so a failing assertion prints what was
		// shown.
		return result();
	}

	private String solve(String operands, String target) throws InterruptedException {
		type(R.id.operands, operands);
		type(R.id.target, target);
		activity.findViewById(R.id.solve).performClick();
		// Every solver run's closing summary ends with this text, as the assertions below show, so
		// it marks a finished run.
		return awaitResult("个结果");
	}

	@Test
	public void wholeNumbersFindTheFractionalSolution() throws InterruptedException {
		String result = solve("3 3 8 8", "24");
		// The first line echoes the operands joined by commas, an arrow and the target.
		assertTrue(result, result.startsWith("3,3,8,8 → 24\n"));
		// 3 3 8 8 reaches 24 only through a fractional step, 8/(3-8/3) = 8/(1/3) = 24, and that
		// line carries its own marker.
		assertTrue(result, result.contains("8/(3-8/3)......分数解\n"));
		assertTrue(result, result.endsWith("共找到1个结果"));
	}

	@Test
	public void fractionsAndNegativesAreSolvedExactly() throws InterruptedException {
		String result = solve("1/2 3 -4 6", "24");
		assertTrue(result, result.startsWith("1/2,3,-4,6 → 24\n"));
		// 6/(1/2) - 3*(-4) = 12 + 12 = 24, with the negative operand bracketed in the printed
		// expression.
		assertTrue(result, result.contains("\t6/(1/2)-3*(-4)\n"));
		assertTrue(result, result.endsWith("共找到6个结果"));
	}

	@Test
	public void aHarmlessMistakeShowsItsMessage() {
		type(R.id.operands, "3 3 8 8");
		type(R.id.target, "");
		// Validation runs on the main thread before any worker starts, so the message is there
		// right after the click.
		activity.findViewById(R.id.solve).performClick();
		assertEquals("请输入目标数", result());
	}

	private void startLongRun() {
		type(R.id.operands, LONG_RUN);
		type(R.id.target, "1000000007");
		// Concatenation is switched on so the search runs far past the time limit.
		check(R.id.concat, true);
		activity.findViewById(R.id.solve).performClick();
	}

	@Test
	public void stopEndsTheRun() throws InterruptedException {
		startLongRun();
		// Stop sends status 3, yet the run still posts its closing summary, which names the stop.
		activity.findViewById(R.id.stop).performClick();
		assertTrue(awaitResult("个结果").contains("计算被终止，共找到"));
	}

	@Test
	public void theTimeLimitEndsALongRun() throws InterruptedException {
		startLongRun();
		// Advancing the clock past TIME_LIMIT runs the delayed setStatus(2) posted by solve.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.TIME_LIMIT + 1));
		assertTrue(awaitResult("个结果").contains("计算时间达到上限，共找到"));
	}

	@Test
	public void generateShowsNumbersAndASolutionReachingTheGoal() throws InterruptedException {
		type(R.id.target, "24");
		activity.findViewById(R.id.generate).performClick();
		// Waits for any space; with the other fields left as the layout gives them, the test
		// expects four numbers from 1 to 13 and then one expression.
		String[] parts = awaitResult(" ").trim().split(" ");
		assertEquals(5, parts.length);
		for (int i = 0; i < 4; i++) {
			int number = Integer.parseInt(parts[i]);
			assertTrue(number >= 1 && number <= 13);
		}
		// Fraction.parse checks that the expression evaluates exactly to 24.
		assertArrayEquals(new long[] { 24, 1 }, Fraction.parse(parts[4]));
	}

	@Test
	public void generateReportsNoPuzzleAndErrors() throws InterruptedException {
		type(R.id.target, "24");
		// Two numbers no greater than 1 cannot reach 24, which gives the no-puzzle message; a
		// maximum of 0 then makes the generator report an error.
		type(R.id.amount, "2");
		type(R.id.max_value, "1");
		activity.findViewById(R.id.generate).performClick();
		assertEquals("未能找到有解的题目", awaitResult("题目"));
		type(R.id.max_value, "0");
		activity.findViewById(R.id.generate).performClick();
		assertEquals("出题时出现错误", awaitResult("错误"));
	}

	@Test
	public void generateRejectsAFieldThatIsNoWholeNumber() {
		type(R.id.target, "24");
		// An empty amount makes parseInt throw inside generate, so the message appears without
		// waiting.
		type(R.id.amount, "");
		activity.findViewById(R.id.generate).performClick();
		assertEquals("数字个数、最大数和目标数须为整数", result());
	}
}
