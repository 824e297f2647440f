/*
 * Keeps a process-wide string map of camera parameters behind a lazily created shared instance, so
 * values stored under keys like the focus and flash key constants are visible to every caller of
 * getInstance.
 */
package com.utility.camera.parameters;

import java.util.HashMap;

public class Settings {

    private static Settings mInstance;
    public static String FOCUS_MODE = "Focus Mode";
    public static String FLASH_MODE = "Flash mode";

    public static String KEY_FOCUS_MODE = "focus-mode";
    public static final String FOCUS_MODE_AUTO = "auto";
    public static String KEY_FLASH_MODE = "flash-mode";

    private String mFocusMode;
    private String mFlashMode;
    public static final String ISO_MODE_AUTO = "auto";
    private HashMap<String, String> mParams;

    private Settings() {
        mParams = new HashMap<String, String>();
    }

    public static Settings getInstance() {
        if (mInstance == null)
            mInstance = new Settings();
        return mInstance;
    }

    public void setParameter(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * Gives null for a key never set, and the value from the latest setParameter call for that
     * key, because put overwrites.
     */
    public Object getParameter(String key) {
        return mParams.get(key);
    }

}
