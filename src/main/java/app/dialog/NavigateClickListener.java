package app.dialog;

import android.text.TextUtils;
import android.view.View;

/**
 * This class handles all navigation dialog box click events
 * 
 */
final class NavigateClickListener implements View.OnClickListener {
	private MpActivity activity;

	NavigateClickListener(MpActivity act) {
		activity = act;
	}

	@Override
	public final void onClick(View v) {
		// The dialog is dismissed before the switch, so it closes even for an unmatched button id.
		activity.dismissDialog(5);
		// button ids are assigned in code: 4 = yes, 5 = no
		switch (v.getId()) {
		case 4:

			// The pending-task check comes first here, so dialog 1 shows even when an id is set.
			if (activity.pendingTask != null
					&& activity.state.getMode() == 4) {
				activity.showDialog(1);
			} else {
				if (TextUtils.isEmpty(activity.state.getPrimaryId())
						&& TextUtils.isEmpty(activity.state.getSecondaryId())) {
					activity.showDialog(3);
					activity.startProcess();
				} else {
					activity.showDialog(7);
				}
			}
			break;
		case 5:
			activity.showDialog(4);
			break;
		}
	}
}
