// Stand-in for FET licensing's LicenseCheckerCallback: how LicenseChecker answers a check.
package net.fet.android.licensing;

public interface LicenseCheckerCallback {
    enum DontAllowReason {
        MISSING_MARKET_CLIENT,
        NO_LICENSE
    }

    void allow();

    void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper);
}
