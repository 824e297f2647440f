package com.privanix.kittygardencamera.en;

import com.privanix.AppConstants;
import com.privanix.AppFlavor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final AppFlavor appFlavor = AppFlavor.STICKER;
    public static final AppConstants appType = AppConstants.PLAY_FREE;
    public static final String APPLICATION_ID = "com.example.supercamera.play";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "supercameraPlayFree";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "2.4";
}
