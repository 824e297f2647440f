// Stand-in for the payment library's MpActivity: shows its confirm dialog (4; buttons 4 = yes,
// 6 = no, handled by ConfirmClickListener) and its navigate dialog (5; buttons 4 = yes, 5 = no,
// handled by NavigateClickListener); no payment service runs on this host, so once the process
// starts the screen ends unpaid, its result cancelled.
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MpActivity extends Activity {
	/** No earlier payment is known here, so both ids stay empty; the mode is the request's type. */
	State state;
	/** No task is ever left pending here. */
	Runnable pendingTask;

	private String displayString;
	private String productName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		displayString = intent.getStringExtra(PaymentRequest.EXTRA_DISPLAY_STRING);
		productName = intent.getStringExtra(PaymentRequest.EXTRA_PRODUCT_NAME);
		state = new State(null, null, intent.getIntExtra(PaymentRequest.EXTRA_TYPE, 0));
		// A recreated screen gets its shown dialog back from the saved state.
		if (savedInstanceState == null) {
			showDialog(4);
		}
	}

	/** Only the confirm (4) and navigate (5) dialogs exist here; other ids show nothing. */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 4:
			return buildDialog(displayString, 6, new ConfirmClickListener(this));
		case 5:
			return buildDialog("Go on to payment?", 5, new NavigateClickListener(this));
		}
		return null;
	}

	private Dialog buildDialog(String message, int noId, View.OnClickListener listener) {
		TextView text = new TextView(this);
		text.setText(message);
		Button yes = new Button(this);
		yes.setId(4);
		yes.setText("Yes");
		yes.setOnClickListener(listener);
		Button no = new Button(this);
		no.setId(noId);
		no.setText("No");
		no.setOnClickListener(listener);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(yes);
		layout.addView(no);
		return new AlertDialog.Builder(this).setTitle(productName).setView(layout).create();
	}

	/** Nothing can be paid here: the screen ends at once, its result cancelled. */
	void startProcess() {
		setResult(RESULT_CANCELED);
		finish();
	}

	static final class State {
		private final String primaryId;
		private final String secondaryId;
		private final int mode;

		State(String primaryId, String secondaryId, int mode) {
			this.primaryId = primaryId;
			this.secondaryId = secondaryId;
			this.mode = mode;
		}

		String getPrimaryId() {
			return primaryId;
		}

		String getSecondaryId() {
			return secondaryId;
		}

		int getMode() {
			return mode;
		}
	}
}
