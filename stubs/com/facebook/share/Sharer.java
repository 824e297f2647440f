// Stand-in for the Facebook SDK's Sharer: only its Result type, which FacebookCallback<Sharer.Result>
// names; no share service here, so a share never succeeds.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
