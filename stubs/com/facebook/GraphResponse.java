// Stand-in for the Facebook SDK's GraphResponse: there is no Graph service here, so a response
// carries nothing.
package com.facebook;

public class GraphResponse {
}
