/*
 * Declares an empty public class with no members.
 */
package com.privanix.network;

public class HttpClientFactory {}
