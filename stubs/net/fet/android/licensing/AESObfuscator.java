// Stand-in for FET licensing's AESObfuscator: the licence server stand-in always refuses, so
// nothing is ever stored, no key is made and the salt and ids are not kept.
package net.fet.android.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
