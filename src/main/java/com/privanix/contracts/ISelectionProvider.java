/*
 * Returns selected items as strings, given an item count argument.
 */
package com.privanix.contracts;

import java.util.ArrayList;

public interface ISelectionProvider {

	public ArrayList<String> getSelectedItems(int itemCount);
}
