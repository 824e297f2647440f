/*
 * Stores small settings in three private SharedPreferences files through static getter and setter
 * pairs. appPreferences holds the usage count, the rate option and the instructions flag.
 * uiPreferences holds the last page id and the last red, green, blue and alpha values.
 * dataPreferences holds the Facebook login and page-like flags, two shared-video flags, the
 * filters-unlocked flag and a version number. Each getter reads one key with a fixed default, and
 * each setter opens its own editor, puts one key and commits.
 */
package com.privanix.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    /**
     * A key is found only in the file its getter and setter both use, so moving a key to another
     * file makes existing values read as the default.
     */
    private static final String PREF_APP = "appPreferences";
    private static final String PREF_UI = "uiPreferences";
    private static final String PREF_DATA = "dataPreferences";

    /**
     * These strings are what is stored on disk; renaming one makes existing installs read the
     * default instead of their saved value.
     */
    private static final String KEY_SHOW_SELECT_INSTRUCTIONS = "show_select_instructions";
    private static final String KEY_LOGGED_FB = "logged_in_fb";
    private static final String KEY_SHARED_VIDEO_1 = "shared_video_1";
    private static final String KEY_SHARED_VIDEO_2 = "shared_video_2";
    private static final String KEY_FILTERS_UNLOCKED = "filters_unlocked";
    private static final String KEY_PAGE_ID = "pageId";
    private static final String KEY_COLOR_RED = "red";
    private static final String KEY_COLOR_GREEN = "green";
    private static final String KEY_COLOR_BLUE = "blue";
    private static final String KEY_COLOR_ALPHA = "alpha";
    private static final String KEY_NUM_APP_USED = "num_app_used";
    private static final String KEY_SHOW_RATE_DIALOG = "show_rate_dialog";
    private static final String KEY_VERSION_NUMBER = "version_number";
    private static final String KEY_PAGE_LIKED = "fb_page_liked";

    /**
     * Returns 0 when no page id has been saved yet.
     */
    public static int getLastPageId(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_UI);
        return sPref.getInt(KEY_PAGE_ID, 0);
    }

    public static void setLastPageId(Context context, int pageId) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_UI);
        sPrefEditor.putInt(KEY_PAGE_ID, pageId);
        // commit writes synchronously on the calling thread and returns whether it succeeded;
        // every setter here ignores that result.
        sPrefEditor.commit();
    }

    /**
     * Each color channel is its own key, so restoring a color takes four reads and saving one
     * takes four separate commits.
     */
    public static int getLastRedColor(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_UI);
        return sPref.getInt(KEY_COLOR_RED, 0);
    }

    public static void setLastRedColor(Context context, int value) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_UI);
        sPrefEditor.putInt(KEY_COLOR_RED, value);
        sPrefEditor.commit();
    }

    public static int getLastGreenColor(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_UI);
        return sPref.getInt(KEY_COLOR_GREEN, 0);
    }

    public static void setLastGreenColor(Context context, int value) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_UI);
        sPrefEditor.putInt(KEY_COLOR_GREEN, value);
        sPrefEditor.commit();
    }

    public static int getLastBlueColor(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_UI);
        return sPref.getInt(KEY_COLOR_BLUE, 0);
    }

    public static void setLastBlueColor(Context context, int value) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_UI);
        sPrefEditor.putInt(KEY_COLOR_BLUE, value);
        sPrefEditor.commit();
    }

    /**
     * Unlike red, green and blue, which default to 0, alpha defaults to 255, so with nothing saved
     * the four getters return 0, 0, 0 and 255.
     */
    public static int getLastAlphaColor(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_UI);
        return sPref.getInt(KEY_COLOR_ALPHA, 255);
    }

    public static void setLastAlphaColor(Context context, int value) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_UI);
        sPrefEditor.putInt(KEY_COLOR_ALPHA, value);
        sPrefEditor.commit();
    }

    /**
     * Defaults to true, so instructions show until false is stored under this key.
     */
    public static boolean showInstructions(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_APP);
        return sPref.getBoolean(KEY_SHOW_SELECT_INSTRUCTIONS, true);
    }

    /**
     * Login flag kept in dataPreferences; reads as false until first set.
     */
    public static void setFBLoggedIn(Context context, boolean value) {
        SharedPreferences.Editor sPrefEdit = getSharedPreferencesEditor(context, PREF_DATA);
        sPrefEdit.putBoolean(KEY_LOGGED_FB, value);
        sPrefEdit.commit();
    }

    public static boolean getFBLoggedIn(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_DATA);
        return sPref.getBoolean(KEY_LOGGED_FB, false);
    }

    /**
     * The setter is named setShareVideo1 while its getter is getSharedVideo1; both use
     * KEY_SHARED_VIDEO_1 and default to false.
     */
    public static void setShareVideo1(Context context, boolean value) {
        SharedPreferences.Editor sPrefEdit = getSharedPreferencesEditor(context, PREF_DATA);
        sPrefEdit.putBoolean(KEY_SHARED_VIDEO_1, value);
        sPrefEdit.commit();
    }

    public static boolean getSharedVideo1(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_DATA);
        return sPref.getBoolean(KEY_SHARED_VIDEO_1, false);
    }

    public static void setShareVideo2(Context context, boolean value) {
        SharedPreferences.Editor sPrefEdit = getSharedPreferencesEditor(context, PREF_DATA);
        sPrefEdit.putBoolean(KEY_SHARED_VIDEO_2, value);
        sPrefEdit.commit();
    }

    public static boolean getSharedVideo2(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_DATA);
        return sPref.getBoolean(KEY_SHARED_VIDEO_2, false);
    }

    /**
     * Stored under its own key, separate from the logged-in flag; both default to false.
     */
    public static void setFBPageLiked(Context context, boolean value) {
        SharedPreferences.Editor sPrefEdit = getSharedPreferencesEditor(context, PREF_DATA);
        sPrefEdit.putBoolean(KEY_PAGE_LIKED, value);
        sPrefEdit.commit();
    }

    public static boolean getFBPageLiked(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_DATA);
        return sPref.getBoolean(KEY_PAGE_LIKED, false);
    }

    /**
     * Spelled UnLocked in both method names; reads as false until set to true.
     */
    public static void setFiltersUnLocked(Context context, boolean value) {
        SharedPreferences.Editor sPrefEdit = getSharedPreferencesEditor(context, PREF_DATA);
        sPrefEdit.putBoolean(KEY_FILTERS_UNLOCKED, value);
        sPrefEdit.commit();
    }

    public static boolean getFiltersUnLocked(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_DATA);
        return sPref.getBoolean(KEY_FILTERS_UNLOCKED, false);
    }

    /**
     * Defaults to 1, not 0, so a never-written value reads as version 1.
     */
    public static int getVersion(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_DATA);
        return sPref.getInt(KEY_VERSION_NUMBER, 1);
    }

    public static void setVersion(Context context, int version) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_DATA);
        sPrefEditor.putInt(KEY_VERSION_NUMBER, version);
        sPrefEditor.commit();
    }

    /**
     * An unset count is read as 0, so the first call stores 1.
     */
    public static void incrementAppUsedCount(Context context) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_APP);
        // Reads from the same file the editor writes to; e.g. a stored 4 is committed as 5.
        SharedPreferences sPref = getSharedPreferences(context, PREF_APP);
        int currentNum = sPref.getInt(KEY_NUM_APP_USED, 0);
        currentNum++;
        sPrefEditor.putInt(KEY_NUM_APP_USED, currentNum);
        sPrefEditor.commit();
    }

    /**
     * Defaults to 0, the same starting point incrementAppUsedCount uses.
     */
    public static int getAppUsedCount(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_APP);
        return sPref.getInt(KEY_NUM_APP_USED, 0);
    }

    /**
     * Overwrites the counter outright, e.g. setting 0 makes the next increment store 1.
     */
    public static void setAppUsedCount(Context context, int num) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_APP);
        sPrefEditor.putInt(KEY_NUM_APP_USED, num);
        sPrefEditor.commit();
    }

    /**
     * An int code defaulting to 0; setRateOption stores any value as given with no range check.
     */
    public static int getRateOption(Context context) {
        SharedPreferences sPref = getSharedPreferences(context, PREF_APP);
        return sPref.getInt(KEY_SHOW_RATE_DIALOG, 0);
    }

    public static void setRateOption(Context context, int value) {
        SharedPreferences.Editor sPrefEditor = getSharedPreferencesEditor(context, PREF_APP);
        sPrefEditor.putInt(KEY_SHOW_RATE_DIALOG, value);
        sPrefEditor.commit();
    }

    /**
     * Only this app can read the file.
     */
    private static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor on each call; its changes are stored only when commit or apply is
     * called on that same editor.
     */
    private static SharedPreferences.Editor getSharedPreferencesEditor(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }
}
