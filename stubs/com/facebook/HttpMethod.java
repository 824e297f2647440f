// Stand-in for the Facebook SDK's HttpMethod, as GraphRequest takes it.
package com.facebook;

public enum HttpMethod {
    GET
}
