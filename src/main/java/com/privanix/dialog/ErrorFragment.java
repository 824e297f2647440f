/*
 * Builds either a Yes/No confirmation or a single-button error alert from two string resource ids.
 * Callers must call setData, and for a confirmation also setConfirmObject, before the fragment is
 * shown, because onCreateDialog reads these fields only when the dialog is built. The id is passed
 * back unchanged, so one IConfirmUpdate can tell several confirmations apart.
 */
package com.privanix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.privanix.contracts.IConfirmUpdate;

/**
 * A titled message dialog in two forms. A confirmation (setData with three values) has Yes and No,
 * which call yesClicked / noClicked of the confirm object with the dialog's id. An error
 * (setData with isError true) has one OK button that only closes it.
 */
public class ErrorFragment extends DialogFragment {
	/**
	 * These fields are plain members and are never written to a Bundle, so they hold only what
	 * setData and setConfirmObject put there.
	 */
	private int mTitleRes;
	private int mMessageRes;
	private int mId;
	private boolean mIsError;
	private IConfirmUpdate mConfirmObject;

	public void setData(int titleRes, int messageRes, int id) {
		setData(titleRes, messageRes, id, false);
	}

	/**
	 * When isError is false the dialog gets Yes and No buttons, and mConfirmObject must then be
	 * set.
	 */
	public void setData(int titleRes, int messageRes, int id, boolean isError) {
		mTitleRes = titleRes;
		mMessageRes = messageRes;
		mId = id;
		mIsError = isError;
	}

	public void setConfirmObject(IConfirmUpdate confirmObject) {
		mConfirmObject = confirmObject;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitleRes).setMessage(mMessageRes);

		if (mIsError) {
			// A null listener still closes the dialog, because AlertDialog dismisses on any button
			// press.
			builder.setPositiveButton(android.R.string.ok, null);
		} else {
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This calls the confirm object directly, so it must have been set before the
					// user can press a button.
					mConfirmObject.yesClicked(mId);
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mConfirmObject.noClicked(mId);
				}
			});
		}
		return builder.create();
	}
}
