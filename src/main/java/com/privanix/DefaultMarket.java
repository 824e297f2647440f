/*
 * Empty implementation of ICustomMarket that adds no members of its own.
 */
package com.privanix;

import com.privanix.contracts.ICustomMarket;

public class DefaultMarket implements ICustomMarket {
}
