// Stand-in for the Facebook SDK's Profile: no sign-in service here, so there is no current profile.
package com.facebook;

public class Profile {
    public static Profile getCurrentProfile() {
        return null;
    }

    public String getId() {
        return null;
    }
}
