/*
 * Reads the operand, target and option fields, validates and parses them at once through
 * app.model.ExpressionSolver, then runs one of two solvers, or a puzzle generator, on its own
 * thread. Each job reports through a Handler made for it on the main looper, and each callback
 * compares a message's handler with the current field so that messages from earlier jobs are
 * ignored. Starting any job first stops the running ones, and a delayed callback caps how long a
 * solver run may take.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.model.ExpressionSolver;
import app.solver.ExpressionSolver2;
import app.solver.ExpressionSolver3;
import app.solver.StatusListener;

/**
 * Solves the typed operands for the target, or generates a puzzle, on a worker thread; results
 * come back through a Handler on the main looper.
 */
public class MainActivity extends Activity {

	static final int MAX_RESULTS = 1000;
	static final long TIME_LIMIT = 60000; // ms, under the solvers' 100 s clamp

	private EditText operandsField;
	private EditText targetField;
	private EditText amountField;
	private EditText maxValueField;
	/**
	 * Order matters: solve passes the checked states in this order (division, brackets, concat,
	 * fixed order), and generate reads indexes 0 and 3 directly.
	 */
	private CheckBox[] optionBoxes;
	private TextView resultView;

	// The running jobs and their handlers; a message from an older handler is dropped.
	private StatusListener solver;
	private Handler solverHandler;
	private ExpressionSolver3 generator;
	private Handler generatorHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		operandsField = findViewById(R.id.operands);
		targetField = findViewById(R.id.target);
		amountField = findViewById(R.id.amount);
		maxValueField = findViewById(R.id.max_value);
		optionBoxes = new CheckBox[] { findViewById(R.id.division), findViewById(R.id.brackets),
				findViewById(R.id.concat), findViewById(R.id.fixed_order) };
		resultView = findViewById(R.id.result);
		findViewById(R.id.solve).setOnClickListener(v -> solve());
		findViewById(R.id.stop).setOnClickListener(v -> stop());
		findViewById(R.id.generate).setOnClickListener(v -> generate());
	}

	private void solve() {

		stop();
		// Cleared before validation so that, if the input is rejected below, the stopped run's
		// closing message no longer matches and cannot append to the error text.
		solverHandler = null; // drops the stopped run's messages
		boolean[] options = new boolean[optionBoxes.length];
		for (int i = 0; i < options.length; i++) {
			options[i] = optionBoxes[i].isChecked();
		}
		ExpressionSolver input = new ExpressionSolver(operandsField.getText().toString(),
				targetField.getText().toString(), options).solve();
		if (!input.valid) {
			resultView.setText(input.errorMessage);
			return;
		}
		resultView.setText(input.expression + " → " + input.targetText + "\n");
		solverHandler = new Handler(Looper.getMainLooper(), this::onSolverMessage);
		// Mode 0 means the operands were taken as whole numbers; the other modes carry exact
		// numerator arrays and go to the other solver.
		if (input.mode == 0) {
			solver = new ExpressionSolver2(input, MAX_RESULTS, solverHandler);
		} else {
			solver = new app.solver.ExpressionSolver(input, MAX_RESULTS, solverHandler);
		}
		// Captured in a local so the time-limit callback and the thread keep addressing this run
		// even after the field is replaced or cleared.
		StatusListener run = solver;
		// Status 2 marks the time limit, while stop() sends 3; the callback is removed when the
		// run's closing message arrives.
		solverHandler.postDelayed(() -> run.setStatus(2), TIME_LIMIT);
		// The cast is needed because the field is declared as StatusListener.
		new Thread((Runnable) run).start();
	}

	private boolean onSolverMessage(Message msg) {

		if (msg.getTarget() != solverHandler) {
			return true;
		}
		resultView.append((String) msg.obj);
		// A message with what 0 is treated as the run's last: its pending time-limit callback is
		// dropped and the run is forgotten, so stop() no longer signals it.
		if (msg.what == 0) {
			solverHandler.removeCallbacksAndMessages(null); // the time limit
			solver = null;
		}
		return true;
	}

	private void stop() {

		if (solver != null) {
			// solver is not cleared here; its closing message clears it, unless a new solve has
			// already replaced the handler and reassigns it.
			solver.setStatus(3);
		}
		if (generator != null) {
			generator.setState(2);
			generator = null;
		}
	}

	private void generate() {

		stop();
		// A fresh handler per call makes any message still coming from an earlier generator stale.
		generatorHandler = new Handler(Looper.getMainLooper(), this::onGeneratorMessage);
		try {
			// parseInt throws NumberFormatException for empty or non-integer text, and the catch
			// also covers any RuntimeException from the constructor; the fifth argument is 0 when
			// division is checked and 2 otherwise.
			generator = new ExpressionSolver3(Integer.parseInt(amountField.getText().toString()),
					Integer.parseInt(maxValueField.getText().toString()),
					Integer.parseInt(targetField.getText().toString()), optionBoxes[3].isChecked(),
					optionBoxes[0].isChecked() ? 0 : 2, generatorHandler);
		} catch (RuntimeException e) {
			resultView.setText(R.string.not_a_number);
			return;
		}
		resultView.setText("");
		new Thread(generator).start();
	}

	private boolean onGeneratorMessage(Message msg) {

		if (msg.getTarget() != generatorHandler) {
			return true;
		}
		// 0 carries the puzzle text, 1 means no solvable puzzle was found, and any other code is
		// shown as a generation error.
		switch (msg.what) {
		case 0:
			resultView.setText((String) msg.obj);
			break;
		case 1:
			resultView.setText(R.string.no_puzzle);
			break;
		default:
			resultView.setText(R.string.generate_error);
			break;
		}
		// Every case ends the job, so the generator is dropped and stop() will not signal it.
		generator = null;
		return true;
	}
}
