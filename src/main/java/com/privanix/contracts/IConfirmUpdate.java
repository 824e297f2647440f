/*
 * Callbacks for a yes or no click, each carrying an int code.
 */
package com.privanix.contracts;

public interface IConfirmUpdate {
	public void yesClicked(int code);
	public void noClicked(int code);
}
