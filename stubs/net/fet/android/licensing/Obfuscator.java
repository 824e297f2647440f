// Stand-in for FET licensing's Obfuscator: the type LicenseChecker takes; the licence server
// stand-in always refuses, so nothing is ever stored or obfuscated.
package net.fet.android.licensing;

public interface Obfuscator {
}
