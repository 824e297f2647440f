/*
 * Empty marker interface declaring no methods; implementers take on no obligations.
 */
package com.privanix.contracts;

public interface ICustomMarket
{
}
