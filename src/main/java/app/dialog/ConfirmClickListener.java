package app.dialog;

import android.text.TextUtils;
import android.view.View;

/**
 * This class handles all Confirm Dialog Click button events
 * 
 */

final class ConfirmClickListener implements View.OnClickListener {
	private MpActivity activity;

	ConfirmClickListener(MpActivity act) {
		activity = act;
	}

	@Override
	public final void onClick(View v) {
		// The dialog is dismissed before the switch, so it closes even for an unmatched button id.
		activity.dismissDialog(4);
		// button ids are assigned in code: 4 = yes, 6 = no
		switch (v.getId()) {
		case 4:
			// The pending-task check runs only when both ids are empty; otherwise dialog 7 shows
			// regardless.
			if (TextUtils.isEmpty(activity.state.getPrimaryId())
					&& TextUtils.isEmpty(activity.state.getSecondaryId())) {
				if (activity.pendingTask != null
						&& activity.state.getMode() == 4) {
					activity.showDialog(1);
				} else {
					activity.showDialog(3);
					activity.startProcess();
				}
			} else {
				activity.showDialog(7);
			}
			break;
		case 6:
			activity.showDialog(5);
			break;
		}
	}
}
