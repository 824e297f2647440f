/*
 * Contract to download the pack at a given int index.
 */
package com.privanix.contracts;

public interface IPackDownloader {

	public void downloadPack(int index);
}
