/*
 * Maps billing result codes to readable text. The codes cover both the store's non-negative
 * answers and InAppHelper's own negative codes, which cannot clash with store codes. InAppHelper
 * builds every IabResult from these constants.
 */
package com.privanix.play.util;

/**
 * Response codes of in-app billing v3 and of InAppHelper itself, with their texts.
 */
public class IabHelper {
    // Codes the store answers with
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * InAppHelper uses this code both for a real store answer and when it cannot bind or is not
     * set up.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of the helper itself
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * No -1007 constant exists, so that code falls through to the default text.
     */
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * The array index is the store code, so the entries must stay in order and contiguous from 0.
     */
    private static final String[] BILLING_MSGS = {
            "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable", "4:Item unavailable",
            "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned" };

    /**
     * Store codes 0 to 8 and the helper's own negative codes; any other code is "Unknown".
     */
    public static String getResponseDesc(int code) {
        // For example, 7 returns "7:Item Already Owned", -1003 returns "-1003:Purchase signature
        // verification failed", and 9 or -1007 returns "9:Unknown" or "-1007:Unknown".
        if (code >= 0 && code < BILLING_MSGS.length) {
            return BILLING_MSGS[code];
        }
        switch (code) {
            case IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case IABHELPER_UNKNOWN_ERROR: return code + ":Unknown error";
            default: return code + ":Unknown";
        }
    }
}
