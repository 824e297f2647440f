// Stand-in for FET licensing's AcquireLicenseHelper: there is no store client on this host to get
// a licence from, so helpAcquire does nothing.
package net.fet.android.licensing;

import android.app.Activity;

public class AcquireLicenseHelper {
    public void helpAcquire(Activity activity, String broadcastAction) {
    }
}
