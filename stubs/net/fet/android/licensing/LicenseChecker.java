// Stand-in for FET licensing's LicenseChecker: there is no licence server or store client on this
// host, so every check is refused: dontAllow(MISSING_MARKET_CLIENT), posted on the main thread.
package net.fet.android.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    public LicenseChecker(Context context, Obfuscator obfuscator) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(LicenseCheckerCallback.DontAllowReason.MISSING_MARKET_CLIENT,
                        new AcquireLicenseHelper());
            }
        });
    }

    public void onDestroy() {
    }
}
