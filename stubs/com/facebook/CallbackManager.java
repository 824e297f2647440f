// Stand-in for the Facebook SDK's CallbackManager: no login or share screen is ever started here,
// so no activity result belongs to it; the widgets answer their registered callbacks themselves.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
