/*
 * Consumer handed a request code and result code as ints.
 */
package com.privanix.contracts;

public interface IResultConsumer {

    void setResult(int requestCode, int resultCode);
}
