// Stand-in for the Facebook SDK's AccessToken: no sign-in service here, so there is no current
// token unless a test sets one with setCurrentAccessToken.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
