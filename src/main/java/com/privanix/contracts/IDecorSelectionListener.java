/*
 * Listener notified when a decor item is selected or deselected.
 */
package com.privanix.contracts;

public interface IDecorSelectionListener {

	public void decorItemSelected();
	public void decorItemDeselected();
}
