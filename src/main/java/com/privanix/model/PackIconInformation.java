/*
 * Holds two package-visible ints, a total image count and a group number, with no methods.
 */
package com.privanix.model;

public class PackIconInformation {
	int totalImages, groupNo;
}
